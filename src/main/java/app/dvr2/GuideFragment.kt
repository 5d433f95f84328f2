/*
 * Draws a TV program guide: a vertical channel timeline kept in scroll step with a horizontal time
 * toolbar, filled by guide-day callbacks from the base class. Tapping a program cell stores its
 * view holder, requests the program's details and opens a bottom sheet. The sheet's timing text
 * and its tune, look-back and record buttons depend on whether the program has ended, is airing or
 * is upcoming, and on its DVR flag. Later base callbacks rebind the stored cell or enable
 * look-back in the open sheet. Playback goes through an activity-scoped view model and, when the
 * host implements PlaybackListener, the host activity.
 */
package app.dvr2

import android.app.AlertDialog
import android.content.Context
import android.icu.util.Calendar
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.converter.GuideDay
import com.obsatec.streaming.player.StreamingSdk

import app.guide.DateAdapter
import app.guide.GuideChannelAdapter
import app.guide.GuideProgramAdapter.ProgramViewHolder
import app.guide.GuideTimeAdapter
import app.lantevan.GuideUtils
import app.lantevan.postDelayedOnMain
import app.lantevan.setGone
import app.lantevan.setVisible
import app.resources.ProgramDetailsViewModel

import com.google.gson.JsonParser

import java.util.concurrent.TimeUnit

import base.BaseGuideFragment

import app.guidebase.DayAdapter
import app.guidebase.ProgramAdapter

import views.ViewTints

class GuideFragment : BaseGuideFragment(), ProgramAdapter.ProgramClickListener, DayAdapter.DayListener {

    companion object {
        private val TAG = GuideFragment::class.simpleName
    }

    /**
     * Cell of the most recently tapped program, or the cell whose recording was just cancelled. It
     * is never cleared, so every later onProgramEvent rebinds this same cell.
     */
    private var pendingHolder: ProgramViewHolder? = null
    /**
     * Set in onCreate, so startPlayback throws UninitializedPropertyAccessException if it runs
     * before onCreate.
     */
    private lateinit var castViewModel: ProgramDetailsViewModel
    /**
     * Host activity, set in onAttach only when it implements PlaybackListener and cleared in
     * onDetach. All calls are null-safe, so without a listener they do nothing.
     */
    private var callback: PlaybackListener? = null

