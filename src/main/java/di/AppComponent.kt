package di

import android.content.Context
import dagger.Component

@Component(modules = [ContextModule::class])
interface AppComponent {
    fun context(): Context
}
