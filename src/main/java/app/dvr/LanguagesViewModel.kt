/*
 * Loads the language list from the EPG repository on first request and holds it in live data for
 * observers. getLanguages starts a fetch only while no list has been published. The fetch runs on
 * the io scheduler and handles results on the main thread. A successful reply publishes its
 * languages. Unsuccessful or null replies are only logged, and thrown errors raise an error event
 * with code 9000.
 */
package app.dvr

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.lantevan.setOrPost
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.Language
import com.obsatec.streaming.model.LanguagesResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class LanguagesViewModel : EventViewModel() {
    private val languagesData by lazy { MutableLiveData<ArrayList<Language>>() }

    /**
     * Only a successful reply changes languagesData, so a failed or null reply leaves the value
     * null and the next getLanguages call fetches again.
     */
    private fun handleLanguagesResponse(res: LanguagesResponse?) {
        Log.d(TAG, "Languages response is $res")
        var failure: String? = null
        res?.let {
            if (it.success) {
                languagesData.setOrPost(it.languages as ArrayList<Language>?)
            } else {
                failure = "Response failed"
            }
        } ?: kotlin.run {
            failure = "Response is null"
        }

        // Failures are logged but not reported through reportError, so observers see no change.
        failure?.let { Log.e(TAG, it) }

    }

    private fun handleLanguagesError(e: Throwable) {
        Log.e(TAG, "Error making a call: $e")
        reportError(ErrorEvent(9000))
    }

    private fun fetchLanguages() {
        BaseApplication.getInstance().getServiceComponent().epgRepository
                .getLanguages()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handleLanguagesResponse(it) }, { handleLanguagesError(it) })
                .addTo(disposables)
    }

    /**
     * The check reads the current value only, so a second call made before the first reply arrives
     * starts another fetch.
     */
    fun getLanguages(): LiveData<ArrayList<Language>> {
        if (languagesData.value == null) {
            fetchLanguages()
        }
        return languagesData
    }

    companion object {
        private val TAG = LanguagesViewModel::class.simpleName
    }
}
