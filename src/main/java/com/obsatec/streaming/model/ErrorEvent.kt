package com.obsatec.streaming.model

/**
 * An error posted to ErrorNotifier; a null message is kept as "" so the notifier can fill it in.
 */
class ErrorEvent(val code: Int, message: String? = null) {
    var message: String = message ?: ""
}
