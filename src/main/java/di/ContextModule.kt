/*
 * Dagger module that hands out the Context passed at construction.
 */
package di

import android.content.Context
import dagger.Module
import dagger.Provides

@Module
class ContextModule(private val context: Context) {
    @Provides
    fun context(): Context = context
}
