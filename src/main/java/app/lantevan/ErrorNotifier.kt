/*
 * Holds the latest error event in live data for observers. Before publishing, it replaces the
 * message of known error codes with localized text. Posting and clearing both go through
 * setOrPost, so either may be called from a background thread.
 */
package app.lantevan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent

public class ErrorNotifier {

  /**
   * Notifies the SDK user about error events that require attention.
   * Provides [errorEvents] live data to be observed by the user.
   *
   */

  companion object {
    private val TAG = ErrorNotifier::class.simpleName
  }

  private val errorEventData by lazy {
    MutableLiveData<ErrorEvent>()
  }

  public val errorEvents: LiveData<ErrorEvent>
    get() = errorEventData

  /**
   * Clear posted error event
   *
   */
  fun clear() {
    errorEventData.setOrPost(null)
  }

  fun postError(event: ErrorEvent) {
    // Codes 1001, 1002, 1005 and 1007 always get a localized message. Any other code keeps the
    // message it came with.
    when (event.code) {
      1001 ->
        event.message = BaseApplication.getInstance().resources.getString(R.string.program_already_scheduled)
      1002 ->
        event.message = BaseApplication.getInstance().resources.getString(R.string.error_storage_space_exceeded)
      1005 ->
        event.message = BaseApplication.getInstance().resources.getString(R.string.no_network_message)
      1007 ->
        event.message = BaseApplication.getInstance().resources.getString(R.string.error_drm_error)
    }
    // Runs after the code mapping, so it catches unmapped codes that arrived without a message: it
    // logs them and gives them the generic text.
    if (event.message.isEmpty()) {
      Logger.logError("$TAG: Missing error message. Error code is ${event.code}")
      event.message = BaseApplication.getInstance().resources.getString(R.string.error_unknown_error)
    }

    errorEventData.setOrPost(event)
  }
}
