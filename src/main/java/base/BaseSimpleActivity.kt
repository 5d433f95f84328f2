package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import resources.NetworkLiveData

/**
 * Base of the login-side screens, which only follow the network state.
 */
abstract class BaseSimpleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkLiveData(this).observe(this, ::setOverlayVisible)
    }

    /** The overlay over the content: hidden while there is no network. */
    abstract fun setOverlayVisible(visible: Boolean)
}
