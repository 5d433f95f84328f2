/*
 * A singleton holding the app's shared state as LiveData. loadChannels fetches the channels on the
 * io scheduler and publishes them on the main thread, then calls refresh(). refresh() asks
 * epgRepository for each channel's current program in turn, skips failures and publishes a map by
 * channel id. selectChannel and selectProgram use that map to keep currentProgram in step with the
 * selected channel. Values are set through .value, so callers must be on the main thread. clear()
 * disposes running calls and nulls everything except recentChannels.
 */
package repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DvrProgram
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.player.StreamingSdk
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * The app's shared state: the channels, the program on now on each channel, the selection and
 * what plays (a program or a recording). Loaded from the backend's API.
 */
class ServiceLocator private constructor() {
    /**
     * Replaced whole on each load; null before the first load and after clear().
     */
    private val channelsData = MutableLiveData<ArrayList<VmxChannel>>()
    private val selectedChannelData = MutableLiveData<VmxChannel>()
    /**
     * A LinkedHashMap, so iteration follows insertion order, which is channel order because
     * refresh uses concatMap.
     */
    private val programsData = MutableLiveData<LinkedHashMap<Long, ProgramDetails>>()
    private val selectedProgramData = MutableLiveData<ProgramDetails>()
    private val currentProgramData = MutableLiveData<ProgramDetails>()
    private val disposables = CompositeDisposable()
    /**
     * This and programDetails are plain fields; setting them notifies nobody.
     */
    private var dvrProgram: DvrProgram? = null
    private var programDetails: ProgramDetails? = null
    private var recentChannels: RecentlyWatched<Long>? = null

    val channels: LiveData<ArrayList<VmxChannel>>
        get() = channelsData

    val selectedChannel: LiveData<VmxChannel>
        get() = selectedChannelData

    /** The program on now, by channel id, in channel order. */
    val programs: LiveData<LinkedHashMap<Long, ProgramDetails>>
        get() = programsData

    fun getSelectedProgram(): LiveData<ProgramDetails> = selectedProgramData

    fun setSelectedProgram(program: ProgramDetails) {
        selectedProgramData.value = program
    }

    /** The program on now on the selected channel. */
    fun getCurrentProgram(): LiveData<ProgramDetails> = currentProgramData

    fun getDvrProgram(): DvrProgram? = dvrProgram

    fun setDvrProgram(program: DvrProgram?) {
        dvrProgram = program
    }

    fun getProgramDetails(): ProgramDetails? = programDetails

    fun setProgramDetails(details: ProgramDetails?) {
        programDetails = details
    }

    /**
     * False both before the first load (null) and for an empty list.
     */
    fun hasChannels(): Boolean = !channelsData.value.isNullOrEmpty()

    /**
     * Linear search; null when the channels are not loaded or the id is absent.
     */
    fun getChannel(channelId: Long): VmxChannel? = channelsData.value?.firstOrNull { it.id == channelId }

    fun saveRecentChannels(history: RecentlyWatched<Long>) {
        recentChannels = history
    }

    fun loadChannels(callback: (ArrayList<VmxChannel>) -> Unit) {
        BaseApplication.getInstance().getServiceComponent().apiService.getChannels()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ channels ->
                channelsData.value = channels
                // refresh() reads channelsData, so the channels must be set first.
                refresh()
                // The callback runs while refresh() has only started, so programs may still hold
                // the old map or null.
                callback(channels)
            }) { onError(it) }
            .addTo(disposables)
    }

    /** Reloads the program on now on every channel. */
    fun refresh() {
        // A no-op until channels have been loaded.
        val channels = channelsData.value ?: return
        val repository = BaseApplication.getInstance().getServiceComponent().epgRepository
        // concatMap asks one channel at a time, in order; onErrorResumeNext turns a failing
        // channel into no item so the rest still load.
        Observable.fromIterable(channels)
            .concatMap { channel -> repository.getProgramDetails(channel.id).onErrorResumeNext(Observable.empty()) }
            .filter { it.success && it.programDetails != null }
            .map { it.programDetails!! }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                val programs = LinkedHashMap<Long, ProgramDetails>()
                // A repeated channelId keeps its first position but takes the later program.
                list.forEach { programs[it.channelId] = it }
                programsData.value = programs
                // Changes currentProgram only when the selected channel has an entry; otherwise
                // the old value stays.
                selectedChannelData.value?.let { programs[it.id] }?.let { currentProgramData.value = it }
            }) { onError(it) }
            .addTo(disposables)
    }

    /** Selects the program's channel, which the home screen then plays. */
    fun selectProgram(program: ProgramDetails) {
        // Set first but overwritten in selectChannel when the map has an entry for that channel,
        // so the given program stays current only when the map lacks it.
        currentProgramData.value = program
        // For an unknown channel id only currentProgram changes; the selection stays.
        getChannel(program.channelId)?.let { selectChannel(it) }
    }

    fun selectChannel(channel: VmxChannel) {
        // Set before the channel so observers of selectedChannel already see the matching current
        // program.
        programsData.value?.get(channel.id)?.let { currentProgramData.value = it }
        selectedChannelData.value = channel
    }

    fun clear() {
        // clear(), unlike dispose(), leaves the container usable, so later loads can still add to
        // it.
        disposables.clear()
        channelsData.value = null
        selectedChannelData.value = null
        programsData.value = null
        selectedProgramData.value = null
        currentProgramData.value = null
        dvrProgram = null
        programDetails = null
    }

    private fun onError(error: Throwable) {
        Log.e(TAG, "Error making a call: $error")
        // Every failed call here, channels or programs, logs and reports the same code.
        StreamingSdk.reportErrorCode(9000)
    }

    companion object {
        private val TAG = ServiceLocator::class.simpleName
        private val instance = ServiceLocator()

        fun getInstance(): ServiceLocator = instance
    }
}
