/*
 * Runs the video player screen. It binds the host's ExoPlayer to a PlayerView, shows an overlay
 * menu with details of the selected program, and swaps in a separate cast menu while a Google Cast
 * session is connected. Data comes in from three activity-scoped view models, whose LiveData
 * observers bind program details into the menus, and from the streaming SDK and CastManager
 * listener callbacks, which update icons, the error view, subtitles and the cast seek bar.
 * Playback commands go out through PlayerCallback, which the host activity implements, and through
 * CastManager. All view lookups go through a per-id cache, which must be cleared whenever the
 * views it holds are removed. The local menu is shown, faded out and hidden through one shared
 * view animator.
 */
package app.dvr2

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextClock
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.mediarouter.app.MediaRouteButton
import app.cast.CastManager
import app.data.AppPreferences
import app.dvr.SelectedProgramViewModel
import app.lantevan.setGone
import app.lantevan.setInvisible
import app.lantevan.setVisible
import app.player.PlayerControls
import app.resources.ProgramDetailsViewModel
import app.util.ScreenUtils
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastState
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.player.StreamPlayerController
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.streaming.viewmodels.HomeViewModel
import java.util.concurrent.TimeUnit

/**
 * Fragment showing the player, its overlay menu and the cast menu; it receives streaming SDK
 * events and cast session events.
 */
