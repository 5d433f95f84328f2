/*
 * Loads DVR recordings and schedules from the DVR repository, groups them into per-title items
 * with sorted episodes, and exposes three LiveData values: the item list, a list of filter labels
 * and storage usage. Repository calls run on the io scheduler and deliver their results on the
 * main thread. There the results change the cached lists in place and publish them again so
 * observers refresh. The item list is fetched on the first getItems call, and deleteRecording
 * edits that cached list afterwards. Subscriptions go into the inherited disposables, and errors
 * go out through reportError.
 */
package app.dvr

import android.app.Application
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import app.database.AppDatabase
import io.reactivex.rxkotlin.addTo
import app.lantevan.setOrPost
import com.obsatec.mobile.tv.viginet.R
import io.reactivex.schedulers.Schedulers
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DvrEpisode
import com.obsatec.streaming.model.DvrItem
import com.obsatec.streaming.model.DvrProgramsResponse
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.RecordingState

class DvrViewModel : EventViewModel() {

    /**
     * Cached DvrItem list. The code below changes the held list in place and then sets the same
     * instance again to notify observers.
     */
    private val items by lazy { MutableLiveData<ArrayList<DvrItem>>() }
    /**
     * Filter labels: the localized All, Recorded and Scheduled labels first, followed by the
     * distinct program types.
     */
    private val types by lazy { MutableLiveData<ArrayList<String>>() }
    private val storage by lazy { MutableLiveData<HashMap<String, Long>>() }

    fun getTypes(): LiveData<ArrayList<String>> {
        // Publishes an empty list once, so observers get a non-null value before any fetch fills
        // it.
        if (types.value == null) {
            types.setOrPost(ArrayList())
        }
        return types
    }

    fun getItems(): LiveData<ArrayList<DvrItem>> {
        // A fetch starts only while no list has been published; once one has, the cached list is
        // returned.
        if (items.value == null) {
            fetchPrograms()
        }
        return items
    }

    fun getStorage(): LiveData<HashMap<String, Long>> {
        return storage
    }

    fun setItems(items: ArrayList<DvrItem>) {
        this.items.setOrPost(items)
    }

