/*
 * Sealed base type for the app's main-thread coroutine dispatcher.
 */
package app.mainthread

import kotlinx.coroutines.MainCoroutineDispatcher

sealed class MainDispatcher : MainCoroutineDispatcher()
