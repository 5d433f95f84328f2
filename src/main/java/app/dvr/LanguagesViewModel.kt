package app.dvr

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.lantevan.setOrPost
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.Language
import com.obsatec.streaming.model.LanguagesResponse

class LanguagesViewModel : EventViewModel() {
    private val languagesData by lazy { MutableLiveData<ArrayList<Language>>() }

    /**
     * A null or unsuccessful response is only logged and leaves languagesData empty, so the next
     * getLanguages call fetches again.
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

        failure?.let { Log.e(TAG, it) }

    }

    private fun handleLanguagesError(e: Throwable) {
        Log.e(TAG, "Error making a call: $e")
        // Only errors thrown during the request are reported to observers.
        reportError(ErrorEvent(9000))
    }

    private fun fetchLanguages() {
        BaseApplication.instance.serviceComponent?.guideService()
                ?.getLanguages()
                ?.q()
                ?.L(da.a_2.b())
                ?.C(g9.a_2.a())
                ?.I(k9.d_2 { handleLanguagesResponse(it) }, k9.d_2 { handleLanguagesError(it) })
                ?.let { ca.a_2.a(it, disposables) }
    }

    fun getLanguages(): LiveData<ArrayList<Language>> {
        // Once a list has been stored, later calls return it without a new request.
        if (languagesData.value == null) {
            fetchLanguages()
        }
        return languagesData
    }

    companion object {
        private val TAG = LanguagesViewModel::class.simpleName
    }
}