    fun deleteRecording(dvrItem: DvrItem, episode: DvrEpisode) {
        // The episode id must be non-null here. The response is passed to onRecordResponse with
        // the same item and episode, so the local lists can mirror the deletion.
        BaseApplication.getInstance().getServiceComponent()?.dvrRepository?.deleteRecording(episode.episodeId!!)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ response: RecordResponse ->
                onRecordResponse(
                    response,
                    dvrItem,
                    episode
                )
            }) { error: Throwable ->
                handleError(
                    error
                )
            }!!
            .addTo(disposables)
    }

    private fun onRecordResponse(
        response: RecordResponse,
        item: DvrItem,
        episode: DvrEpisode
    ) {
        if (response.success) {
            item.episodes!!.remove(episode)

            // When the last episode is gone, the whole item is removed. Its type label is dropped
            // only once no remaining item shares that programType.
            if (item.episodes!!.isEmpty()) {
                items.value?.remove(item)

                val newList = items.value?.filter { it.programType == item.programType }
                if (newList == null || newList.isEmpty()) {
                    types.value?.remove(item.programType)
                    types.setOrPost(types.value)
                }

            } else {
                // The item still has episodes, so the same instance is written back at its own
                // index.
                items.value?.set(items.value?.indexOf(item)!!, item)
            }

            updateStorage(response.storage.quota, response.storage.used)

            // Sets the same changed list again so that observers see the removal.
            items.setOrPost(items.value)

            // Clears the local DVR mark, keyed by the item's channel id and the deleted episode's
            // start time.
            AppDatabase.getInstance(BaseApplication.getInstance()).clearDvrMark(
                item.channelId!!.toLong(), episode.dvrProgram!!.startTime
            )

        } else {
            // On failure the local lists stay untouched, and the server's error code and message
            // are reported.
            Log.e(TAG, "Response false " + response.errorCode)
            reportError(ErrorEvent(response.errorCode, response.msg))
        }
    }

    private fun fetchPrograms() {
        BaseApplication.getInstance().getServiceComponent()?.dvrRepository?.dvrPrograms
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ response: DvrProgramsResponse ->
                Log.d(TAG, "DvrPrograms response is $response")
                if (response == null) return@subscribe
                var isRecordedExist = false
                var isScheduledExist = false
                val list = ArrayList<DvrItem>()

                // Recorded programs come before scheduled ones. For a title that has both, the
                // item's own fields therefore come from a recorded program.
                val programs = response.recordedPrograms.recordedPrograms +
                        response.recordedPrograms.scheduledPrograms

                // reset the type filter list
                types.setOrPost(ArrayList())

                // The loop adds to types.value directly and relies on the reset above having
                // already replaced it with a fresh list.
                for (program in programs) {
                    var rating = 0F
                    // The rating is the float "rating" field of the first qualityRating entry, or
                    // 0 when the array is missing or empty.
                    if (program.qualityRating != null && program.qualityRating!!.size() > 0) {
                        rating =
                            program.qualityRating!![0]?.asJsonObject?.get("rating")?.asFloat!!
                    }
                    val episode = DvrEpisode(program, program.id,
                        program.episodeTitle, program.episodeNumber, program.seasonNumber,
                        program.description, program.longDescription,
                        program.posterUrl, program.duration, rating,
                        program.progress, program.recordingState)
                    // Programs are grouped by title: the first program with a title creates the
                    // item, and later programs with that title only add episodes to it.
                    var item = list.find {
                        it.programTitle == program.title
                    }
                    if (item == null) {
                        list.add(
                            DvrItem(
                                program.title, //programTitle
                                program.posterUrl, //posterUrl
                                program.type, //programType
                                program.channelId, //channelId
                                program.startTime, //startTime
                                if (null != program.broadcastGenre) TextUtils.join(
                                    ", ",
                                    program.broadcastGenre
                                ) else null, //genre
                                program.contentRating, //contentRating
                                program.contentRatingJson, //contentRatingJson
                                rating, //qualityRating
                                program.duration, //duration
                                program.iconUrl, //iconUrl
                                program.description, //description
                                arrayListOf(episode), //episodes
                                program.seriesId, //seriesId
                                episode.scheduled //RecordingState
                            )
                        )
                    } else {
                        item.episodes!!.add(episode)
                        if (item.episodes!!.size > 1) {
                            item.episodes!!.sortWith(EpisodeTitleComparator())
                        }
                        // One scheduled episode marks the whole item SCHEDULED, and a later
                        // recorded one never resets it. Example: recorded episode A, then
                        // scheduled episode B under one title, gives one item with two episodes
                        // and the state SCHEDULED.
                        if (episode.scheduled == RecordingState.SCHEDULED) {
                            item.scheduled = RecordingState.SCHEDULED
                        }
                    }

                    program.type?.let {
                        if (!types.value!!.contains(it)) {
                            types.value!!.add(it)
                        }
                    }
                    // Any state other than SCHEDULED counts as recorded when setting these label
                    // flags.
                    if (program.recordingState == RecordingState.SCHEDULED)
                        isScheduledExist = true
                    else
                        isRecordedExist = true
                }
                // Order trace: types seen as [movie, series] become [series, movie], then [All,
                // series, movie]. Scheduled goes in at index 1, and Recorded, inserted at 1
                // afterwards, pushes it to 2, giving [All, Recorded, Scheduled, series, movie].
                types.value!!.reverse()
                types.value!!.add(0, getApplication<Application>().resources.getString(R.string.dvr_all))
                if (isScheduledExist) {
                    types.value!!.add(
                        1, getApplication<Application>().resources.getString(R.string.dvr_scheduled)
                    )
                }
                if (isRecordedExist) {
                    types.value!!.add(
                        1, getApplication<Application>().resources.getString(R.string.dvr_recorded)
                    )
                }
                types.setOrPost(types.value)

                updateStorage(response.storage.quota, response.storage.used)

                if (list.size > 1) {
                    // Items are ordered by program title; compareValues puts null titles first.
                    list.sortWith(ProgramTitleComparator())
                }

                items.setOrPost(list)
            }) { error: Throwable -> handleError(error) }
            ?.addTo(disposables)
    }

    private fun updateStorage(quota: Long, used: Long) {
        // Builds a new map on every call, keyed "total" and "used", so observers always receive a
        // fresh value.
        val data = HashMap<String, Long>()
        data["total"] = quota
        data["used"] = used
        storage.setOrPost(data)
    }

    private fun handleError(error: Throwable) {
        Log.e(TAG, "Error making a call: $error")
        // Failed calls are reported with a fixed code; the throwable itself is only logged.
        reportError(ErrorEvent(9000))
    }

    class ProgramTitleComparator : Comparator<DvrItem> {

        override fun compare(t0: DvrItem, t1: DvrItem): Int {
            val programTitle0 = t0.programTitle
            val programTitle1 = t1.programTitle
            return compareValues(programTitle0, programTitle1);
        }
    }

    class EpisodeTitleComparator : Comparator<DvrEpisode> {

        override fun compare(t0: DvrEpisode, t1: DvrEpisode): Int {
            val title0 = t0.episodeTitle
            val title1 = t1.episodeTitle
            return compareValues(title0, title1)
        }
    }

    companion object {
        private val TAG = DvrViewModel::class.simpleName
    }
}
