/*
 * Hosts the main screen: a bottom navigation bar swaps tagged fragments into one container, and
 * the activity also carries playback requests from those fragments to StreamingSdk. Navigation
 * goes through onNavigationItemSelected to showFragment, which reuses a fragment already
 * registered under a tag or builds one with createFragment. Starting playback locks landscape
 * through setLandscapeMode. Closing playback calls setLandscapeMode(false), which forces an
 * orientation and arms orientationState so the OrientationEventListener can drop the lock after
 * the user physically turns the device. orientationListener is used by onCreate, setLandscapeMode
 * and onDestroy, so setupOrientationListener must run before the other two.
 */
package com.obsatec.mobile.tv.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MenuItem
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import base.BaseActivity
import app.cast.CastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.DvrProgram
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.player.StreamingSdk
import fragments.AboutFragment
import app.dvr2.DvrEpisodesFragment
import app.dvr2.GuideFragment
import app.dvr2.HomeFragment
import app.dvr2.SelectLanguageFragment
import app.dvr2.SettingsFragment
import app.dvr2.VideoPlayerFragment
import com.google.android.exoplayer2.Player
import app.dvr2.EpisodeFragment
import resources.NetworkLiveData
import app.resources.ResourceIds
import app.lantevan.Logger
import app.lantevan.setGone
import app.lantevan.setVisible

/**
 * Implements GuideFragment.PlaybackListener and VideoPlayerFragment.PlayerCallback, so fragments
 * start, pause, resume and close playback through the overrides below.
 */
class MainActivity : BaseActivity(), GuideFragment.PlaybackListener, VideoPlayerFragment.PlayerCallback {
    /**
     * Kept in a field so that one instance is registered in onCreate; it only forwards to
     * onNavigationItemSelected.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { onNavigationItemSelected(it) }
    private lateinit var orientationListener: OrientationEventListener

    // 0 / 2: orientation was forced away from portrait / landscape;
    // 1 / 3: the device has since been turned to match the forced orientation
    private var orientationState: Int? = null

    /**
     * Maps a tag to a new fragment instance, and any other tag, FRAGMENT_TAG_EPISODE included,
     * yields a blank Fragment. Called only by showFragment, and only when no fragment is
     * registered under that tag.
     */
    private fun createFragment(tag: String): Fragment {
        Log.d("SDK", "in createFragment tag = $tag")
        return when (tag) {
            FRAGMENT_TAG_HOME -> HomeFragment()
            FRAGMENT_TAG_GUIDE -> GuideFragment()
            FRAGMENT_TAG_DVR -> DvrEpisodesFragment()
            FRAGMENT_TAG_SETTINGS -> SettingsFragment()
            FRAGMENT_TAG_SELECT_LANGUAGE -> SelectLanguageFragment()
            FRAGMENT_TAG_ABOUT -> AboutFragment()
            else -> Fragment()
        }
    }

    private fun findFragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    /**
     * Hides the bottom bar in landscape and shows it otherwise; onResume and
     * onConfigurationChanged call it so the bar follows the current configuration.
     */
    private fun updateNavigationVisibility(isLandscape: Boolean) {
        if (isLandscape) findViewById<View>(ResourceIds.mNavigationView).setGone() else findViewById<View>(ResourceIds.mNavigationView).setVisible()
    }

