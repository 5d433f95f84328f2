/*
 * Shows one recorded program with its list of recorded episodes, lets the user filter that list by
 * season, and opens bottom sheets for episode actions and season choice. The host must call
 * setProgram before the view is created, because onViewCreated reads program at once. Episode taps
 * open a sheet whose buttons start or resume playback in a child player fragment, or ask to delete
 * the recording through DvrViewModel. The item list in DvrViewModel is observed, so any change
 * reloads the episodes, reapplies the season filter shown on the category button, or leaves the
 * screen once the program is gone.
 */
package app.dvr2

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.NewInstanceFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dvr.DvrViewModel
import app.dvr.SelectedProgramViewModel
import app.guide.CategoryAdapter
import app.guide.DvrEpisodeAdapter
import app.lantevan.setGone
import app.resources.ProgramDetailsViewModel
import app.resources.ResourceIds
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.DvrEpisode
import com.obsatec.streaming.model.DvrItem
import com.obsatec.streaming.model.RecordingState
import java.util.concurrent.TimeUnit

/**
 * Receives episode taps from DvrEpisodeAdapter and season choices from CategoryAdapter, and routes
 * both to bottom sheets or to the filter.
 */
class EpisodeFragment : Fragment(),
    DvrEpisodeAdapter.OnEpisodeClickListener,
    CategoryAdapter.OnCategoryClickListener {

    /* Variables */
    private lateinit var dvrViewModel: DvrViewModel
    private lateinit var videoPlayerViewModel: SelectedProgramViewModel
    private lateinit var castViewModel: ProgramDetailsViewModel
    private lateinit var episodeAdapter: DvrEpisodeAdapter
    private lateinit var categoriesAdapter: CategoryAdapter
    /**
     * Shared by the episode sheet and the season sheet, so only one can be open at a time; each
     * show method creates a new dialog.
     */
    private var bottomSheet: BottomSheetDialog? = null
    /**
     * Must be set through setProgram before onViewCreated runs; its episodes are read with !!
     * throughout.
     */
    private lateinit var program: DvrItem
    /**
     * Distinct season numbers of the current episodes, filled in collectSeasons and used to build
     * the season labels.
     */
    private val seasons = HashSet<Int>()

    /* Lifecycle Method */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.layout_episodes_fragment, container, false)

    /**
     * Each view model comes from the activity's ViewModelProvider, so other fragments in the same
     * activity get the same instances; an exception is thrown if the fragment is not attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dvrViewModel = ViewModelProvider(
            activity ?: throw java.lang.Exception("Invalid Activity"),
            NewInstanceFactory()
        ).get(
            DvrViewModel::class.java
        )
        videoPlayerViewModel = ViewModelProvider(
            activity ?: throw java.lang.Exception("Invalid Activity"),
            NewInstanceFactory()
        ).get(
            SelectedProgramViewModel::class.java
        )
        castViewModel = ViewModelProvider(
            activity ?: throw java.lang.Exception("Invalid Activity"),
            NewInstanceFactory()
        ).get(
            ProgramDetailsViewModel::class.java
        )
    }

    /**
     * Seasons are collected first because whether the category button is hidden depends on them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        collectSeasons()
        if (seasons.isEmpty())
            view.findViewById<Button>(ResourceIds.mCategoryBtn).visibility = View.INVISIBLE
        else
            view.findViewById<Button>(ResourceIds.mCategoryBtn).setOnClickListener { showCategoriesDialog() }
        // Glide loads both the program image and the channel image only while a context is
        // available.
        context?.let {
            Glide.with(it)
                .load(program.programUrl)
                .centerCrop()
                .into(view.findViewById<ImageView>(ResourceIds.mProgramImage))
        }
        context?.let {
            Glide.with(it)
                .load(program.programChannelUrls)
                .centerCrop()
                .into(view.findViewById<ImageView>(ResourceIds.mChannelImage))
        }

        view.findViewById<TextView>(ResourceIds.mProgramTitleText).text = program.programTitle
        view.findViewById<TextView>(ResourceIds.mProgramDescriptionText).text = program.programDescription
        view.findViewById<TextView>(ResourceIds.mProgramTypeText).text = program.programType
        view.findViewById<ImageView>(ResourceIds.mBackBtn).setOnClickListener { activity?.onBackPressed() }

        //List epsidoes
        val layoutManager = LinearLayoutManager(context)
        val recyclerView = view.findViewById<RecyclerView>(ResourceIds.mEpisodesRecycler).apply {
            this.layoutManager = layoutManager
        }
        // Episodes must be non-null here; at this point the adapter holds the full list, so the
        // count text reads like "8/8 Episodes".
        val episodes = program.episodes!!
        episodeAdapter = DvrEpisodeAdapter(episodes, context, this).also {
            recyclerView.adapter = it
        }

        view.findViewById<TextView>(ResourceIds.mEpisodeCountText).text =
            "${episodeAdapter.itemCount}/${program.episodes!!.size} Episodes"
    }

    /**
     * Observing with viewLifecycleOwner ties the subscription to the view, and every emission,
     * including the current value on start, goes through refreshEpisodes.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dvrViewModel.getItems().observe(viewLifecycleOwner) {
            refreshEpisodes(it)
        }
    }

    /**
     * Closes any open sheet so it does not outlive the visible screen.
     */
    override fun onPause() {
        super.onPause()
        dismissBottomSheet()
    }

    /**
     * Clearing seasons lets the next onViewCreated rebuild them from the episodes current at that
     * time.
     */
    override fun onDestroyView() {
        requireView().findViewById<RecyclerView>(ResourceIds.mEpisodesRecycler).adapter = null
        seasons.clear()
        super.onDestroyView()
    }

    /**
     * Unless the player is visible, the fragment is detached and reattached, which rebuilds its
     * view for the new configuration and runs onViewCreated again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dismissBottomSheet()
        val videoFragment =
            childFragmentManager.findFragmentByTag("FRAGMENT_TAG_PLAYER")
        if (videoFragment?.isVisible == true) return
        parentFragmentManager
            .beginTransaction()
            .detach(this)
            .attach(this)
            .commit()
    }

    /* Fragment Methods */
    fun setProgram(program: DvrItem) {
        // Has to be called before the fragment's view is created.
        this.program = program
    }

    /**
     * Removes the player child fragment through the VideoPlayerFragment companion helper.
     */
    fun removePlayerFragment() {
        with(VideoPlayerFragment) { childFragmentManager.removeFragment() }
    }

    /**
     * Does nothing when no sheet has been created yet.
     */
    private fun dismissBottomSheet() = bottomSheet?.dismiss()

    override fun onEpisodeClicked(episode: DvrEpisode) {
        showEpisodeDialog(episode)
    }

    /**
     * The chosen label is kept as the button text, because refreshEpisodes later reads that text
     * to reapply the same filter.
     */
    override fun onCategoryClick(categoryName: String) {
        dismissBottomSheet()
        requireView().findViewById<Button>(ResourceIds.mCategoryBtn).text = categoryName
        filterEpisodes(categoryName)
    }

    /**
     * The "all items" string keeps the full list; any other label keeps episodes whose "Season N"
     * text matches exactly, so "Season 2" keeps those with seasonNumber 2. Labels must use the
     * same format as showCategoriesDialog.
     */
    private fun filterEpisodes(category: String) {
        @Suppress("NestedLambdaShadowedImplicitParameter")
        val episodes = if (category == getString(R.string.episode_category_all_items)) {
            program.episodes!!
        } else {
            ArrayList<DvrEpisode>().apply {
                program.episodes!!.forEach {
                    if ("Season ${it.seasonNumber}" == category) {
                        add(it)
                    }
                }
            }
        }
        // The count shows the filtered size against the total, so two of eight episodes gives "2"
        // and "8" in the string.
        episodeAdapter.setEpisodes(episodes)
        view?.findViewById<TextView>(ResourceIds.mEpisodeCountText)?.text = getString(
            R.string.episode_total_episodes,
            episodeAdapter.itemCount.toString(),
            program.episodes!!.size.toString()
        )
        episodeAdapter.notifyDataSetChanged()
    }

    private fun navigateBack() = activity?.onBackPressed()

    /* Bottom sheet dialogs */
    private fun collectSeasons() {
        // The HashSet drops repeats, so seasons 1, 1, 2 give {1, 2}.
        program.episodes!!.forEach {
            seasons.add(it.seasonNumber)
        }
    }

    /**
     * Returns early while any sheet is showing, so a second tap cannot stack dialogs.
     */
    private fun showEpisodeDialog(episode: DvrEpisode) {
        if (bottomSheet?.isShowing == true) return
        context?.let {
            bottomSheet = BottomSheetDialog(it, R.style.BottomSheetDialog)
        }
        @Suppress("NestedLambdaShadowedImplicitParameter")
        val bottomContent = layoutInflater.inflate(R.layout.dvr_episode_dialog, null).apply {
            findViewById<TextView>(ResourceIds.mPlaybackTitleText).text = episode.episodeTitle
            findViewById<TextView>(ResourceIds.mPlaybackDescriptionText).text = episode.episodeDescription
            // Duration is in milliseconds and shown in whole minutes: 5,400,000 ms gives "90"; a
            // null duration leaves the text null.
            findViewById<TextView>(ResourceIds.mPlaybackDurationText).text = episode.episodeDuration?.let { getString(R.string.dvr_dialog_program_duration, TimeUnit.MILLISECONDS.toMinutes(it).toString()) }
            this@EpisodeFragment.context?.let {
                Glide.with(it)
                    .load(episode.episodeImageUrl)
                    .into(findViewById<ImageView>(ResourceIds.mPlaybackImage))
            }
            // Start attaches the player child fragment, locks its controls, selects the program,
            // and plays from position 0.
            findViewById<Button>(ResourceIds.mPlaybackStartBtn).setOnClickListener {
                with(VideoPlayerFragment) { childFragmentManager.attachFragment() }.lockControls()
                val item = episode.dvrProgram!!
                castViewModel.selectProgramAndPause(item.toProgramDetails(), null)
                (activity as MainActivity).playDvrProgram(item, 0L)
                videoPlayerViewModel.setSelectedProgram(item.toProgramDetails())
                dismissBottomSheet()
            }
            // Same as start, except playback begins at the recording's stored progress.
            findViewById<Button>(ResourceIds.mPlaybackResumeBtn).setOnClickListener {
                with(VideoPlayerFragment) { childFragmentManager.attachFragment() }.lockControls()
                val item = episode.dvrProgram!!
                castViewModel.selectProgramAndPause(item.toProgramDetails(), null)
                (activity as MainActivity).playDvrProgram(item, item.progress)
                videoPlayerViewModel.setSelectedProgram(item.toProgramDetails())
                dismissBottomSheet()
            }
            findViewById<Button>(ResourceIds.mPlaybackDeleteBtn).setOnClickListener {
                // The button's current text becomes the dialog title, so scheduled episodes show
                // the cancel-recording label.
                showDeleteConfirmation(episode, findViewById<Button>(ResourceIds.mPlaybackDeleteBtn).text)
            }

            //hide episode navigation buttons on scheduled episodes
            if (episode.scheduled == RecordingState.SCHEDULED) {
                // A scheduled episode has nothing to play, so only the delete button stays,
                // relabelled as cancelling the recording.
                findViewById<Button>(ResourceIds.mPlaybackResumeBtn).setGone()
                findViewById<Button>(ResourceIds.mPlaybackStartBtn).setGone()
                findViewById<Button>(ResourceIds.mPlaybackDeleteBtn).text =
                    getString(R.string.cancel_recording)
            }
            findViewById<AppCompatRatingBar>(ResourceIds.mRatingBar).rating = episode.episodeRating
        }
        // The sheet is non-null here only if a context was available above.
        bottomSheet!!.setContentView(bottomContent)
        bottomSheet!!.show()
    }

    /**
     * Confirming asks DvrViewModel to delete the episode from this program and closes both the
     * alert and the sheet; cancelling closes only the alert.
     */
    private fun showDeleteConfirmation(episode: DvrEpisode, title: CharSequence) {
        val alert = AlertDialog.Builder(
            ContextThemeWrapper(
                context,
                R.style.AlertDialogTheme
            )
        )
        alert.setTitle(title)
        alert.setMessage(getString(R.string.alert_confirmation))
        alert.setPositiveButton(getString(R.string.alert_positive)) { dialog: DialogInterface, _ ->
            dvrViewModel.deleteRecording(program, episode)
            dialog.dismiss()
            dismissBottomSheet()
        }
        alert.setNegativeButton(getString(R.string.alert_negative)) { dialog: DialogInterface, _ ->
            dialog.dismiss()
        }
        val dialog = alert.create()
        dialog.show()
    }

    /**
     * If the program is no longer in the observed list, the screen goes back; otherwise its
     * episodes are replaced by those of the matching item.
     */
    private fun refreshEpisodes(items: ArrayList<DvrItem>) {
        if (!dvrViewModel.getItems().value!!.contains(program)) {
            navigateBack()
            return
        }
        program.episodes =
            dvrViewModel.getItems().value!![items.indexOf(program)].episodes
        episodeAdapter.setEpisodes(program.episodes!!)
        // Reapplies whichever season the category button currently shows.
        filterEpisodes(requireView().findViewById<Button>(ResourceIds.mCategoryBtn).text.toString())
        episodeAdapter.notifyDataSetChanged()
        view?.findViewById<TextView>(ResourceIds.mEpisodeCountText)?.text = getString(
            R.string.episode_total_episodes,
            episodeAdapter.itemCount.toString(),
            program.episodes!!.size.toString()
        )

    }

    /**
     * Also returns early while a sheet is open; the season list is rebuilt from seasons each time
     * it opens.
     */
    private fun showCategoriesDialog() {
        if (bottomSheet?.isShowing == true) return
        context?.let {
            bottomSheet = BottomSheetDialog(it, R.style.BottomSheetDialog)
        }
        @Suppress("NestedLambdaShadowedImplicitParameter")
        val bottomContent = layoutInflater.inflate(R.layout.dvr_categories_dialog, null).apply {
            // "Season N" labels follow the set's iteration order, and the all-items label goes in
            // at index 0, so {1, 2} gives all items, then the two seasons.
            val categoryList = ArrayList<String>().apply {
                for (s in seasons) {
                    add("Season $s")
                }
                add(0, getString(R.string.episode_category_all_items))
            }
            val layoutManager = LinearLayoutManager(this@EpisodeFragment.context)
            categoriesAdapter = CategoryAdapter(context, categoryList, this@EpisodeFragment)
            findViewById<RecyclerView>(ResourceIds.mCategoriesRecycler).apply {
                this.layoutManager = layoutManager
                adapter = categoriesAdapter
            }
        }
        bottomSheet!!.setContentView(bottomContent)
        bottomSheet!!.show()
    }

    companion object
}
