package app.mainthread

import app.dispatch.BaseDispatcher

/**
 * Sealed, so every subclass, such as HandlerDispatcher, must live in this package and module.
 */
sealed class MainDispatcher : BaseDispatcher()