class VideoPlayerFragment() :
    Fragment(),
    StreamingSdk.StreamingSdkListener,
    CastManager.CastCallbacks {

    /**
     * Implemented by the hosting context. onAttach stores it only when the context implements this
     * interface, so without that every callback?.call here does nothing.
     */
    interface PlayerCallback {
        val player: Player?
        fun setLandscapeMode(enabled: Boolean)
        fun closePlayer()
        fun pausePlayback()
        fun resumePlayback()
        fun playProgram(programDetails: ProgramDetails)
    }

    /**
     * Cache keyed by view id. It keeps the View objects it found until clearViewCache runs, even
     * after those views leave the hierarchy.
     */
    private val viewCache = mutableMapOf<Int, View>()

    private lateinit var videoPlayerViewModel: SelectedProgramViewModel
    private lateinit var homeViewModel: HomeViewModel
    private lateinit var castViewModel: ProgramDetailsViewModel

    /**
     * Set in onAttach and cleared in onDetach; it is the only path from this fragment to the local
     * player.
     */
    private var callback: PlayerCallback? = null

    /**
     * Filled only in onPlaybackStateChanged, and only from a non-empty track list, so it keeps the
     * previous tracks otherwise.
     */
    private val textTracks = mutableListOf<StreamPlayerController.TextTrackInfo>()

    /**
     * When true, refreshPlayer shows the seek layouts and hides the live buttons, onResume does
     * not resume playback, and the exit buttons unlock and close the player instead of leaving
     * landscape.
     */
    private var controlsLocked = false
    /**
     * Created in onViewCreated and set to null in onDestroyView; it gets the touch events of the
     * player view and the error view.
     */
    private var playerControls: PlayerControls? = null

    private val controlsListener = object : PlayerControls.ControlsListener {

            // Switches between FIT and ZOOM only: FIT becomes ZOOM, and any other current mode,
            // ZOOM included, becomes FIT.
            override fun onResizeClick(
                resizeButton: View,
            ) {
                val view = findChildView(R.id.mPlayerView) as PlayerView
                val resizeMode = view.resizeMode
                setResizeMode(if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT)
            }

            override fun onSwipe(view: View, isForward: Boolean) {
                onChannelSwipe(view, isForward)
            }

            override fun onPinch(view: View, zoomIn: Boolean) {
                onPinchZoom(view, zoomIn)
            }

            // Moves the channel selection by one position in homeViewModel.channels and fades the
            // swiped view back in. The fade-in runs even when no neighbouring channel exists.
            private fun onChannelSwipe(
                view: View,
                isForward: Boolean,
            ) {
                // Cancels a fade still running from an earlier swipe, so the alpha reset below
                // starts a fresh animation.
                view.animate().cancel()
                // With no channel list loaded, the method returns before touching the view, so no
                // fade-in runs.
                val channels = homeViewModel.channels.value ?: return
                val currentChannel = homeViewModel.selectedChannel.value
                var newChannelIndex = channels.indexOf(currentChannel)
                // A forward swipe moves to the lower index. Example: current index 3 gives 2 when
                // forward and 4 when backward. If the current channel is not in the list, indexOf
                // gives -1: forward gives -2, which getOrNull rejects, and backward gives 0, the
                // first channel.
                newChannelIndex = if (isForward) --newChannelIndex else ++newChannelIndex
                channels.getOrNull(newChannelIndex)?.let { channel ->
                    homeViewModel.selectChannel(channel)
                }
                // The view starts fully transparent and back at its resting x position, then fades
                // to opaque over 500 ms.
                view.alpha = 0f
                view.translationX = 0f
                view.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .start()
            }

            // Resets any scale the gesture left on the view, so only the PlayerView resize mode
            // decides the zoom: zooming in picks ZOOM and zooming out picks FIT.
            private fun onPinchZoom(view: View, zoomIn: Boolean) {
                view.scaleX = 1f
                view.scaleY = 1f
                setResizeMode(if (zoomIn) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT)
            }
        }


    /**
     * Resizes the fragment's root to the full screen height with immersive system UI in
     * fullscreen, or to the video_player_height dimension with visible system UI otherwise. The
     * cast on the first line needs the fragment's view to exist.
     */
    private fun setFullscreen(fullscreen: Boolean) {
        val container = view as ViewGroup
        container.layoutParams.apply {
            if (fullscreen) {
                // The layout params are changed in place, so the requestLayout call below is what
                // applies the new height.
                height = ScreenUtils.screenHeight()
                activity?.window?.decorView?.run {
                    systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
                activity?.actionBar?.hide()
            } else {
                height = resources.getDimensionPixelSize(R.dimen.video_player_height)
                activity?.window?.decorView?.run {
                    systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
                activity?.actionBar?.show()
            }
        }
        view?.requestLayout()
        view?.invalidate()
    }

    /**
     * Fills the cast menu from the program details. Image, channel number and icon are set only
     * when present, so a missing value leaves what an earlier program showed in those views.
     */
    private fun bindCastDetails(details: ProgramDetails) {
        details.graphicUrl?.let { url ->
            context?.let {
                Glide.with(it)
                    .load(url)
                    .into(findChildView(R.id.mCastProgramImage) as ImageView)
            }
        }

        details.channelNumber?.let {
            (findChildView(R.id.mCastChannelNumber) as TextView).text = it
        }

        details.iconUrl?.also { url ->
            context?.let {
                Glide.with(it)
                    .load(url)
                    .into(findChildView(R.id.mCastChannelIcon) as ImageView)
            }
        }

        // Program length in whole minutes. Example: endTime minus startTime of 5,400,000 ms gives
        // 90. Without an endTime the length shown is 0.
        val duration = details.endTime?.let {
            val duration = it - details.startTime
            TimeUnit.MILLISECONDS.toMinutes(duration)
        } ?: 0L
        // The genre and channel name each get a "| " prefix before they fill the menu_program_info
        // string. A missing channel name becomes an empty string.
        val channelName = details.channelName ?: ""
        (findChildView(
            R.id.mCastProgramInfo
        ) as TextView).text =
            getString(R.string.menu_program_info, duration, "| " + details.broadcastGenre, "| $channelName")


        (findChildView(
            R.id.mCastProgramTitle
        ) as TextView).text = details.title

        (findChildView(
            R.id.mCastProgramDescription
        ) as TextView).text = details.description

        // The rating is read from the "rating" field of the first element of qualityRating. A null
        // or empty array gives 0.
        val rating = details.qualityRating?.let {
            if (it.size() > 0) {
                it[0]?.asJsonObject?.get("rating")?.asFloat!!
            } else 0f
        } ?: 0f

        (findChildView(
            R.id.mCastRatingBar
        ) as AppCompatRatingBar).rating = rating
    }

    /**
     * Fills the local menu in the same way as bindCastDetails, but through views inside
     * mPlayerMenu and mMenuInformationView. It also enables the menu cast button only when the
     * program has a streamUrl.
     */
    private fun bindMenuDetails(details: ProgramDetails) {
        details.channelNumber?.let {
            (findChildView(R.id.mPlayerMenu) as FrameLayout).findViewById<TextView>(R.id.mMenuChannelNumber)?.text = it
        }

        details.iconUrl?.also { url ->
            context?.let {
                Glide.with(it)
                    .load(url)
                    .into(
                        (findChildView(R.id.mPlayerMenu) as FrameLayout).findViewById<ImageView>(R.id.mMenuChannelIcon)
                    )
            }
        }

        // Same minute calculation as in bindCastDetails. Example: 3,600,000 ms gives 60, and a
        // missing endTime gives 0.
        val duration = details.endTime?.let {
            val duration = it - details.startTime
            TimeUnit.MILLISECONDS.toMinutes(duration)
        } ?: 0L
        val channelName = details.channelName ?: ""
        (findChildView(
            R.id.mMenuInformationView
        ) as ConstraintLayout)
            .findViewById<TextView>(R.id.mMenuProgramInfo)
            .text =
            getString(R.string.menu_program_info, duration, "| " + details.broadcastGenre, "| $channelName")

        (findChildView(
            R.id.mMenuInformationView
        ) as ConstraintLayout).findViewById<TextView>(R.id.mMenuProgramTitle).text = details.title

        (findChildView(
            R.id.mMenuInformationView
        ) as ConstraintLayout).findViewById<TextView>(R.id.mMenuProgramDescription).text = details.description

        val rating = details.qualityRating?.let {
            if (it.size() > 0) {
                it[0]?.asJsonObject?.get("rating")?.asFloat!!
            } else 0f
        } ?: 0f
        (findChildView(
            R.id.mMenuInformationView
        ) as ConstraintLayout).findViewById<AppCompatRatingBar>(R.id.mMenuRatingBar).rating = rating

        (findChildView(R.id.mMenuCastBtn) as? ImageView)?.isEnabled = details.streamUrl != null
    }

    /**
     * Applies one fixed caption style, then sets subtitle visibility and the subtitle button tint
     * from the saved CC preference. toggleSubtitles relies on that tint to know the current state.
     */
    private fun updateSubtitleStyle() {
        (findChildView(R.id.mPlayerView) as PlayerView).subtitleView?.also {
            // Embedded styles and font sizes are turned off so the style set next always applies:
            // white text with a black outline over transparent backgrounds.
            it.setApplyEmbeddedStyles(false)
            it.setApplyEmbeddedFontSizes(false)
            it.setStyle(
                CaptionStyleCompat(
                    Color.WHITE,
                    it.context.getColor(R.color.transparent),
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    Color.BLACK,
                    null
                )
            )
        }
        val ccOn = AppPreferences.isCcOn()
        (findChildView(R.id.mPlayerView) as PlayerView).subtitleView?.let {
            if (ccOn) it.setVisible() else it.setGone()
        }
        // The button carries the main color tint exactly when captions are on. toggleSubtitles
        // reads the colorFilter to decide which way to switch.
        if (ccOn) {
            context?.let {
                val colorTint = it.getColor(R.color.main)
                (findChildView(R.id.mSubtitlesBtn) as? ImageView)?.setColorFilter(colorTint)
            }
        } else {
            (findChildView(R.id.mSubtitlesBtn) as? ImageView)?.clearColorFilter()
        }
    }

    /**
     * Fades the menu in from alpha 0 over the given duration after the given delay. When the
     * fade-in finishes, fadeOut schedules the fade back out, so a shown menu stays about 5 seconds
     * and then hides itself.
     */
    private fun animateMenuIn(duration: Long, delay: Long) {
        val menu = findChildView(R.id.mPlayerMenu) as ViewGroup

        // Cancelling first stops a pending fade-out, whose end action would otherwise hide the
        // menu while it is fading in.
        menu.animate().cancel()
        menu.alpha = 0f

        menu.animate()
            .alpha(1f)
            .withStartAction {
                // The start action runs after the delay, so the menu and, in landscape only, the
                // clock become visible when the fade actually begins.
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    (findChildView(
                        R.id.mMenuClock
                    ) as TextClock?)?.setVisible()
                (findChildView(R.id.mPlayerMenu) as FrameLayout?)?.setVisible()
            }
            .withEndAction {
                fadeOut()
            }
            .setStartDelay(delay)
            .setDuration(duration)
            .start()
    }

    /**
     * Opens or closes the cast details panel. In portrait the main cast view is made invisible
     * while the panel is open and visible again when it closes; in landscape the main view is left
     * as it is. The info button is hidden while the panel is open.
     */
    private fun setCastInfoVisible(isVisible: Boolean) {
        if (isVisible) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) findChildView(
                R.id.mCastMainView
            )!!.setInvisible()
            (findChildView(R.id.mCastInformationView) as ViewGroup).setVisible()
            (findChildView(R.id.mCastInfoBtn) as ImageView).setInvisible()
        } else {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) findChildView(
                R.id.mCastMainView
            )!!.setVisible()
            (findChildView(R.id.mCastInformationView) as ViewGroup).setGone()
            (findChildView(R.id.mCastInfoBtn) as ImageView).setVisible()
        }
    }

    /**
     * Same rules as setCastInfoVisible, applied to the local menu's main view, information panel
     * and info button.
     */
    private fun setMenuInfoVisible(isVisible: Boolean) {
        if (isVisible) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) findChildView(
                R.id.mMenuMainView
            )!!.setInvisible()
            (findChildView(R.id.mMenuInformationView) as ViewGroup).setVisible()
            (findChildView(R.id.mMenuInfoBtn) as ImageView).setInvisible()
        } else {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) findChildView(
                R.id.mMenuMainView
            )!!.setVisible()
            (findChildView(R.id.mMenuInformationView) as ViewGroup).setGone()
            (findChildView(R.id.mMenuInfoBtn) as ImageView).setVisible()
        }
    }

    /**
     * Always resets through hideMenuNow first, so a hide leaves the menu invisible with its info
     * panel closed, and a show fades it in over 500 ms with no delay.
     */
    private fun setMenuVisible(isVisible: Boolean) {
        hideMenuNow()
        if (!isVisible) {
            (findChildView(R.id.mPlayerMenu) as FrameLayout).setInvisible()
        } else {
            animateMenuIn(500, 0)
        }
    }

    /**
     * Marks the selected program with srcType 1, selects it in homeViewModel, loads it on the cast
     * device with the selected channel, and starts the menu fade-out. Nothing but the fade-out
     * happens when no program is selected.
     */
    private fun playLive() {
        videoPlayerViewModel.selectedProgram.value?.also { details ->
            details.srcType = 1
            homeViewModel.selectProgram(details)
            CastManager.loadProgram(details, homeViewModel.selectedChannel.value!!)
        }
        fadeOut()
    }
    /**
     * Formats milliseconds as m:s, or h:m:s once there are hours. Example: 3,725,000 ms gives 1 h,
     * 2 min, 5 s, so "1:02:05"; 125,000 ms gives "02:05".
     */
    private fun formatTime(time: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(time)
        val minutes =
            TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(hours)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(time) -
                TimeUnit.MINUTES.toSeconds(minutes) -
                TimeUnit.HOURS.toSeconds(hours)
        return if (hours == 0L) "%02d:%02d".format(minutes, seconds)
        else "%d:%02d:%02d".format(hours, minutes, seconds)
    }


    /**
     * Uses the button's color filter as the current state: a tint means captions are on, so they
     * get switched off, and no tint switches them on. The new state is saved with
     * AppPreferences.setCcOn for updateSubtitleStyle to read later.
     */
    private fun toggleSubtitles() {
        val subtitlesTint = (findChildView(R.id.mSubtitlesBtn) as? ImageView)?.colorFilter
        if (subtitlesTint != null) {
            (findChildView(R.id.mPlayerView) as PlayerView).subtitleView?.let {
                it.setGone()
            }
            (findChildView(R.id.mSubtitlesBtn) as? ImageView)?.clearColorFilter()
            AppPreferences.setCcOn(false)
        } else {
            (findChildView(R.id.mPlayerView) as PlayerView).subtitleView?.let {
                it.setVisible()
            }
            activity?.let {
                val colorTint = it.getColor(R.color.main)
                (findChildView(R.id.mSubtitlesBtn) as? ImageView)?.setColorFilter(colorTint)
            }
            AppPreferences.setCcOn(true)
        }
    }

    /**
     * Clears the lock and asks the host to close the player; both exit buttons call this while the
     * controls are locked.
     */
    private fun unlockControls() {
        controlsLocked = false
        callback?.closePlayer()
    }


    /**
     * Attaches the host's current player, or null, to the PlayerView and the control view, then
     * syncs the play/pause icon, the locked-mode layout and the subtitle style.
     */
    private fun refreshPlayer() {
        val player = callback?.player
        (findChildView(R.id.mPlayerView) as PlayerView).player = player
        (findChildView(R.id.mPlayerControlView) as? PlayerControlView)?.player = player
        val playPause = findChildView(R.id.mPlayPauseBtn) as ImageView
        // The pause icon shows only when the player is both playing and in STATE_READY; a
        // buffering or missing player shows the play icon.
        if (player?.isPlaying == true && player.playbackState == Player.STATE_READY) {
            playPause.setImageResource(R.drawable.ic_pause)
        } else {
            playPause.setImageResource(R.drawable.ic_play)
        }
        // Locked mode shows the seek layouts and hides the live buttons. Nothing here reverses
        // this for an unlocked state.
        if (controlsLocked) {
            (findChildView(R.id.mMenuLiveBtn) as? TextView)?.setGone()
            (findChildView(R.id.mCastLiveBtn) as? TextView)?.setGone()
            (findChildView(R.id.mPlayerControlView) as PlayerControlView).findViewById<LinearLayout>(R.id.mPlayerSeekLayout)?.setVisible()
            (findChildView(R.id.mCastSeekLayout) as? LinearLayout)?.setVisible()
        }
        updateSubtitleStyle()
    }

    /**
     * Immediately hides the menu: it stops its animation and restores full alpha, then hides the
     * clock, makes the menu invisible and closes the info panel. It does nothing when the menu
     * view is not found.
     */
    private fun hideMenuNow() {
        // The cast below assumes mMenuClock exists whenever mPlayerMenu does.
        if (findChildView(R.id.mPlayerMenu) != null) {
            cancelMenuAnimation()
            (findChildView(R.id.mMenuClock) as TextClock).setGone()
            (findChildView(R.id.mPlayerMenu) as FrameLayout).setInvisible()
            setMenuInfoVisible(false)
        }
    }

    private fun leaveLandscapeMode() {
        callback?.setLandscapeMode(false)
    }

    /**
     * Cancelling here also drops a pending fadeOut, whose end action would otherwise call
     * hideMenuNow. Alpha goes back to 1 so a later show starts from full alpha.
     */
    private fun cancelMenuAnimation() {
        (findChildView(R.id.mPlayerMenu) as? FrameLayout)?.animate()?.cancel()
        (findChildView(R.id.mPlayerMenu) as? FrameLayout)?.alpha = 1f
    }

    /**
     * Cancels the menu animation so the menu stays visible while playback is paused.
     */
    private fun pausePlayback() {
        cancelMenuAnimation()
        callback?.pausePlayback()
    }

    /**
     * Decides from the host player's isPlaying; with no player it resumes.
     */
    private fun togglePlayPause() {
        if (callback?.player?.isPlaying == true) {
            pausePlayback()
        } else {
            resumePlayback()
        }
    }

    /**
     * Starts the delayed menu fade-out and asks the host to resume.
     */
    private fun resumePlayback() {
        fadeOut()
        callback?.resumePlayback()
    }

    /**
     * Seeks only the cast session; the local player is not moved.
     */
    private fun seekTo(time: Long) {
        CastManager.seekTo(time)
    }

    /**
     * Wires the cast menu buttons and the Cast route buttons. It has to run again after
     * onConfigurationChanged re-inflates the menus, because the new views start with no listeners.
     */
    private fun setupButtons() {
        context?.let {
            // Both media route buttons are set up with the fragment's context; without a context
            // they are left as they are.
            CastButtonFactory.setUpMediaRouteButton(it, findChildView(R.id.mMenuMediaRouteButton) as MediaRouteButton)
            CastButtonFactory.setUpMediaRouteButton(it, findChildView(R.id.mCastMediaRouteButton) as MediaRouteButton)
        }

        (findChildView(
            R.id.mCastInfoBtn
        ) as ImageView).setOnClickListener {
            setCastInfoVisible(true)
        }

        (findChildView(
            R.id.mCastPlayPauseBtn
        ) as ImageView).setOnClickListener {
            CastManager.togglePlayPause()
        }

        (findChildView(
            R.id.mCastMenuBtn
        ) as? ImageView)?.setOnClickListener {
        }

        (findChildView(
            R.id.mCastInfoCloseBtn
        ) as? ImageView)?.setOnClickListener {
            setCastInfoVisible(false)
        }

        (findChildView(
            R.id.mCastExitBtn
        ) as? ImageView)?.setOnClickListener {
            // Same rule as the local menu's exit button: locked controls unlock and close the
            // player, otherwise landscape mode is left.
            if (controlsLocked) {
                unlockControls()
            } else {
                leaveLandscapeMode()
            }
        }

        (findChildView(
            R.id.mCastLiveBtn
        ) as? TextView)?.setOnClickListener {
            // Uses the cast program's channelId to get an entry from homeViewModel.programs, finds
            // the channel with that id, and hands both to the cast view model and homeViewModel.
            // The channel is null if no channel in the list has that id.
            castViewModel.programDetails.value?.let { program ->
                homeViewModel.programs.value?.get(program.channelId)?.also { details ->
                    val channel =
                        homeViewModel.channels.value?.firstOrNull { channel -> details.channelId == channel.id }
                castViewModel.selectProgramAndResume(details, channel)
                    homeViewModel.selectProgram(details)
                }

            }
        }

        (findChildView(
            R.id.mCastWatchBtn
        ) as? ImageView)?.setOnClickListener {
            // Marks the cast program with srcType 2, holds it on the cast side, starts it on the
            // local player and immediately pauses local playback.
            castViewModel.programDetails.value?.let { details ->
                details.srcType = 2
                castViewModel.selectProgramAndHold(details, homeViewModel.selectedChannel.value!!)
                callback?.playProgram(details)
                callback?.pausePlayback()
            }
        }

        (findChildView(
            R.id.mCastSeekBar
        ) as? SeekBar)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The seek bar's max and progress are in milliseconds, as set in onCastProgressChanged.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only seek the cast session for user-initiated changes
                if (fromUser) {
                    seekTo(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Wires the local player overlay. A tap on the player toggles the menu, using INVISIBLE as the
     * hidden state set by hideMenuNow. Touches on the player and on the error view also go to
     * PlayerControls, so playerControls must be created before this runs.
     */
    private fun setupPlayerControls() {
        (findChildView(
            R.id.mPlayerView
        ) as PlayerView).setOnClickListener {
            // Only INVISIBLE counts as hidden here, so the menu opens on a tap only when
            // hideMenuNow or setMenuVisible(false) left it in that state.
            setMenuVisible(((findChildView(R.id.mPlayerMenu) as FrameLayout).visibility == View.INVISIBLE))
        }
        (findChildView(
            R.id.mPlayerView
        ) as PlayerView).setOnTouchListener(playerControls)
        (findChildView(
            R.id.mErrorView
        ))!!.setOnTouchListener(playerControls)
        (findChildView(
            R.id.mMenuInfoBtn
        ) as ImageView).setOnClickListener {
            setMenuInfoVisible(true)
            fadeOut()
        }


        (findChildView(
            R.id.mPlayPauseBtn
        ) as ImageView).setOnClickListener { togglePlayPause() }

        (findChildView(
            R.id.mSubtitlesBtn
        ) as? ImageView)?.setOnClickListener {
            // Each menu action here is followed by fadeOut, so the menu hides about 5 seconds
            // after the last interaction.
            toggleSubtitles()
            fadeOut()
        }

        (findChildView(
            R.id.mMenuInfoCloseBtn
        ) as? ImageView)?.also {
            it.setOnClickListener {
                setMenuInfoVisible(false)
                fadeOut()
            }
        }


        (findChildView(
            R.id.mMenuExitBtn
        ) as? ImageView)?.setOnClickListener {
            if (controlsLocked) {
                unlockControls()
            } else {
                leaveLandscapeMode()
            }
        }

        (findChildView(
            R.id.mMenuLiveBtn
        ) as? TextView)?.setOnClickListener {
            playLive()
        }

        (findChildView(
            R.id.mMenuCastBtn
        ) as? ImageView)?.setOnClickListener {
            // Marks the selected program with srcType 2, loads it on the cast device together with
            // the selected channel, starts it through the host, then fades the menu out.
            videoPlayerViewModel.selectedProgram.value?.also { details ->
                details.srcType = 2
                CastManager.loadProgram(details, homeViewModel.selectedChannel.value!!)
                callback?.playProgram(details)
                fadeOut()
            }
        }
    }

    /**
     * The mode is also saved, and onViewCreated restores it from AppPreferences.getResizeMode().
     */
    fun setResizeMode(mode: Int) {
        (findChildView(R.id.mPlayerView) as PlayerView).resizeMode = mode
        // Forwards the mode to PlayerControls when it exists; before onViewCreated creates it,
        // only the view and the preference are updated.
        playerControls?.updateResizeMode(mode)

        AppPreferences.setResizeMode(mode)
    }




    /**
     * Called for each non-null selected program. It fills the local menu, opens its info panel and
     * fades the menu in after 500 ms, then brings the cast view model in line with the new
     * program.
     */
    private fun showProgram(details: ProgramDetails) {
        bindMenuDetails(details)
        setMenuInfoVisible(true)
        animateMenuIn(500L, 500L)

        // While casting, local playback is paused through MainActivity. If the cast view model has
        // no program yet, the current one is loaded and setProgramIfLive is skipped.
        if (CastManager.isConnected()) {
            (activity as MainActivity).pausePlayback()
            if (castViewModel.programDetails.value == null) {
                castViewModel.loadCurrentProgram()
                return
            }
        }

        // The channel whose id matches the program's channelId, or null when the channel list is
        // missing or has no match.
        val channel = homeViewModel.channels.value?.firstOrNull { channel -> channel.id == details.channelId }
        castViewModel.setProgramIfLive(details, channel)
    }




    /**
     * Replaces any running menu animation with a fade to alpha 0 that starts after 5000 ms. When
     * the fade ends, hideMenuNow makes the menu invisible. Any cancel before then, as in
     * cancelMenuAnimation or animateMenuIn, keeps the menu on screen.
     */
    private fun fadeOut() {
        (findChildView(R.id.mPlayerMenu) as FrameLayout?)?.animate()?.cancel()
        (findChildView(R.id.mPlayerMenu) as FrameLayout?)?.animate()?.alpha(0f)
            ?.withEndAction {
                hideMenuNow()
            }
            ?.setStartDelay(5000)
    }

    /**
     * Only sets the flag. PlayerControls reads it only in onViewCreated through
     * setControlsEnabled, and refreshPlayer applies the locked layout the next time it runs.
     */
    fun lockControls() {
        controlsLocked = true
    }

    /**
     * Rebinds the player and clears any error shown by onError.
     */
    fun refreshPlayback() {
        refreshPlayer()
        (
            findChildView(
                R.id.mErrorView
            ))?.setGone()
    }

    // Cached lookup of views in the fragment's layout
    fun findChildView(id: Int): View? {
        // A found view is stored under its id. On a miss, the return inside getOrPut exits
        // findChildView with null, so misses are not cached and are looked up again on the next
        // call.
        return viewCache.getOrPut(id) {
            view?.findViewById(id) ?: return null
        }
    }

    /**
     * Must follow any removal or re-inflation of views, otherwise lookups return the detached
     * views.
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Hides the menu's route button when no cast devices are available, and shows it for every
     * other state.
     */
    override fun onCastStateChanged(newState: Int) {
        Log.d("castLog", "in onCastStateChanged newState = $newState")
        if (newState == CastState.NO_DEVICES_AVAILABLE) {
            (findChildView(R.id.mMenuMediaRouteButton) as? MediaRouteButton)?.setGone()
        } else {
            (findChildView(R.id.mMenuMediaRouteButton) as? MediaRouteButton)?.setVisible()
        }
    }

    /**
     * Updates only the cast menu's play/pause icon; it returns early when that button is not in
     * the layout.
     */
    override fun onPlayingChanged(isPlaying: Boolean) {
        val castPlayPause = findChildView(
            R.id.mCastPlayPauseBtn
        ) as? ImageView ?: return

        if (!isPlaying) {
            castPlayPause.setImageResource(R.drawable.ic_play)
        } else {
            castPlayPause.setImageResource(R.drawable.ic_pause)
        }
    }

    override fun onPositionChanged(stoppedAtMillis: Long, details: ProgramDetails?) {
    }

    /**
     * Updates the local play/pause icon; unlike refreshPlayer, it does not check the player's
     * state.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val play = findChildView(R.id.mPlayPauseBtn) as ImageView
        if (isPlaying) {
            play.setImageResource(R.drawable.ic_pause)
        } else {
            play.setImageResource(R.drawable.ic_play)
        }
    }

    /**
     * Leaves cast mode: hides the cast menu, shows the local menu with its fade-in and auto
     * fade-out, and calls enableLive on the cast view model.
     */
    override fun onCastSessionEnded() {
        (findChildView(
            R.id.mCastPlayerMenu
        ) as? FrameLayout)?.setGone()
        setMenuVisible(isVisible = true)
        castViewModel.enableLive()
    }

    /**
     * Durations and positions are in milliseconds, converted to Int for the SeekBar. Values up to
     * Int.MAX_VALUE, about 24.8 days, keep their meaning; larger ones wrap. Example: position
     * 65,000 of 3,600,000 shows "01:05" and "1:00:00".
     */
    override fun onCastProgressChanged(position: Long, duration: Long) {
        (findChildView(R.id.mCastSeekBar) as? SeekBar)?.max = duration.toInt()
        (findChildView(R.id.mCastSeekBar) as? SeekBar)?.progress = position.toInt()
        (findChildView(
            R.id.mCastElapsedTime
        ) as? TextView)?.text = formatTime(position)
        (findChildView(
            R.id.mCastDuration
        ) as? TextView)?.text = formatTime(duration)
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed and are
     * registered again for a new view. Null values are ignored.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        videoPlayerViewModel.selectedProgram.observe(viewLifecycleOwner) { details ->
            details?.let {
                showProgram(details)
            }
        }

        castViewModel.programDetails.observe(viewLifecycleOwner) { details ->
            details?.let {
                bindCastDetails(details)
            }
        }
    }

    /**
     * Only a context that implements PlayerCallback is kept. Any other host leaves callback null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlayerCallback) {
            callback = context
        }
    }

    /**
     * Rebuilds the overlay for the new orientation. It sets the fullscreen state, hides the menu,
     * removes both menu layouts and inflates them again into the root, then rebinds details and
     * rewires listeners. The steps must keep this order: the cached lookups used for removal need
     * the old cache, and everything after the inflate needs it cleared.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // Hiding first cancels the old menu's animation, so its end action does not run against a
        // removed view.
        hideMenuNow()
        (view as FrameLayout).removeView(
            (findChildView(R.id.mPlayerMenu) as FrameLayout)
        )
        (view as FrameLayout).removeView((
            findChildView(
                R.id.mCastPlayerMenu
            ) as FrameLayout))
        // Both menus are appended to the root FrameLayout in this order, so the cast menu is drawn
        // above the local menu.
        layoutInflater.inflate(R.layout.player_menu, view as FrameLayout)
        layoutInflater.inflate(R.layout.cast_player_menu, view as FrameLayout)
        // The cache still holds the removed menu views at this point; without clearing it, the
        // binds and listeners below would go to views that are no longer on screen.
        clearViewCache()
        refreshPlayer()
        videoPlayerViewModel.selectedProgram.value?.let { details ->
            bindMenuDetails(details)
        }
        castViewModel.programDetails.value?.let { details ->
            bindCastDetails(details)
        }

        // The newly inflated views have no listeners until these two calls run.
        setupPlayerControls()
        setupButtons()

        // While casting, the cast menu replaces the local one, as in onViewCreated and
        // onCastSessionStarted.
        if (CastManager.isConnected()) {
            (findChildView(
                R.id.mCastingToText
            ) as? TextView)?.text =
                "You are now casting to " + CastManager.deviceName
            setMenuVisible(false)
            (findChildView(
                R.id.mCastPlayerMenu
            ) as? FrameLayout)?.setVisible()
        }
    }

    /**
     * All three view models come from the activity's ViewModelProvider with NewInstanceFactory, so
     * they are shared with any other component of the same activity that asks for them. Without an
     * activity it throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoPlayerViewModel = activity?.run {
            ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(SelectedProgramViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        homeViewModel = activity?.run {
            ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(HomeViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        castViewModel = activity?.run {
            ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(ProgramDetailsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    /**
     * The menus come from separate layouts that onConfigurationChanged can swap out.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.video_player_fragment, container, false)
    }

    companion object {
        private val TAG = VideoPlayerFragment::class.simpleName

        /**
         * Reuses the fragment already registered under "FRAGMENT_TAG_PLAYER", otherwise creates
         * one. Only a newly created fragment adds a back stack entry. commit is asynchronous, so
         * the returned fragment may not have a view yet.
         */
        fun FragmentManager.attachFragment(): VideoPlayerFragment {
            val transaction = beginTransaction()
            var videoPlayerFragment = findFragmentByTag("FRAGMENT_TAG_PLAYER")
            if (videoPlayerFragment == null) {
                // Create new fragment to add
                videoPlayerFragment = VideoPlayerFragment()
                transaction.addToBackStack("FRAGMENT_TAG_PLAYER")
            }

            // Replaces whatever is in mVideoPlayerContainer, and uses the same tag so a later call
            // finds this instance.
            transaction.replace(R.id.mVideoPlayerContainer, videoPlayerFragment, "FRAGMENT_TAG_PLAYER")
            transaction.commit()
            return videoPlayerFragment as VideoPlayerFragment
        }

        /**
         * Removes the tagged player fragment when there is one, and does nothing otherwise. This
         * transaction adds no back stack entry.
         */
        fun FragmentManager.removeFragment() {
            val videoPlayerFragment = findFragmentByTag("FRAGMENT_TAG_PLAYER")
            if (videoPlayerFragment != null) {
                val transaction = beginTransaction()
                transaction.remove(videoPlayerFragment)
                transaction.commit()
            }
        }
    }

    /**
     * Releases everything bound to the view. It unbinds the player from both views, drops
     * PlayerControls, stops SDK and cast callbacks, and clears the keep-screen-on flag set in
     * onViewCreated. The cache is cleared last, after the lookups here have used it.
     */
    override fun onDestroyView() {
        playerControls = null
        (findChildView(
            R.id.mPlayerView
        ) as PlayerView).player = null
        (findChildView(
            R.id.mPlayerControlView
        ) as? PlayerControlView)?.player = null
        // Registered again in onViewCreated, so SDK events only reach this fragment while it has a
        // view.
        StreamingSdk.setListener(null)
        CastManager.detach()
        super.onDestroyView()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        clearViewCache()
    }

    /**
     * Clears the callback stored in onAttach.
     */
    override fun onDetach() {
        super.onDetach()
        callback = null
    }

    /**
     * Local playback is always paused when the fragment pauses, and the menu is hidden at once,
     * with no fade.
     */
    override fun onPause() {
        super.onPause()
        callback?.pausePlayback()

        hideMenuNow()
    }

    /**
     * Playback resumes only when the controls are unlocked and no cast session is connected.
     * Fullscreen is applied again whenever the activity is in landscape.
     */
    override fun onResume() {
        super.onResume()
        if (!controlsLocked && !CastManager.isConnected()) {
            callback?.resumePlayback()
        }
        if (activity?.resources!!.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true)
        }
    }

    /**
     * Sets up the view in order: keep the screen on, register for SDK events, bind the player if
     * the host has one, create PlayerControls, restore the saved resize mode, attach to
     * CastManager, wire the buttons, and switch to the cast menu if a session is already
     * connected.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        StreamingSdk.setListener(this)
        if (callback?.player != null) {
            refreshPlayer()
        }
        // PlayerControls must exist before setResizeMode runs, because that method forwards the
        // mode to it.
        playerControls = PlayerControls(view, controlsListener)
        playerControls!!.setControlsEnabled(!controlsLocked)

        setResizeMode(AppPreferences.getResizeMode())

        CastManager.attach(this)


        setupPlayerControls()
        setupButtons()

        if (CastManager.isConnected()) {
            (findChildView(
                R.id.mCastingToText
            ) as? TextView)?.text =
                "You are now casting to ${CastManager.deviceName}"
            setMenuVisible(isVisible = false)
            (findChildView(
                R.id.mCastPlayerMenu
            ) as? FrameLayout)?.setVisible()
        }
    }

    /**
     * Acts only once the player is ready and set to play: it hides the error view and refreshes
     * the text tracks.
     */
    override fun onPlaybackStateChanged(playWhenReady: Boolean, state: Int) {
        if (state == Player.STATE_READY && playWhenReady) {
            findChildView(
                R.id.mErrorView
            )!!.setGone()

            StreamingSdk.getTextTracks()?.let {
                // An empty or null list keeps the previous tracks, and the audio track stays
                // unchanged. Otherwise the saved caption language is selected.
                if (it.isNotEmpty()) {
                    textTracks.clear()
                    textTracks.addAll(it)
                    StreamingSdk.selectDefaultSubtitle()
                }
            }
        }
    }

    override fun onPlaybackStopped() {
        // The positive button unlocks controls and, on MainActivity, calls onDismissed. The
        // negative button unmutes audio.
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
        builder.setMessage(getString(R.string.restart_dvr_on_error))
        // Both dialog buttons dismiss the dialog after acting.
        builder.setPositiveButton(getString(R.string.return_to_live_prompt_title)) { dialog: DialogInterface, _: Int ->
            unlockControls()
            if (activity is MainActivity) {
                (activity as MainActivity).onDismissed()
            }
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(R.string.retry)) { dialog: DialogInterface, _: Int ->
            StreamingSdk.unmuteAudio()
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Shows the error overlay with the SDK's message. It stays until refreshPlayback or a ready
     * playback state hides it.
     */
    override fun onError(msg: String?) {
        (
            findChildView(
                R.id.mErrorMessage
            ) as TextView).text = msg
        findChildView(
            R.id.mErrorView
        )!!.setVisible()
    }

    /**
     * Cues from the SDK go straight to the PlayerView's subtitle view.
     */
    override fun onCuesChanged(cues: List<Cue>?) {
        (findChildView(R.id.mPlayerView) as? PlayerView)?.subtitleView?.setCues(cues)
    }

    /**
     * Enters cast mode: pauses local playback, hides the local menu, shows the cast menu and shows
     * the device name.
     */
    override fun onCastSessionStarted() {
        pausePlayback()
        setMenuVisible(isVisible = false)
        (findChildView(
            R.id.mCastPlayerMenu
        ) as? FrameLayout)?.setVisible()
        (findChildView(
            R.id.mCastingToText
        ) as? TextView)?.text =
            "You are now casting to ${CastManager.deviceName}"
    }
}
