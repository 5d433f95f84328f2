package di

import dagger.Module
import dagger.Provides
import javax.inject.Named

/**
 * Provides the base URL of the backend's API, "<backendUrl>/live/".
 */
@Module
class LiveUrlModule(private val liveUrl: String) {
    @Provides
    @Named("liveUrl")
    fun liveUrl(): String = liveUrl
}
