/*
 * Dagger bindings, one singleton each: the API service, built from the named live URL, and the
 * three repositories and VsmEvents, which all take that same instance.
 */
package di

import api.ApiService
import com.obsatec.streaming.player.VsmEvents
import dagger.Module
import dagger.Provides
import remote.RetrofitFactory
import repository.DvrRepository
import repository.EpgRepository
import repository.SchedulingRepository
import javax.inject.Named
import javax.inject.Singleton

@Module
object ServiceModule {
    @Provides
    @Singleton
    fun apiService(@Named("liveUrl") liveUrl: String): ApiService = RetrofitFactory.getInstance().createApiService(liveUrl)

    @Provides
    @Singleton
    fun epgRepository(apiService: ApiService): EpgRepository = EpgRepository(apiService)

    @Provides
    @Singleton
    fun dvrRepository(apiService: ApiService): DvrRepository = DvrRepository(apiService)

    @Provides
    @Singleton
    fun schedulingRepository(apiService: ApiService): SchedulingRepository = SchedulingRepository(apiService)

    @Provides
    @Singleton
    fun playbackController(apiService: ApiService): VsmEvents = VsmEvents(apiService)
}
