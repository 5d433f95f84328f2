/*
 * Wires a guide fragment to two view models. ProgramViewModel is scoped to this fragment and
 * SelectedProgramViewModel to the activity, so the selection is shared with the activity's other
 * fragments. Each view gets a new ScrollSyncListener whose timer starts in onViewCreated and stops
 * in onDestroyView. Lists join it only while it exists, since calls on a null scrollSync do
 * nothing. Subclasses get the channels first and the guide days only after them; events and
 * details reach them through the open callbacks.
 */
package base

import adapters.BaseDateAdapter
import android.app.Dialog
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.dvr.ProgramViewModel
import app.dvr.SelectedProgramViewModel
import app.lantevan.ScrollSyncListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.converter.GuideDay
import repository.ServiceLocator

/**
 * The guide screen's logic: loads channels, guide days and program details through
 * ProgramViewModel, keeps the lists in step through a ScrollSyncListener and shows the bottom
 * sheets.
 */
abstract class BaseGuideFragment : Fragment(), BaseDateAdapter.DateSelectionListener {
    private lateinit var programViewModel: ProgramViewModel
    private lateinit var selectedProgramViewModel: SelectedProgramViewModel

    var dialog: Dialog? = null
        private set
    /**
     * Null outside the view's lifetime.
     */
    var scrollSync: ScrollSyncListener? = null
        private set

    abstract fun showChannelList(channels: ArrayList<VmxChannel>)

    abstract fun onGuideDaysLoaded(data: ArrayList<GuideDay>)

    open fun onProgramEvent(event: VmxProgramEvent) {}

    open fun onProgramDetails(program: ProgramDetails) {}

    open fun onTimeChanged(time: Long) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NewInstanceFactory builds the view model through its no-argument constructor.
        programViewModel = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(ProgramViewModel::class.java)
        selectedProgramViewModel = ViewModelProvider(requireActivity(), ViewModelProvider.NewInstanceFactory())
            .get(SelectedProgramViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scrollSync = ScrollSyncListener().also { it.startTimer() }
        // Local to this view's observers, so a recreated view builds its grid again.
        var gridShown = false
        programViewModel.channels.observe(viewLifecycleOwner) { channels ->
            // The grid is built once per view; its days arrive after it exists.
            if (!channels.isNullOrEmpty() && !gridShown) {
                gridShown = true
                showChannelList(channels)
                // Registered here, so days never reach the subclass before showChannelList;
                // gridShown keeps this to one registration per view.
                programViewModel.guideDays.observe(viewLifecycleOwner) { it?.let { days -> onGuideDaysLoaded(days) } }
            }
        }
        // Null values are skipped, here and for details.
        programViewModel.event.observe(viewLifecycleOwner) { it?.let { event -> onProgramEvent(event) } }
        programViewModel.details.observe(viewLifecycleOwner) { it?.let { details -> onProgramDetails(details) } }
    }

    override fun onDestroyView() {
        scrollSync?.stopTimer()
        // Cleared so setMainRecycler and addSyncedRecycler do nothing until the next view exists.
        scrollSync = null
        dismissDialog()
        super.onDestroyView()
    }

    fun setMainRecycler(list: RecyclerView) {
        scrollSync?.attachToRecyclerView(list)
    }

    fun addSyncedRecycler(list: RecyclerView) {
        scrollSync?.addRecyclerView(list)
    }

    fun isSheetShowing(): Boolean = dialog?.isShowing == true

    fun showBottomSheet(view: View, styleRes: Int) {
        // The field holds the newest sheet, which is the one dismissDialog closes.
        dialog = BottomSheetDialog(requireContext(), styleRes).apply {
            setContentView(view)
            show()
        }
    }

    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    /** Scrolls the grid to the time and shows it in the time label. */
    fun updateTimeLabel(time: Long) {
        scrollSync?.scrollToTime(time)
        onTimeChanged(time)
    }

    /** Loads the details of the program at that channel and time. */
    fun loadProgramDetails(channelId: Long, time: Long) {
        programViewModel.loadProgramDetails(channelId, time)
    }

    fun playChannelNumber(number: Int) {
        // Reads the channels already loaded; before they arrive, or with no matching number,
        // nothing happens.
        programViewModel.channels.value?.firstOrNull { it.number == number }?.let {
            ServiceLocator.getInstance().selectChannel(it)
        }
    }

    fun scheduleRecording(event: VmxProgramEvent) {
        programViewModel.addRecording(event)
    }

    fun scheduleSeriesRecording(event: VmxProgramEvent) {
        programViewModel.recordSeries(event)
    }

    fun cancelRecording(event: VmxProgramEvent) {
        programViewModel.deleteRecording(event)
    }

    /** Shows the program in the player's menu. */
    fun notifyPlaybackStarted(program: ProgramDetails) {
        selectedProgramViewModel.setSelectedProgram(program)
    }

    /**
     * Shows weekday, date and time, all abbreviated.
     */
    fun formatTime(time: Long): String = DateUtils.formatDateTime(
        context, time, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_ALL
    )

    override fun onDateSelected(time: Long) {
        // The sheet closes first, then the grid scrolls and the subclass updates its label.
        dismissDialog()
        updateTimeLabel(time)
    }
}
