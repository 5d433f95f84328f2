package base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dvr2.VideoPlayerFragment
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.player.StreamingSdk
import resources.NetworkLiveData

/**
 * Base of the app's activities: shows the errors posted to the SDK's error notifier (a login error
 * opens the login screen), follows the network state and holds the audio focus. The app's finish
 * broadcast closes it.
 */
open class BaseActivity : AppCompatActivity() {
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { onAudioFocusChanged(it) }

    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StreamingSdk.getEventBus().errorEvents.observe(this, ::onErrorEvent)
        NetworkLiveData(this).observe(this, ::setNetworkAvailable)
        (getSystemService(AUDIO_SERVICE) as AudioManager)
            .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        val filter = IntentFilter(ACTION_FINISH)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(finishReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(finishReceiver, filter)
    }

    override fun onDestroy() {
        unregisterReceiver(finishReceiver)
        (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocus(audioFocusListener)
        super.onDestroy()
    }

    private fun onErrorEvent(event: ErrorEvent?) {
        if (event == null) return
        if (event.code == LOGIN_ERROR) openLoginScreen(event.message) else showErrorDialog(event.message)
    }

    open fun showErrorDialog(message: String) {}

    open fun openLoginScreen(message: String) {}

    /** The overlay over the content: hidden while there is no network. */
    open fun setOverlayVisible(visible: Boolean) {}

    open fun setNetworkAvailable(connected: Boolean) {
        setOverlayVisible(connected)
    }

    open fun onAudioFocusChanged(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) StreamingSdk.pausePlayback()
    }

    /** Clears the shown error, so it is not shown again. */
    fun onDialogClosed() {
        StreamingSdk.getEventBus().clear()
    }

    /** Rebinds the player views of the visible screens to the player. */
    fun refreshControls() {
        supportFragmentManager.fragments.forEach {
            (it.childFragmentManager.findFragmentByTag("FRAGMENT_TAG_PLAYER") as? VideoPlayerFragment)?.refreshPlayback()
        }
    }

    companion object {
        const val ACTION_FINISH = "com.obsatec.ACTION_FINISH"
        /** The error code of a session whose login the backend refuses. */
        const val LOGIN_ERROR = 1
    }
}
