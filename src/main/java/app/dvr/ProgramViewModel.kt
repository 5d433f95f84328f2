package app.dvr

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.database.AppDatabase
import app.lantevan.setOrPost
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.ProgramDetailsResponse
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.VmxBaseResponse
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.converter.GuideDay
import repository.ServiceLocator

class ProgramViewModel : EventViewModel() {

    private val eventData by lazy { MutableLiveData<VmxProgramEvent>() }
    private val detailsData by lazy { MutableLiveData<ProgramDetails>() }

    /**
     * Each read asks ServiceLocator again; this view model holds no copy of the channel list.
     */
    val channels: LiveData<ArrayList<VmxChannel>>
        get() = ServiceLocator.getInstance().getChannels()

    val event: LiveData<VmxProgramEvent>
        get() = eventData

    val guideDays: LiveData<ArrayList<GuideDay>>
        get() = AppDatabase.getInstance(getApplication<Application>()).getGuideDays()

    val details: LiveData<ProgramDetails>
        get() = detailsData

    /**
     * The program argument carries the time passed to loadProgramDetails.
     */
    private fun fetchProgramDetails(channelId: Long, program: Long) {
        BaseApplication.instance.serviceComponent?.guideService()?.getProgramDetailsAt(channelId, program)
                ?.o(da.a_2.b())
                ?.i(g9.a_2.a())
                ?.m(k9.d_2 { handleDetailsResponse(it) }, k9.d_2 { handleResponseError(it) })?.let { ca.a_2.a(it, disposables) }
    }

    fun clearRecordings() {
        AppDatabase.getInstance(BaseApplication.instance).clearRecordings()
    }

    fun updateEvent(event: VmxProgramEvent?) {
        eventData.setOrPost(event)
    }

    fun loadProgramDetails(channelId: Long, time: Long) {
        fetchProgramDetails(channelId, time)
    }

    fun addRecording(event: VmxProgramEvent) {
        // Requires a recording service: the !! throws when it is null, unlike the other requests,
        // which are silently skipped.
        BaseApplication.instance.serviceComponent?.recordingService()!!.scheduleRecording(event.channelId, event.startTime)
                ?.o(da.a_2.b())
                ?.i(g9.a_2.a())
                ?.m(k9.d_2 { handleRecordAdded(it, event) }, k9.d_2 { handleRequestError(it) })?.let { ca.a_2.a(it, disposables) }
    }

    fun recordSeries(event: VmxProgramEvent) {
        // a season number equal to the placeholder value means the event has none
        val season = if (event.seasonNumber != AppDatabase.noValue()) Integer.parseInt(event.seasonNumber) else 0
        // Nothing is requested, and no error reported, until details with a seriesId have been
        // loaded.
        detailsData.value?.seriesId?.let {
            BaseApplication.instance.serviceComponent?.recordingService()!!.getSeason(it, season)
                    ?.o(da.a_2.b())
                    ?.i(g9.a_2.a())
                    ?.m(k9.d_2 { res -> handleSeriesRecordAdded(res, event) }, k9.d_2 { exc -> handleRequestError(exc) })?.let { disposable -> ca.a_2.a(disposable, disposables) }
        }
    }

    private fun handleSeriesRecordAdded(res: VmxBaseResponse, event: VmxProgramEvent) {
        Log.d(TAG, "Response: $res")
        // The event is stored before it is published, so observers that reload from the database
        // see the new flag.
        if (res.success) {
            event.hasDvr = true
            AppDatabase.getInstance(BaseApplication.instance).updateEvent(event)
            eventData.setOrPost(event)
        } else {
            Log.e(TAG, "Response false ${res.errorCode}")
            reportError(ErrorEvent(res.errorCode, res.msg))
        }
    }

    private fun handleRecordAdded(res: RecordResponse, event: VmxProgramEvent) {
        Log.d(TAG, "Response: $res")
        if (res.success) {
            event.hasDvr = true
            AppDatabase.getInstance(BaseApplication.instance).updateEvent(event)
            eventData.setOrPost(event)
        } else {
            Log.e(TAG, "Response false ${res.errorCode}")
            reportError(ErrorEvent(res.errorCode, res.msg))
        }
    }

    fun deleteRecording(event: VmxProgramEvent) {
        // The recording id comes from the loaded details, not the event, so details must be loaded
        // before deleting.
        if (detailsData.value?.dvrRecordingId != null) {
            BaseApplication.instance.serviceComponent?.dvrService()?.getRecording(detailsData.value!!.dvrRecordingId!!)
                    ?.o(da.a_2.b())
                    ?.i(g9.a_2.a())
                    ?.m(k9.d_2 { handleRecordRemoved(it, event) }, k9.d_2 { handleRequestError(it) })?.let { ca.a_2.a(it, disposables) }
        } else {
            Log.e(TAG, "Missing recording id")
            // A missing id reports the same 9000 code as a failed request.
            reportError(ErrorEvent(9000))
        }
    }

    private fun handleRecordRemoved(res: RecordResponse, event: VmxProgramEvent) {
        if (res.success) {
            // Success clears the flag, mirroring what handleRecordAdded sets.
            event.hasDvr = false
            AppDatabase.getInstance(BaseApplication.instance).updateEvent(event)
            eventData.setOrPost(event)
        } else {
            Log.e(TAG, "Response false ${res.errorCode}")
            reportError(ErrorEvent(res.errorCode, res.msg))
        }
    }

    private fun handleDetailsResponse(res: ProgramDetailsResponse) {
        Log.d(TAG, "Response: $res")
        // A successful response without details is treated as a failure.
        if (res.success && res.programDetails != null) {
            Log.d(TAG, "Obtained program details ${res.programDetails}")
            detailsData.setOrPost(res.programDetails)
        } else {
            Log.e(TAG, "Response is null or failure")
            reportError(ErrorEvent(res.errorCode))
        }
    }

    private fun handleResponseError(t: Throwable) {
        Log.e(TAG, "handleResponseError: $t")
        // Every thrown error maps to code 9000; the server's error code is only available in the
        // non-throwing branches.
        reportError(ErrorEvent(9000))
    }

    private fun handleRequestError(t: Throwable) {
        Log.e(TAG, "handleResponseError: $t")
        reportError(ErrorEvent(9000))
    }
    companion object {
        private val TAG = ProgramViewModel::class.simpleName
    }
}
