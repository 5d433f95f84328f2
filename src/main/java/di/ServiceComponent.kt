/*
 * Dagger component built from the context, live URL and service modules. Its repositories and
 * VsmEvents share one ApiService.
 */
package di

import api.ApiService
import com.obsatec.streaming.player.VsmEvents
import dagger.Component
import repository.DvrRepository
import repository.EpgRepository
import repository.SchedulingRepository
import javax.inject.Singleton

/**
 * The backend's services: the API, the repositories and the play-session controller.
 */
@Singleton
@Component(modules = [ContextModule::class, LiveUrlModule::class, ServiceModule::class])
interface ServiceComponent {
    val apiService: ApiService
    val epgRepository: EpgRepository
    val dvrRepository: DvrRepository
    fun schedulingRepository(): SchedulingRepository
    /**
     * Returns the VsmEvents singleton, so every caller shares one play session.
     */
    fun getPlaybackController(): VsmEvents
}
