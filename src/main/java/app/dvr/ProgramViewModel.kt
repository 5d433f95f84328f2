/*
 * Holds one program event and its fetched details and runs recording actions against them.
 * loadProgramDetails must succeed before recordSeries or deleteRecording can act, because both
 * read ids from the loaded details. Each request runs on the io scheduler, is handled on the main
 * thread and is added to disposables. On success the handlers flip the event's hasDvr flag, write
 * the event to the database and republish it. Rejected replies and thrown errors become error
 * events.
 */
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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class ProgramViewModel : EventViewModel() {

    /**
     * The same event object is changed in place and republished by the record and delete handlers.
     */
    private val eventData by lazy { MutableLiveData<VmxProgramEvent>() }
    /**
     * Source of seriesId for recordSeries and dvrRecordingId for deleteRecording, and it is set
     * only by a successful details reply.
     */
    private val detailsData by lazy { MutableLiveData<ProgramDetails>() }

    /**
     * Read from the shared ServiceLocator, so every instance observes the same channel list.
     */
    val channels: LiveData<ArrayList<VmxChannel>>
        get() = ServiceLocator.getInstance().channels

    val event: LiveData<VmxProgramEvent>
        get() = eventData

    /**
     * Each read asks the database again, so a caller should observe one returned instance rather
     * than reading the property repeatedly.
     */
    val guideDays: LiveData<ArrayList<GuideDay>>
        get() = AppDatabase.getInstance(getApplication<Application>()).getGuideDays()

    val details: LiveData<ProgramDetails>
        get() = detailsData

    /**
     * The time argument is the time passed to loadProgramDetails.
     */
    private fun fetchProgramDetails(channelId: Long, time: Long) {
        // The safe calls mean nothing is requested and nothing is reported when the service
        // component or repository is null.
        BaseApplication.getInstance().getServiceComponent()?.epgRepository?.getProgramDetailsAt(channelId, time)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ handleDetailsResponse(it) }, { handleResponseError(it) })?.addTo(disposables)
    }

    fun clearRecordings() {
        AppDatabase.getInstance(BaseApplication.getInstance()).clearRecordings()
    }

    fun updateEvent(event: VmxProgramEvent?) {
        eventData.setOrPost(event)
    }

    fun loadProgramDetails(channelId: Long, time: Long) {
        fetchProgramDetails(channelId, time)
    }

    fun addRecording(event: VmxProgramEvent) {
        // The recording is identified by the event's channel and start time.
        BaseApplication.getInstance().getServiceComponent()?.schedulingRepository()!!.scheduleRecording(event.channelId, event.startTime)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ handleRecordAdded(it, event) }, { handleRequestError(it) })?.addTo(disposables)
    }

    fun recordSeries(event: VmxProgramEvent) {
        // a season number equal to the placeholder value means the event has none
        val season = if (event.seasonNumber != AppDatabase.noValue()) Integer.parseInt(event.seasonNumber) else 0
        // When no details are loaded or they lack a seriesId, no request is made and no error is
        // reported.
        detailsData.value?.seriesId?.let {
            BaseApplication.getInstance().getServiceComponent()?.schedulingRepository()!!.recordSeason(it, season)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ res -> handleSeriesRecordAdded(res, event) }, { exc -> handleRequestError(exc) })?.addTo(disposables)
        }
    }

    /**
     * Handles a season recording the same way handleRecordAdded handles a single one, so a
     * successful reply marks only this event.
     */
    private fun handleSeriesRecordAdded(res: VmxBaseResponse, event: VmxProgramEvent) {
        Log.d(TAG, "Response: $res")
        if (res.success) {
            event.hasDvr = true
            AppDatabase.getInstance(BaseApplication.getInstance()).updateEvent(event)
            eventData.setOrPost(event)
        } else {
            Log.e(TAG, "Response false ${res.errorCode}")
            reportError(ErrorEvent(res.errorCode, res.msg))
        }
    }

    /**
     * Writing to the database before republishing keeps stored and observed copies of the event in
     * step.
     */
    private fun handleRecordAdded(res: RecordResponse, event: VmxProgramEvent) {
        Log.d(TAG, "Response: $res")
        if (res.success) {
            event.hasDvr = true
            AppDatabase.getInstance(BaseApplication.getInstance()).updateEvent(event)
            eventData.setOrPost(event)
        } else {
            Log.e(TAG, "Response false ${res.errorCode}")
            reportError(ErrorEvent(res.errorCode, res.msg))
        }
    }

    fun deleteRecording(event: VmxProgramEvent) {
        // The recording id comes from the loaded details, not from the event passed in.
        if (detailsData.value?.dvrRecordingId != null) {
            BaseApplication.getInstance().getServiceComponent()?.dvrRepository?.deleteRecording(detailsData.value!!.dvrRecordingId!!)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ handleRecordRemoved(it, event) }, { handleRequestError(it) })?.addTo(disposables)
        } else {
            Log.e(TAG, "Missing recording id")
            reportError(ErrorEvent(9000))
        }
    }

    /**
     * Reverses handleRecordAdded: hasDvr becomes false, then the event is stored and republished.
     */
    private fun handleRecordRemoved(res: RecordResponse, event: VmxProgramEvent) {
        if (res.success) {
            event.hasDvr = false
            AppDatabase.getInstance(BaseApplication.getInstance()).updateEvent(event)
            eventData.setOrPost(event)
        } else {
            Log.e(TAG, "Response false ${res.errorCode}")
            reportError(ErrorEvent(res.errorCode, res.msg))
        }
    }

    private fun handleDetailsResponse(res: ProgramDetailsResponse) {
        Log.d(TAG, "Response: $res")
        // A successful reply with null details counts as a failure and is reported with the
        // reply's error code.
        if (res.success && res.programDetails != null) {
            Log.d(TAG, "Obtained program details ${res.programDetails}")
            detailsData.setOrPost(res.programDetails)
        } else {
            Log.e(TAG, "Response is null or failure")
            reportError(ErrorEvent(res.errorCode))
        }
    }

    /**
     * Used for details requests, while handleRequestError serves recording requests, and both
     * report code 9000.
     */
    private fun handleResponseError(t: Throwable) {
        Log.e(TAG, "handleResponseError: $t")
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
