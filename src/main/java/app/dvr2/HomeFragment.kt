/*
 * Shows programs in a list and plays a channel whenever the activity-shared HomeViewModel's
 * selected channel changes. A click calls onProgramClicked, which asks the view model to select a
 * program only when that program is on another channel. The selectedChannel observer then runs
 * playChannel. playChannel resets the streaming state, starts playback through the activity,
 * publishes the matching program, refreshes the child player and scrolls the list. recyclerReady
 * decides whether that scroll jumps or animates.
 */
package app.dvr2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dvr.SelectedProgramViewModel
import app.guide.HomeChannelAdapter
import app.lantevan.postDelayedOnMain
import app.resources.ProgramDetailsViewModel
import app.resources.ResourceIds
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.streaming.viewmodels.HomeViewModel

class HomeFragment : Fragment(), HomeChannelAdapter.OnProgramClickListener {
    private lateinit var adapter: HomeChannelAdapter
    private lateinit var homeViewModel: HomeViewModel
    private lateinit var videoPlayerViewModel : SelectedProgramViewModel
    private lateinit var castViewModel: ProgramDetailsViewModel
    /**
     * Reset in onCreate, so a recreated fragment jumps straight to the channel instead of
     * animating from the top.
     */
    var recyclerReady = false

    companion object {
        private val TAG = HomeFragment::class.simpleName
    }

    private fun playChannel(selectedChannel: VmxChannel) {
        StreamingSdk.resetState()
        val mainActivity = activity as MainActivity
        mainActivity.playChannel(selectedChannel)
        // Takes the first program whose channelId matches the channel; with no match, the
        // previously selected program stays set.
        val program = homeViewModel.programs.value?.values?.firstOrNull { selectedChannel.id == it.channelId }

        program?.let {
            videoPlayerViewModel.setSelectedProgram(it)
        }

        (childFragmentManager.findFragmentByTag("FRAGMENT_TAG_PLAYER") as VideoPlayerFragment?)?.refreshPlayback()
        scrollToChannel(selectedChannel)
    }

    private fun scrollToChannel(channel: VmxChannel) {
        homeViewModel.channels.value?.let {
            // Relies on VmxChannel equality; a channel missing from the list leaves the adapter
            // selection unchanged.
            val selectedIndex = it.indexOf(channel)
            if (selectedIndex == -1) {
                Log.e(TAG, "Couldn't find the channel")
                return
            }

            adapter.setSelectedIndex(selectedIndex)
            // The first scroll jumps straight to the channel; later ones scroll smoothly after a short delay
            if (recyclerReady) {
                // The delayed lambda re-reads view, so it does nothing if the view was destroyed
                // within those 100 ms.
                postDelayedOnMain({view?.findViewById<RecyclerView>(ResourceIds.homeRecyclerView)?.smoothScrollToPosition(selectedIndex)}, 100)
            } else {
                view?.findViewById<RecyclerView>(ResourceIds.homeRecyclerView)?.scrollToPosition(selectedIndex)
                recyclerReady = true
            }
        }
    }
    private fun updateAdapter(programs: Map<Long, ProgramDetails>) {
        // Copies the map values in the map's iteration order, and that order becomes the list
        // order.
        val list = ArrayList<ProgramDetails>().apply { addAll(programs.values) }
        adapter.setPrograms(list)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter already exists here because onViewCreated runs before onActivityCreated.
        homeViewModel.programs.observe(viewLifecycleOwner) {programs -> programs?.let { updateAdapter(it) } }
        homeViewModel.selectedChannel.observe(viewLifecycleOwner) { channel -> channel?.let { playChannel(it) } }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recyclerReady = false

        // Scoped to the activity, so other fragments of the same activity get the same instance;
        // throws if the fragment is not attached.
        homeViewModel = activity?.let {
            ViewModelProvider(
                it,
                ViewModelProvider.NewInstanceFactory()
            ).get(HomeViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        videoPlayerViewModel = activity?.let {
            ViewModelProvider(
                it,
                ViewModelProvider.NewInstanceFactory()).get(SelectedProgramViewModel::class.java)
                } ?:  throw Exception("Invalid Activity")


        castViewModel = activity?.let {
            ViewModelProvider(
                it,
                ViewModelProvider.NewInstanceFactory()
            ).get(ProgramDetailsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // Registered on the fragment lifecycle, not the view lifecycle, and removed again in
        // onDestroy.
        lifecycle.addObserver(homeViewModel)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_home_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(homeViewModel)

    }
    override fun onDestroyView() {
        // Clears the adapter, which holds this fragment as its click listener, before the view
        // goes away.
        requireView().findViewById<RecyclerView>(ResourceIds.homeRecyclerView).adapter = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new adapter is built for each view, since onDestroyView detaches the old one.
        adapter = HomeChannelAdapter(context, this)
        requireView().findViewById<RecyclerView>(ResourceIds.homeRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(ResourceIds.homeRecyclerView).adapter = adapter
        with(VideoPlayerFragment) { childFragmentManager.attachFragment() }
    }

    override fun onProgramClicked(selectedProgram: ProgramDetails) {
        val current = homeViewModel.selectedChannel.value


        // With channel 5 playing, a program on channel 5 does nothing, while one on channel 7, or
        // any program when nothing is selected, switches to live and selects it.
        if (current == null || current.id != selectedProgram.channelId) {
            castViewModel.enableLive()
            homeViewModel.selectProgram(selectedProgram)
        }

    }
}
