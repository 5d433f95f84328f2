/*
 * Shows the settings menu and forwards each of its three buttons to MainActivity: captions and SAP
 * open the language screen with request code 1 or 2, and about opens the about screen. All
 * navigation goes through the host activity, so this fragment keeps no state of its own.
 */
package app.dvr2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.resources.ResourceIds
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R

class SettingsFragment : Fragment() {
    companion object {}


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_settings_fragment, container, false)
    }

    
    override fun onDestroyView() {
        super.onDestroyView()
    }

    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are attached in onViewCreated because the buttons exist only after the layout
        // has been inflated.
        requireView().findViewById<FrameLayout>(ResourceIds.captionsButton).setOnClickListener { onCaptionsClick(it) }
        requireView().findViewById<FrameLayout>(ResourceIds.sapButton).setOnClickListener { onSapClick(it) }
        requireView().findViewById<FrameLayout>(ResourceIds.aboutButton).setOnClickListener { onAboutClick(it) }
    }


    // request code 1 selects captions, 2 selects SAP
    private fun onCaptionsClick(v: View) = openLanguageSettings(1)


    private fun onSapClick(v: View) = openLanguageSettings(2)


    private fun onAboutClick(v: View) = openAbout()


    private fun openAbout() {
        (activity as MainActivity).showAboutFragment()
    }


    /**
     * The cast requires the host to be MainActivity; any other host throws ClassCastException.
     */
    private fun openLanguageSettings(requestCode: Int) {
        (activity as MainActivity).showLanguageFragment(requestCode)
    }
}
