/*
 * Shows the user's DVR recordings in a grid and lets them filter by category, open one recording's
 * details to play, resume or delete it, or open an episode list for items with several episodes.
 * Data arrives through LiveData from an activity-scoped DvrViewModel. Item updates refill the
 * adapter and reapply the current category filter, and storage updates drive a usage bar. Views
 * are looked up through a per-view cache that is cleared in onDestroyView. One BottomSheetDialog
 * field serves both the category picker and the episode sheet, and each refuses to open while a
 * sheet is showing.
 */
package app.dvr2

import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatRatingBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.DvrItem
import com.obsatec.streaming.model.RecordingState

import app.guide.CategoryAdapter
import app.guide.DvrAdapter
import app.dvr.DvrViewModel
import app.dvr.SelectedProgramViewModel
import app.resources.ProgramDetailsViewModel
import app.resources.ResourceIds
import app.lantevan.setGone
import app.lantevan.setVisible

import java.util.concurrent.TimeUnit

class DvrEpisodesFragment : Fragment(), DvrAdapter.OnDvrItemClickListener,
    CategoryAdapter.OnCategoryClickListener {

    /**
     * Created once in onCreateView and kept when the view is recreated; the "all categories"
     * branch of filterByCategory returns early while it is null.
     */
    private var dvrListAdapter: DvrAdapter? = null
    private lateinit var categoriesAdapter: CategoryAdapter
    /**
     * Shared by the category and episode sheets, so dismissDialog closes whichever one is open.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null

    private lateinit var dvrViewModel: DvrViewModel
    private lateinit var videoPlayerViewModel: SelectedProgramViewModel
    private lateinit var castViewModel: ProgramDetailsViewModel

    /**
     * Set to the "all categories" label in onCreate and replaced on each category click;
     * applyDvrItems reapplies it on every item update.
     */
    private var selectedCategory: String? = null
    /**
     * Maps a view id to its found View; entries belong to the current view only, hence the clear
     * after onDestroyView.
     */
    val viewCache = mutableMapOf<Int, View>()

    private fun dismissDialog() {
        bottomSheetDialog?.takeIf { it.isShowing }?.let { it.dismiss() }
    }

    private fun showCategoriesDialog() {
        if (bottomSheetDialog?.isShowing == true) return

        // When context is null, the previous dialog instance is kept and reused for the new
        // content.
        context?.let {
            bottomSheetDialog = BottomSheetDialog(it, R.style.BottomSheetDialog)
        }

        val mView = layoutInflater.inflate(R.layout.dvr_categories_dialog, null)
        val mLayoutManager = LinearLayoutManager(context)
        // Requires the types LiveData to already hold a value; a null value throws here.
        categoriesAdapter = CategoryAdapter(mView.context, dvrViewModel.getTypes().value!!, this)
        mView.findViewById<RecyclerView>(ResourceIds.categories_recycler_view).let {
            it.layoutManager = mLayoutManager
            it.adapter = categoriesAdapter
        }

        bottomSheetDialog!!.setContentView(mView)
        bottomSheetDialog!!.show()
    }

    /**
     * The title is the delete button's current text, so for scheduled items the confirmation
     * carries the cancel-recording label.
     */
    private fun showDeleteConfirmation(item: DvrItem, title: CharSequence) {
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(context, R.style.AlertDialogTheme)
        )
        builder.setTitle(title)
        builder.setMessage(getString(R.string.alert_confirmation))
        builder.setPositiveButton(getString(R.string.alert_positive)) { dialog, _ ->
            dvrViewModel.deleteRecording(item, item.episodes!![0])
            Toast.makeText(
                context,
                getString(R.string.toast_item_deleted),
                Toast.LENGTH_SHORT
            ).show()
            dialog.dismiss()
            // Also closes the episode sheet underneath once the recording is deleted.
            dismissDialog()
        }
        builder.setNegativeButton(getString(R.string.alert_negative)) { dialog, _ ->
            dialog.dismiss()
        }
        val builderDialog = builder.create()
        builderDialog.show()
    }

    private fun showEpisodeDialog(item: DvrItem) {
        if (bottomSheetDialog?.isShowing == true) return

        context?.let {
            bottomSheetDialog = BottomSheetDialog(it, R.style.BottomSheetDialog)
        }

        val mView = layoutInflater.inflate(R.layout.dvr_episode_dialog, null)

        // Set up UI
        mView.findViewById<TextView>(ResourceIds.program_title).text =
            item.episodes!![0].episodeTitle.takeUnless { it.isNullOrEmpty() }
                ?: item.programTitle

        mView.findViewById<TextView>(ResourceIds.program_description).text = item.programDescription
        mView.findViewById<TextView>(ResourceIds.program_duration).text =
            item.programDuration?.let {
                getString(
                    R.string.dvr_dialog_program_duration,
                    TimeUnit.MILLISECONDS.toMinutes(it).toString()
                )
            }

        context?.let { context ->
            Glide.with(context)
                .load(item.programUrl)
                .into(mView.findViewById<ImageView>(ResourceIds.program_image))
        }

        mView.findViewById<Button>(ResourceIds.mPlaybackStartBtn).setOnClickListener {
            // Attaches the player fragment to this fragment's child manager and locks its controls
            // before playback starts.
            with(VideoPlayerFragment) { childFragmentManager.attachFragment() }.lockControls()
            val dvrProgram = item.episodes!![0].dvrProgram!!
            castViewModel.selectProgramAndPause(dvrProgram.toProgramDetails(),null)
            (activity as MainActivity).playDvrProgram(dvrProgram, 0)
            videoPlayerViewModel.setSelectedProgram(dvrProgram.toProgramDetails())
            dismissDialog()
        }

        mView.findViewById<Button>(ResourceIds.mPlaybackResumeBtn).setOnClickListener {
            with(VideoPlayerFragment) { childFragmentManager.attachFragment() }.lockControls()
            val dvrProgram = item.episodes!![0].dvrProgram!!
            castViewModel.selectProgramAndPause(dvrProgram.toProgramDetails(),null)
            (activity as MainActivity).playDvrProgram(dvrProgram, dvrProgram.progress)
            videoPlayerViewModel.setSelectedProgram(dvrProgram.toProgramDetails())
            dismissDialog()
        }

        mView.findViewById<Button>(ResourceIds.mPlaybackDeleteBtn).setOnClickListener {
            showDeleteConfirmation(item, mView.findViewById<Button>(ResourceIds.mPlaybackDeleteBtn).text)
        }

        // Scheduled recordings have nothing to play yet, so both play buttons are hidden and
        // delete is relabeled as cancel.
        if (item.scheduled == RecordingState.SCHEDULED) {
            mView.findViewById<Button>(ResourceIds.mPlaybackResumeBtn).setGone()
            mView.findViewById<Button>(ResourceIds.mPlaybackStartBtn).setGone()
            mView.findViewById<Button>(ResourceIds.mPlaybackDeleteBtn).text = getString(R.string.cancel_recording)
        }

        mView.findViewById<AppCompatRatingBar>(ResourceIds.program_rating).rating = item.programRating
        bottomSheetDialog!!.setContentView(mView)
        bottomSheetDialog!!.show()
    }

    private fun updateStorageUsage(storage: HashMap<String, Long>) {
        val total = storage["total"] ?: 0L
        val used = storage["used"] ?: 0L
        // Integer arithmetic truncates: used 37 and total 120 give 3700 / 120 = 30. A zero total
        // yields 0 instead of dividing by zero.
        val percent = if (total != 0L) (used * 100 / total).toInt() else 0
        // Clamps to 100 when used exceeds total, keeping the progress bar and label in range.
        val usage = if (percent > 100) 100 else percent

        (findCachedView(ResourceIds.dvr_percent) as TextView).text = getString(R.string.dvr_percent_used, usage)
        (findCachedView(ResourceIds.dvr_current_usage) as ProgressBar).progress = usage
        // The storage section becomes visible only once the first storage value arrives.
        findCachedView(ResourceIds.mDvrStorageLayout)!!.setVisible()
    }

    private fun filterByCategory(category: String) {
        (findCachedView(ResourceIds.selected_category) as TextView).text = category

        // Labels are compared with localized strings. "Recorded" keeps every item not SCHEDULED,
        // and any other label is matched against programType.
        val filteredList = when {
            category == getString(R.string.dvr_all_categories) -> {
                // With no adapter there is nothing to fill; otherwise the full list is used and
                // must be non-null.
                if (dvrListAdapter == null) return
                dvrViewModel.getItems().value!!
            }
            category == getString(R.string.dvr_recorded) -> ArrayList<DvrItem>().apply {
                addAll(dvrViewModel.getItems().value?.filter { it.scheduled != RecordingState.SCHEDULED } ?: emptyList())
            }
            category == getString(R.string.dvr_scheduled) -> ArrayList<DvrItem>().apply {
                addAll(dvrViewModel.getItems().value?.filter { it.scheduled == RecordingState.SCHEDULED } ?: emptyList())
            }
            else -> ArrayList<DvrItem>().apply {
                addAll(dvrViewModel.getItems().value?.filter { it.programType == category } ?: emptyList())
            }
        }

        dvrListAdapter?.setItems(filteredList)
    }

    /**
     * Sets the full list first, then refilters by the remembered category so the grid keeps
     * showing only that category after each update.
     */
    private fun applyDvrItems(items: ArrayList<DvrItem>) {
        dvrListAdapter?.setItems(items)
        selectedCategory?.let { filterByCategory(it) }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * The return inside the lambda exits the whole function without caching, so a missing view or
     * id is looked up again on the next call.
     */
    fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            view?.findViewById(id) ?: return null
        }
    }

    fun removePlayerFragment() {
        with(VideoPlayerFragment) { childFragmentManager.removeFragment() }
    }

    override fun onDvrItemClick(dvrItem: DvrItem) {
        // Items with fewer than two episodes open the sheet; two or more open EpisodeFragment.
        if (dvrItem.episodes!!.size < 2) {
            showEpisodeDialog(dvrItem)
        } else {
            val manager = requireActivity().supportFragmentManager
            val transaction = manager.beginTransaction()
            val fragmentTag = "FRAGMENT_TAG_EPISODE"
            // An existing fragment under the tag is reused; only a newly created one is added to
            // the back stack.
            val fragment = manager.findFragmentByTag(fragmentTag) ?: run {
                transaction.addToBackStack(fragmentTag)
                EpisodeFragment()
            }

            (fragment as EpisodeFragment).setProgram(dvrItem)
            // Replaces the activity's container, not a child of this fragment's view.
            transaction.replace(R.id.mContainer, fragment, fragmentTag)
            transaction.commit()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Tied to viewLifecycleOwner so observers stop with the view and register again when it is
        // recreated. This runs after onViewCreated, so cached views can be found on the first
        // callback.
        dvrViewModel.getItems().observe(viewLifecycleOwner) { items -> items?.let { applyDvrItems(it) } }
        dvrViewModel.getStorage().observe(viewLifecycleOwner) { storage ->
            storage?.let { updateStorageUsage(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedCategory = getString(R.string.dvr_all_categories)

        // Activity scope shares these ViewModel instances with other fragments of the same
        // activity; a missing activity throws.
        dvrViewModel = activity?.let {
            ViewModelProvider(it, ViewModelProvider.NewInstanceFactory()).get(DvrViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        videoPlayerViewModel = activity?.let {
            ViewModelProvider(it, ViewModelProvider.NewInstanceFactory()).get(SelectedProgramViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        castViewModel = activity?.let {
            ViewModelProvider(it, ViewModelProvider.NewInstanceFactory())
                .get(ProgramDetailsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the retained adapter so the items survive view recreation.
        if (dvrListAdapter == null) {
            dvrListAdapter = DvrAdapter(context, arrayListOf(), this)
        }
        return inflater.inflate(R.layout.layout_dvr_fragment, container, false)
    }

    override fun onDestroyView() {
        (findCachedView(ResourceIds.list) as RecyclerView).adapter = null
        super.onDestroyView()
        clearViewCache()
    }

    override fun onPause() {
        super.onPause()
        // Closes any open sheet when the fragment leaves the foreground.
        dismissDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(ResourceIds.action_categories) as TextView).setOnClickListener {
            showCategoriesDialog()
        }

        // The column count comes from an integer resource, so it can vary with the device
        // configuration.
        val gridLayoutManager = GridLayoutManager(context, resources.getInteger(R.integer.num_columns))
        (findCachedView(ResourceIds.list) as RecyclerView).let {
            it.layoutManager = gridLayoutManager
            it.adapter = dvrListAdapter
        }
    }

    override fun onCategoryClick(category: String) {
        selectedCategory = category
        filterByCategory(category)
        // Picking a category closes the picker sheet.
        dismissDialog()
        (findCachedView(ResourceIds.list) as RecyclerView).scrollToPosition(0)
    }

    companion object {}
}
