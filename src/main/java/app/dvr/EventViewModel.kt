/*
 * Base ViewModel bound to the application instance. Subclasses add their Rx subscriptions to
 * disposables, which are disposed when the ViewModel is cleared, and post errors to the streaming
 * SDK event bus.
 */
package app.dvr

import androidx.lifecycle.AndroidViewModel
import io.reactivex.disposables.CompositeDisposable
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.player.StreamingSdk

open class EventViewModel : AndroidViewModel(BaseApplication.getInstance()) {
    val disposables = CompositeDisposable()

    fun reportError(event: ErrorEvent) {
        StreamingSdk.getEventBus().postError(event)
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
