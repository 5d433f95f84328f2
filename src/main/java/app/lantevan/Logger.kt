package app.lantevan

import android.util.Log
import com.obsatec.streaming.BaseApplication

public object Logger {

  /**
   * Logs messages to the SDK logger when logging is enabled in the application config.
   *
   */

  fun logDebug(message: String) {
    // Priority only appears in the tag, here SDK5; Log.d is always used.
    logWithLevel(message, priority = 5)
  }

  fun logWithLevel(message: String, priority: Int) {
    // The config is checked on every call.
    if (BaseApplication.getInstance().getConfig().isDebug) {
      Log.d("SDK$priority", message)
    }
  }

  fun logError(message: String) {
    if (BaseApplication.getInstance().getConfig().isDebug) {
      Log.e("SDK", message)
    }
  }
}