    private fun setupOrientationListener(enabled: Boolean) {
        // Each armed state waits for two physical moves before dropping the lock, and readings
        // outside both ranges leave the state unchanged. Example from state 2 (portrait forced
        // while the device is held sideways): a reading of 10 degrees moves to 3. A later reading
        // of 270 degrees then sets the request to UNSPECIFIED, clears the state and disables the
        // listener, so the system rotates freely again.
        orientationListener = object : OrientationEventListener(this@MainActivity, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                // With auto-rotate off the state never advances, so a forced orientation stays
                // until setLandscapeMode changes it.
                if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 0) return
                // State 0 means landscape is locked; first wait until the device is really held
                // sideways (60 to 120 or 240 to 300 degrees) before watching for the turn back
                // upright.
                if (orientationState == 0 && (orientation in 60..120 || orientation in 240..300)) {
                    orientationState = 1
                } else if (orientationState == 1 && (orientation <= 40 || orientation >= 320)) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    orientationState = null
                    orientationListener.disable()
                } else if (orientationState == 2 && (orientation in 300..359 || orientation in 0..45)) {
                    orientationState = 3
                } else if (orientationState == 3 && (orientation in 240..300 || orientation in 60..130)) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    orientationState = null
                    orientationListener.disable()
                }
            }
        }
        // Enabled at start with orientationState null, no branch matches, so nothing happens until
        // setLandscapeMode sets a state.
        if (enabled) orientationListener.enable()
    }

    private fun isHomeSelected(): Boolean = findViewById<BottomNavigationView>(ResourceIds.mNavigationView).selectedItemId == R.id.navigation_home

    /**
     * Home is shown directly and returns early. Returning true lets BottomNavigationView mark the
     * item as selected, while false for unknown ids leaves the selection as it was.
     */
    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        val tag = when (item.itemId) {
            R.id.navigation_recordings -> FRAGMENT_TAG_DVR
            R.id.navigation_home -> {
                showHomeFragment()
                return true
            }
            R.id.navigation_settings -> FRAGMENT_TAG_SETTINGS
            R.id.navigation_guide -> FRAGMENT_TAG_GUIDE
            else -> return false
        }
        showFragment(tag)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        supportActionBar?.hide()
        // FLAG_SECURE keeps the window content out of screenshots, screen recordings and
        // non-secure displays.
        this@MainActivity.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );
        findViewById<TextView>(ResourceIds.exitButton).setOnClickListener(::onCloseClick)
        findViewById<TextView>(ResourceIds.wifiSettingsButton).setOnClickListener(::onWifiClick)
        // StreamingSdk receives this activity's lifecycle events until onDestroy removes it.
        lifecycle.addObserver(StreamingSdk)
        // The LiveData is bound to this activity's lifecycle, so onConnectionChanged is only
        // delivered while the activity is at least started.
        NetworkLiveData(this).observe(this, ::onConnectionChanged)
        findViewById<BottomNavigationView>(ResourceIds.mNavigationView)
            .setOnNavigationItemSelectedListener(navigationListener)
        // Must run before any setLandscapeMode call, which uses orientationListener unguarded.
        setupOrientationListener(true)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to the app with Home selected replaces the container
        // with the Home fragment again.
        if (isHomeSelected()) showHomeFragment()
    }

    override fun onResume() {
        super.onResume()
        updateNavigationVisibility(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun onWifiClick(view: View) {
        openWifiSettings()
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun openWifiSettings() {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 1);
    }

    /**
     * Shows the no-connection overlay whenever the network observer reports false, and removes it
     * from the layout when the observer reports true.
     */
    private fun onConnectionChanged(isConnected: Boolean) {
        val layout = findViewById<View>(ResourceIds.noConnectionView)
        layout.visibility = if (isConnected) View.GONE else View.VISIBLE
    }

    /**
     * Reuses the fragment registered under tag, otherwise creates one. Only a newly created
     * fragment adds a back-stack entry. executePendingTransactions applies the replace before
     * returning, so the caller gets a fragment that is already attached.
     */
    private fun showFragment(tag: String): Fragment {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: createFragment(tag).also {
            transaction.addToBackStack(tag)
        }
        transaction.replace(R.id.mContainer, fragment, tag)
        transaction.commit()
        supportFragmentManager.executePendingTransactions()
        return fragment
    }

    /**
     * Setting selectedItemId fires navigationListener, so this call also swaps the fragment.
     */
    fun selectNavigationItem(id: Int) {
        val navigation = findViewById<BottomNavigationView>(ResourceIds.mNavigationView)
        navigation.selectedItemId = id
    }

    fun showAboutFragment() {
        showFragment(FRAGMENT_TAG_ABOUT)
    }

    /**
     * Unlike showFragment, this always pushes a back-stack entry. It also replaces the fragment's
     * arguments with requestCode under the key "requestCode", even when an existing instance is
     * reused.
     */
    fun showLanguageFragment(requestCode: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SELECT_LANGUAGE) ?: SelectLanguageFragment()
        val bundle = Bundle()
        bundle.putInt("requestCode", requestCode)
        fragment.arguments = bundle
        transaction.addToBackStack(FRAGMENT_TAG_SELECT_LANGUAGE)
        transaction.replace(R.id.mContainer, fragment, FRAGMENT_TAG_SELECT_LANGUAGE)
        transaction.commit()
        supportFragmentManager.executePendingTransactions()
    }

    private fun showHomeFragment() {
        showFragment(FRAGMENT_TAG_HOME)
    }

    /**
     * OK and a back-key cancel both dismiss the dialog; touches outside it do not cancel. Every
     * close path ends in the dismiss listener, which calls onDialogClosed once.
     */
    override fun showErrorDialog(message: String) {
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AlertDialogTheme))
        builder.setTitle(getString(R.string.service_notification))
        builder.setMessage(message)
        builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
            onDialogOkClick(dialog, which)
        }
        val dialog = builder.create()
        dialog.setOnCancelListener { onDialogCancel(it) }
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { onDialogDismissed(it) }
        dialog.show()
    }

    /**
     * The message is not passed on, and LoginActivity opens on top without this activity being
     * finished.
     */
    override fun openLoginScreen(message: String) {
        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
    }

    private fun onDialogOkClick(dialogInterface: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        dialogInterface.dismiss()
    }

    private fun onDialogCancel(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
    }

    private fun onDialogDismissed(dialogInterface: DialogInterface) {
        onDialogClosed()
    }

    companion object FragmentVisibility {
        // Fragment Tags
        const val FRAGMENT_TAG_HOME: String = "FRAGMENT_TAG_HOME"
        const val FRAGMENT_TAG_GUIDE: String = "FRAGMENT_TAG_GUIDE"
        const val FRAGMENT_TAG_DVR: String = "FRAGMENT_TAG_DVR"
        const val FRAGMENT_TAG_SETTINGS: String = "FRAGMENT_TAG_SETTINGS"
        const val FRAGMENT_TAG_SELECT_LANGUAGE: String = "FRAGMENT_TAG_SELECT_LANGUAGE"
        const val FRAGMENT_TAG_ABOUT: String = "FRAGMENT_TAG_ABOUT"
        const val FRAGMENT_TAG_EPISODE: String = "FRAGMENT_TAG_EPISODE"

        /**
         * A null parent or an unregistered tag gives false. isVisible is true only when the
         * fragment is added, not hidden and has an attached view.
         */
        fun isFragmentVisible(parent: AppCompatActivity?, tag: String): Boolean {
            val fragment: Fragment? = parent?.supportFragmentManager?.findFragmentByTag(tag)
            return fragment != null && fragment.isVisible
        }
    }

    /**
     * Fetched from StreamingSdk on every access, so the value can be null when no player exists.
     */
    override val player: Player? get() {
        return StreamingSdk.getExoPlayer()
    }

    fun playChannel(channel: VmxChannel) {
        StreamingSdk.playChannel(channel)
    }

    /**
     * Releases the landscape lock first, then removes the player from the first visible host,
     * checked in the order DVR, episode, guide; at most one branch runs. StreamingSdk is reset
     * whether or not a host was found. Each cast assumes the tag is registered with its matching
     * fragment type.
     */
    override fun closePlayer() {
        setLandscapeMode(false)

        if (isFragmentVisible(this@MainActivity, FRAGMENT_TAG_DVR)) {
            findFragment(MainActivity.FRAGMENT_TAG_DVR)?.let { (it as DvrEpisodesFragment).removePlayerFragment() }
        } else if (isFragmentVisible(this@MainActivity, FRAGMENT_TAG_EPISODE)) {
            findFragment(MainActivity.FRAGMENT_TAG_EPISODE)?.let { (it as EpisodeFragment).removePlayerFragment() }
        } else if (isFragmentVisible(this@MainActivity, FRAGMENT_TAG_GUIDE)) {
            findFragment(MainActivity.FRAGMENT_TAG_GUIDE)?.let { (it as GuideFragment).removePlayerFragment() }
        }

        StreamingSdk.resetState()
    }

    /**
     * With a cast session connected, the local player is paused right after it starts; the screen
     * is locked to landscape in either case.
     */
    fun playDvrProgram(dvrProgram: DvrProgram, offset: Long?) {
        StreamingSdk.playDvrProgram(dvrProgram, offset)
        if (CastManager.isConnected()) {
            this.pausePlayback()
        }
        // Landscape mode keeps the screen in landscape and stops the orientation listener.
        this.setLandscapeMode(true);
    }

    /**
     * Same flow as playDvrProgram, with the program starting at offset 0.
     */
    override fun onDetailsSelected(program: ProgramDetails) {
        StreamingSdk.playProgram(program, 0);
        if (CastManager.isConnected()) {
            this.pausePlayback()
        }
        this.setLandscapeMode(true);
    }

    override fun pausePlayback() {
        StreamingSdk.pausePlayback()
    }

    /**
     * While casting, each volume-key press (ACTION_DOWN) sends the STREAM_MUSIC level to
     * CastManager. That level is read before super handles the key, so it is the level before this
     * press takes effect. The event is always passed on, so the local volume still changes.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode: Int = event.getKeyCode()

        // handle volume keys
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (CastManager.isConnected()) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val audio: AudioManager = this.getSystemService(AUDIO_SERVICE) as AudioManager
                    CastManager.setVolume(audio.getStreamVolume(AudioManager.STREAM_MUSIC))
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Resumes the SDK player, then refreshes the controls so they match the resumed state.
     */
    override fun resumePlayback() {
        StreamingSdk.resumePlayer();
        this.refreshControls()
    }

    /**
     * Example: closing the player while in portrait requests SENSOR_LANDSCAPE, sets state 0 and
     * enables the listener. If the configuration is neither portrait nor landscape, the requested
     * orientation stays as it was, but the state and the listener are still updated below.
     */
    override fun setLandscapeMode(enable: Boolean) {
        // In portrait, both modes lock landscape; only leaving landscape mode also arms state 0 so
        // the lock is released once the user turns the device. In landscape, leaving it forces
        // portrait and arms state 2.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (!enable) {
                orientationState = 0
            }
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (enable) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                orientationState = 2
            }
        }

        // Entering landscape mode clears any pending release, so the landscape lock holds.
        if (!enable) {
            orientationListener.enable();
        } else {
            orientationState = null;
            orientationListener.disable();
        }
    }

    /**
     * Starts at offset 0 without changing orientation or checking for a cast session, unlike
     * onDetailsSelected.
     */
    override fun playProgram(program: ProgramDetails) {
        StreamingSdk.playProgram(program, 0);
    }

    /**
     * Selecting Home fires the navigation listener, which shows the Home fragment.
     */
    override fun onDismissed() {
        this.selectNavigationItem(R.id.navigation_home)
    }

    /**
     * Only false has an effect, making the no-connection view visible; true leaves that view as it
     * is.
     */
    override fun setOverlayVisible(visible: Boolean) {
        if (!visible) {
            findViewById<View>(ResourceIds.noConnectionView).visibility = View.VISIBLE
        }
    }

    /**
     * Checks run in order and the first match wins. Home selected finishes the activity, and an
     * active stream closes the player. Episode goes back to DVR, and About or language selection
     * goes back to Settings. Anything else selects Home, whose listener then shows the Home
     * fragment. The back stack is never popped here.
     */
    override fun onBackPressed() {
        if (this.findViewById<BottomNavigationView>(ResourceIds.mNavigationView).selectedItemId == R.id.navigation_home) {
            this.finish()
        } else if (StreamingSdk.hasLastStream()) {
            this.closePlayer()
        } else if (isFragmentVisible(this@MainActivity, FRAGMENT_TAG_EPISODE)) {
            this.showFragment(FRAGMENT_TAG_DVR)
        } else if (isFragmentVisible(this@MainActivity, FRAGMENT_TAG_ABOUT) || isFragmentVisible(this@MainActivity, FRAGMENT_TAG_SELECT_LANGUAGE)) {
            this.showFragment(FRAGMENT_TAG_SETTINGS)
        } else {
            this.findViewById<BottomNavigationView>(ResourceIds.mNavigationView).selectedItemId = R.id.navigation_home
        }
    }

    /**
     * Keeps the bottom bar in step with each configuration change delivered to this activity.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateNavigationVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Stops sensor callbacks and detaches StreamingSdk before the base teardown runs.
     */
    override fun onDestroy() {
        orientationListener.disable()
        this.lifecycle.removeObserver(StreamingSdk)
        super.onDestroy()
    }

    /**
     * Adds only a debug log on top of the base handling.
     */
    override fun onAudioFocusChanged(focusChange: Int) {
        super.onAudioFocusChanged(focusChange)
        Logger.logDebug("in onAudioFocusChange focusChange = $focusChange")
    }
}