    /**
     * Title is the record button's label read at click time. Only the positive button cancels the
     * recording. It is a separate AlertDialog, so it stays open after the caller dismisses the
     * bottom sheet.
     */
    private fun showConfirmDialog(program: VmxProgramEvent, holder: ProgramViewHolder, buttonValue: CharSequence) {
        val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
        dialogBuilder.setTitle(buttonValue)
        dialogBuilder.setMessage(getString(R.string.alert_confirmation))
        dialogBuilder.setPositiveButton(getString(R.string.alert_positive)) { dialog, _ ->
            cancelRecording(program)
            // Storing the holder lets the next onProgramEvent rebind this cell's playback button
            // and state after the cancel.
            pendingHolder = holder
            dialog.dismiss()
            dismissDialog()
        }
        dialogBuilder.setNegativeButton(getString(R.string.alert_negative)) { dialog, _ ->
            dialog.dismiss()
        }

        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Runs only from onProgramDetails while a sheet is open. It finds the button in the current
     * dialog's decor view and does nothing when there is no dialog or no such button. A null
     * streamUrl leaves the button unfocusable and unclickable. A stream makes it clickable, tints
     * it white and starts playback.
     */
    private fun updateLookBackButton(program: ProgramDetails) {
        if (program.streamUrl == null) {
            dialog?.window?.decorView?.findViewById<Button>(R.id.mDialogLookBackButton)?.apply {
                isFocusable = false
                isClickable = false
            }
        } else {
            dialog?.window?.decorView?.findViewById<Button>(R.id.mDialogLookBackButton)?.apply {
                isFocusable = true
                isClickable = true

                this@GuideFragment.context?.let {
                    ViewTints.tintButton(
                        this,
                        ContextCompat.getColor(it, R.color.white)
                    )
                }

                setOnClickListener {
                    startPlayback(program)
                    dismissDialog()
                }
            }
        }
    }

    /**
     * Requires the host activity to be MainActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private fun openRecordings() {
        (activity as MainActivity).selectNavigationItem(R.id.navigation_recordings)
    }

    /**
     * Each non-zero unit is appended and zero units are skipped, so (2, 0, 5) gives "2 days 5
     * minutes" and (0, 0, 0) gives an empty string.
     */
    private fun formatDuration(numDays: Long, numHours: Long, numMinutes: Long): String {
        var value = ""
        if (numDays != 0L) {
            value += "$numDays days "
        }
        if (numHours != 0L) {
            value += "$numHours hours "
        }
        if (numMinutes != 0L) {
            value += "$numMinutes minutes"
        }
        return value
    }

    /**
     * The player fragment is attached and its controls locked first. The program is then selected
     * in the shared view model, passed to the host and reported to the base class.
     */
    private fun startPlayback(program: ProgramDetails) {
        val media = with(VideoPlayerFragment) { childFragmentManager.attachFragment() }
        media.lockControls()

        castViewModel.selectProgramAndHold(program, null)
        callback?.onDetailsSelected(program)
        notifyPlaybackStarted(program)
    }

    /**
     * Returning while a sheet is showing keeps only one bottom sheet open at a time. The date
     * adapter reports picks back to this fragment as its DayListener.
     */
    private fun showDatePicker(view: View) {
        if (isSheetShowing()) {
            return
        }

        val inflater = layoutInflater
        val bottomLayout = inflater.inflate(R.layout.guide_date_dialog, null)

        val dateList = bottomLayout.findViewById<RecyclerView>(R.id.rv_dates)
        dateList.layoutManager = LinearLayoutManager(context)
        dateList.adapter = DateAdapter(view.context, this@GuideFragment)
        bottomLayout.findViewById<RecyclerView>(R.id.rv_dates).scrollToPosition(2)

        showBottomSheet(bottomLayout, R.style.BottomSheetDialog)
    }

    /**
     * The timeline becomes the main recycler and the toolbar a synced one. scrollSync must be
     * non-null by the time the adapter is built, or the !! throws NullPointerException.
     */
    override fun showChannelList(channels: ArrayList<VmxChannel>) {
        val timeline = requireView().findViewById<RecyclerView>(R.id.recyclerTimeline)
        setMainRecycler(timeline)
        addSyncedRecycler(requireView().findViewById(R.id.recyclerToolbar))

        // add channels to the recycler view
        timeline.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
        timeline.adapter = GuideChannelAdapter(channels, scrollSync!!, this)
    }

    /**
     * Rebinds the stored cell with the current time and the event's times, so the cell's state
     * matches the event.
     */
    override fun onProgramEvent(event: VmxProgramEvent) {
        super.onProgramEvent(event)
        pendingHolder?.apply {
            bindPlaybackButton(event.endTime, event.hasDvr)

            bindState(
                System.currentTimeMillis(),
                event.startTime,
                event.endTime,
                event.hasDvr,
                false
            )
        }
    }

    /**
     * Only days flagged as updates are used. The channel adapter must already be a
     * GuideChannelAdapter, set in showChannelList, or the cast throws.
     */
    override fun onGuideDaysLoaded(data: ArrayList<GuideDay>) {
        for ((index, day) in data.withIndex()) {
            if (!day.isUpdate) {
                Log.e(TAG, "Ignoring new guide day, not an update.")
                continue
            }

            // data[index] is the same object as day, so clearing the flag makes a later pass over
            // this list skip the day.
            data[index].setUpdate(false)

            val timeline = requireView().findViewById<RecyclerView>(R.id.recyclerTimeline)
            (timeline.adapter as GuideChannelAdapter).updateDays(day.data)

            // Only the current day scrolls the timeline to the SDK's channel index, after 100 ms,
            // and then resets the time label and hides the loading spinner.
            if (day.isToday) {
                // scroll to current position after data as been fetched
                postDelayedOnMain({
                    // view is read again inside the delayed task because the fragment's view may
                    // be gone by the time it runs.
                    view?.findViewById<RecyclerView>(R.id.recyclerTimeline)?.apply {
                        scrollToPosition(StreamingSdk.getChannelIndex())
                    }
                }, 100)

                // set time indicator to current time
                postDelayedOnMain({
                    updateTimeLabel(System.currentTimeMillis())

                    // hide loading indicator
                    view?.findViewById<ProgressBar>(R.id.pb_channels)?.let {
                        it.setGone()
                    }
                }, 0)
            }
        }
    }

    /**
     * Details only affect the look-back button, and only while a sheet is open; at other times
     * they are ignored here.
     */
    override fun onProgramDetails(program: ProgramDetails) {
        super.onProgramDetails(program)
        if (isSheetShowing()) {
            updateLookBackButton(program)
        }
    }

    /**
     * Taps are ignored while a sheet is open or while the synced scroll is dragging, so finishing
     * a drag over a cell does not open it. A holder that is not a ProgramViewHolder makes the cast
     * throw.
     */
    override fun onProgramSelected(program: VmxProgramEvent, holder: RecyclerView.ViewHolder) {
        if (isSheetShowing() || scrollSync?.isDragging == true) {
            return
        }

        Log.d("OnClick", program.toString())

        pendingHolder = holder as ProgramViewHolder

        // load the program's details for the sheet
        loadProgramDetails(program.channelId, program.originalStartTime)

        // show dialog for program
        val inflater = layoutInflater
        val bottomLayout = inflater.inflate(R.layout.guide_bottom_dialog, null)

        // bind images to the dialog
        context?.let {
            Glide.with(it)
                .load(program.graphic)
                .centerCrop()
                .into(bottomLayout.findViewById<ImageView>(R.id.thumbnail_image_view))

            Glide.with(it)
                .load(program.iconUrl)
                .into(bottomLayout.findViewById<ImageView>(R.id.imgChannelIcon))
        }

        // bind data to the dialog
        bottomLayout.findViewById<TextView>(R.id.title_label).text = program.title
        bottomLayout.findViewById<TextView>(R.id.episode_label).text = program.episodeTitle
        // Built from scheduled times: a program from 20:00 to 21:30 gives 90 minutes.
        val durationMinutes = TimeUnit.MILLISECONDS.toMinutes(program.endTime - program.startTime)
        bottomLayout.findViewById<TextView>(R.id.sub_label).text = getString(
            R.string.guide_dialog_program_information,
            program.type,
            program.broadcastGenre,
            durationMinutes,
            program.contentRatingJson
        )
        bottomLayout.findViewById<TextView>(R.id.description_label).text = program.longDescription

        // The rating is read from the first element of a JSON array. An empty string or an empty
        // array leaves the rating bar at its layout default, and malformed JSON makes the parser
        // throw.
        program.qualityRating?.let {
            if (it.length > 0) {
                val elements = JsonParser.parseString(it.toString()).getAsJsonArray()
                if (!elements.isEmpty()) {
                    if (elements.size() > 0) {
                        val ratingJson = elements[0].getAsJsonObject()
                        val quality = ratingJson.get("rating").getAsFloat()
                        bottomLayout.findViewById<AppCompatRatingBar>(R.id.sb_rating).rating = quality
                    }
                }
            }
        }

        // Tuning closes the sheet and tells the host the details were dismissed before switching
        // channels.
        bottomLayout.findViewById<Button>(R.id.btn_tune).setOnClickListener {
            dismissDialog()
            callback?.onDismissed()
            playChannelNumber(program.channelNumber)
        }

        // The three cases are: the program has ended, has not started, or is airing.
        if (program.endTime < System.currentTimeMillis()) {
            bottomLayout.findViewById<TextView>(R.id.tv_start)?.apply {
                text =
                    getString(R.string.guide_dialog_past_start_time, GuideUtils.formatTimestamp(program.startTime))
            }

            // Elapsed time is split into days, hours and minutes. For 26 h 30 m: toDays gives 1,
            // toHours 26 - 24 = 2, toMinutes 1590 - 1440 - 120 = 30, so the result is "1 days 2
            // hours 30 minutes".
            val numDays = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - program.endTime)
            val numHrs = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - program.endTime) - 24 * numDays
            val numMin = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - program.endTime) - 24 * numDays * 60 - 60 * numHrs

