/*
 * Dagger component over ContextModule that declares no provision methods.
 */
package di

import dagger.Component

@Component(modules = [ContextModule::class])
interface AppComponent
