/*
 * Holds the program details shown for a cast session and exposes them read-only as LiveData.
 * loadCurrentProgram reads the cast receiver's media custom data and starts one of three
 * repository requests. Each request runs on the io scheduler and is delivered on the main thread.
 * The result either fills the LiveData or is reported as an ErrorEvent. The select methods load a
 * program on the cast device, publish it, and set liveEnabled, which decides whether
 * setProgramIfLive acts later. Each subscription is added to the inherited disposables.
 */
package app.resources

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.cast.CastManager
import app.dvr.EventViewModel
import app.lantevan.setOrPost
import com.google.android.gms.cast.MediaInfo
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DvrProgramResponse
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.ProgramDetailsResponse
import com.obsatec.streaming.model.VmxChannel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class ProgramDetailsViewModel : EventViewModel() {

    companion object {
        private val TAG = ProgramDetailsViewModel::class.simpleName
    }

    /**
     * The LiveData is created on first access through LiveDataInitializer, so the same instance is
     * returned afterwards.
     */
    private val liveDataLazy = lazy(LiveDataInitializer)

    private val programDetailsLiveData: MutableLiveData<ProgramDetails>
        get() {
            return liveDataLazy.value
        }

    /**
     * Starts true. Pause and Hold clear it, while Resume and enableLive set it again.
     */
    private var liveEnabled: Boolean = true

    val programDetails: LiveData<ProgramDetails>
        get() = programDetailsLiveData

    fun enableLive() {
        liveEnabled = true
    }

    /**
     * dvrRecordingId is checked after programStartTime, so it wins when both keys are present. For
     * example, custom data holding both keys gives type 2 and a DVR load. A missing channelId key
     * leaves channelId at 0, and with neither other key present loadProgramDetails(0) is called.
     */
    fun loadCurrentProgram() {
        val mediaInfo: MediaInfo? = CastManager.getRemoteMediaInfo()
        if (mediaInfo != null) {
            // 0: live channel, 1: program at a start time, 2: DVR recording
            var type = 0
            if (mediaInfo.customData?.has("programStartTime") == true) {
                type = 1
            }
            if (mediaInfo.customData?.has("dvrRecordingId") == true) {
                type = 2
            }
            var channelId: Long = 0
            if (mediaInfo.customData?.has("channelId") == true) {
                channelId = mediaInfo.customData!!.getLong("channelId")
            }
            if (type == 1) {
                // has returned true above, so customData is non-null here, and the 0L fallback is
                // not reached on this path.
                val startTime = mediaInfo.customData?.getLong("programStartTime") ?: 0L
                loadProgramDetailsAt(channelId, startTime)
            } else if (type == 2) {
                val recordingId = mediaInfo.customData?.getString("dvrRecordingId")
                if (recordingId != null) {
                    loadDvrProgram(recordingId)
                } else {
                    // No request is made, and no ErrorEvent is reported.
                    Log.e(TAG, "Recording id is null")
                }
            } else {
                loadProgramDetails(channelId)
            }
        } else {
            // No request is made when the receiver has no media info.
            Log.e(TAG, "Error getting program info from receiver.")
        }
    }

    /**
     * After this call, setProgramIfLive ignores incoming programs until liveEnabled is set again.
     */
    fun selectProgramAndPause(program: ProgramDetails, channel: VmxChannel?) {
        CastManager.loadProgram(program, channel)
        programDetailsLiveData.setOrPost(program)
        liveEnabled = false
    }

    fun selectProgramAndResume(program: ProgramDetails, channel: VmxChannel?) {
        CastManager.loadProgram(program, channel)
        programDetailsLiveData.setOrPost(program)
        liveEnabled = true
    }

    /**
     * Stops later setProgramIfLive updates in the same way as selectProgramAndPause.
     */
    fun selectProgramAndHold(program: ProgramDetails, channel: VmxChannel?) {
        CastManager.loadProgram(program, channel)
        programDetailsLiveData.setOrPost(program)
        liveEnabled = false
    }

    /**
     * The cast device is reloaded only when the channel changes. For example, if the current value
     * is on channel 5 and program is also on channel 5, only the LiveData is updated. While the
     * LiveData is still empty, the current channelId reads as null, so a non-null
     * program.channelId triggers a cast load.
     */
    fun setProgramIfLive(program: ProgramDetails, channel: VmxChannel?) {
        if (liveEnabled) {
            if (program.channelId != programDetailsLiveData.value?.channelId) {
                CastManager.loadProgram(program, channel)
            }
            programDetailsLiveData.setOrPost(program)
        }
    }

    /**
     * If the service component or repository is null, the safe calls skip everything, and no
     * request or error is raised.
     */
    private fun loadProgramDetails(channelId: Long) {
        BaseApplication.getInstance().getServiceComponent()?.epgRepository?.getProgramDetails(channelId)
            ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
                { this.handleProgramDetailsResponse(it) }
            ) { this.handleResponseError(it) }
            ?.addTo(disposables)
    }

    private fun loadDvrProgram(recordingId: String) {
        BaseApplication.getInstance().getServiceComponent()?.dvrRepository?.getDvrProgram(recordingId)
            ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
                { this.handleDvrResponse(it) }
            ) { this.handleResponseError(it) }
            ?.addTo(disposables)
    }

    private fun loadProgramDetailsAt(channelId: Long, startTime: Long) {
        BaseApplication.getInstance().getServiceComponent()?.epgRepository
            ?.getProgramDetailsAt(channelId, startTime)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { this.handleProgramDetailsResponse(it) }
            ) { this.handleResponseError(it) }
            ?.addTo(disposables)
    }

    private fun handleDvrResponse(response: DvrProgramResponse) {
        // Both the success flag and non-null data are required, and the check makes the !! below
        // hold.
        if (response.success && response.data != null) {
            Log.e(TAG, "DvrProgramResponse: ${response.data}")
            programDetailsLiveData.setOrPost(response.data!!.toProgramDetails())
        } else {
            Log.e(TAG, "Response is null or failure")
            // The error code is taken from the failed response itself.
            reportError(ErrorEvent(response.errorCode))
        }
    }

    private fun handleProgramDetailsResponse(response: ProgramDetailsResponse) {
        // A successful response without program details is still treated as an error.
        if (response.success && response.programDetails != null) {
            Log.e(TAG, "ProgramDetailsResponse: ${response.programDetails}")
            programDetailsLiveData.setOrPost(response.programDetails)
        } else {
            Log.e(TAG, "Response is null or failure")
            reportError(ErrorEvent(response.errorCode))
        }
    }

    /**
     * Every stream error, whatever its type, is reported with the same fixed code 9000.
     */
    private fun handleResponseError(e: Throwable) {
        Log.e(TAG, "handleResponseError: $e")
        reportError(ErrorEvent(9000))
    }
}
