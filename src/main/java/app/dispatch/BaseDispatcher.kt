package app.dispatch

import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * The base of dispatchers that run blocks on the main thread.
 */
typealias BaseDispatcher = MainCoroutineDispatcher