            bottomLayout.findViewById<TextView>(R.id.tv_end)?.apply {
                text = getString(R.string.guide_dialog_past_end_time, formatDuration(numDays, numHrs, numMin))
            }
        } else if (program.startTime > System.currentTimeMillis()) {
            bottomLayout.findViewById<TextView>(R.id.tv_start)?.apply {
                text =
                    getString(R.string.guide_dialog_future_start_time, GuideUtils.formatTimestamp(program.startTime))
            }

            // Same split, counted from now up to the start. For 2 h 5 m ahead the parts are 0, 2
            // and 5.
            val numDays = TimeUnit.MILLISECONDS.toDays(program.startTime - System.currentTimeMillis())
            val numHrs = TimeUnit.MILLISECONDS.toHours(program.startTime - System.currentTimeMillis()) - 24 * numDays
            val numMin = TimeUnit.MILLISECONDS.toMinutes(program.startTime - System.currentTimeMillis()) - 24 * numDays * 60 - 60 * numHrs

            bottomLayout.findViewById<TextView>(R.id.tv_end)?.apply {
                text =
                    getString(R.string.guide_dialog_future_end_time, formatDuration(numDays, numHrs, numMin))
            }
        } else {
            bottomLayout.findViewById<TextView>(R.id.tv_start)?.apply {
                text =
                    getString(R.string.guide_dialog_present_start_time, GuideUtils.formatTimestamp(program.startTime))
            }

            // Time since the start, with no day part. 75 minutes in gives 1 hour and 15 minutes.
            val numHrs = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - program.startTime)
            val numMin = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - program.startTime) - 60 * numHrs

            bottomLayout.findViewById<TextView>(R.id.tv_end)?.apply {
                text =
                    getString(R.string.guide_dialog_present_end_time, formatDuration(0, numHrs, numMin))
            }
        }

        // Look-back is hidden for future programs and for DVR programs. Otherwise it stays in the
        // layout, and updateLookBackButton enables it only once details with a streamUrl arrive.
        if (program.startTime > System.currentTimeMillis() || program.hasDvr) {
            bottomLayout.findViewById<Button>(R.id.mDialogLookBackButton).setGone()
        }

        // DVR programs that have started open the recordings tab. Upcoming DVR programs get a red
        // cancel button with a delete icon. Non-DVR programs that have not ended can be recorded.
        // Ended non-DVR programs keep the layout's default buttons.
        if (program.hasDvr) {
            bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).setVisible()
            if (program.startTime <= System.currentTimeMillis()) {
                bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).text = "View in DVR"
                bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).setOnClickListener {
                    openRecordings()
                    dismissDialog()
                }
            } else {
                bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).text = getString(R.string.cancel_recording)

                context?.let {
                    bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).backgroundTintList = it.getColorStateList(R.color.red)

                    val deleteIcon = it.resources.getDrawable(R.drawable.ic_delete, null)
                    bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).setCompoundDrawablesWithIntrinsicBounds(null, null, deleteIcon, null)
                }

                bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).setOnClickListener {
                    val buttonValue = bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).text
                    // The sheet is dismissed straight after the confirm dialog is shown, so
                    // cancelling happens only from that dialog.
                    showConfirmDialog(program, holder, buttonValue)
                    dismissDialog()
                }
            }
        } else if (program.endTime > System.currentTimeMillis()) {
            bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).setVisible()
            bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).text = getString(R.string.record_program)
            bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).setOnClickListener {
                scheduleRecording(program)
                dismissDialog()
            }

            // The program type is compared with the localized series string, so the series button
            // appears only when the two strings match exactly.
            if (getString(R.string.series) == program.type) {
                bottomLayout.findViewById<Button>(R.id.mDialogRecordSeries).setVisible()
                bottomLayout.findViewById<Button>(R.id.mDialogRecordSeries).setOnClickListener {
                    scheduleSeriesRecording(program)
                    dismissDialog()
                }
            }
        }

        // disable dvr record if it's not enabled
        if (context?.resources?.getBoolean(R.bool.dvr_enabled) == false) {
            bottomLayout.findViewById<Button>(R.id.mDialogRecordSeries).setGone()
            bottomLayout.findViewById<Button>(R.id.mDialogRecordButton).setGone()
        }

        showBottomSheet(bottomLayout, R.style.BottomSheetDialog)
    }

    /**
     * After the base class handles the change, the toolbar time label shows the new time.
     */
    override fun onTimeChanged(time: Long) {
        super.onTimeChanged(time)
        view?.findViewById<TextView>(R.id.tv_time)?.apply {
            text = formatTime(time)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only hosts that implement PlaybackListener receive details and dismiss events.
        if (context is PlaybackListener) callback = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so other fragments of that activity get the same instance. It
        // throws when the fragment has no activity.
        castViewModel = ViewModelProvider(activity ?: throw Exception("Invalid Activity"), ViewModelProvider.NewInstanceFactory()).get(ProgramDetailsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.layout_guide_fragment, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        callback = null
    }

    /**
     * The time toolbar gets its adapter here, and showChannelList later joins it to the timeline's
     * scrolling. The time label starts at the current time, and tapping it opens the date picker.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // add time to toolbar
        val toolbar = requireView().findViewById<RecyclerView>(R.id.recyclerToolbar)
        toolbar.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        toolbar.adapter = GuideTimeAdapter(this@GuideFragment)

        requireView().findViewById<TextView>(R.id.tv_time)?.apply {
            text = formatTime(Calendar.getInstance().time.time)
        }

        requireView().findViewById<TextView>(R.id.tv_time).setOnClickListener {
            showDatePicker(it)
        }
    }

    /**
     * Unlike onTimeChanged, this does not call the base class; it only refreshes the time label.
     */
    override fun onTimeTick(time: Long) {
        view?.findViewById<TextView>(R.id.tv_time)?.apply {
            text = formatTime(time)
        }
    }

    /**
     * Takes the player fragment back out of this fragment's child fragment manager.
     */
    fun removePlayerFragment() {
        with(VideoPlayerFragment) { childFragmentManager.removeFragment() }
    }

    /**
     * Implemented by the host activity. onDetailsSelected fires when playback starts, and
     * onDismissed fires when the tune button closes the sheet.
     */
    interface PlaybackListener {
        fun onDetailsSelected(program: ProgramDetails)
        fun onDismissed()
    }
}
