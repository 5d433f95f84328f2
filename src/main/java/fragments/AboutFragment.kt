/*
 * Inflates the about layout and fills its name and version views once the view exists.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.BaseApplication

/**
 * Settings → About: the app's name and version.
 */
class AboutFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.about_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.aboutAppName).setText(R.string.app_name)
        // The version name is read from the application config at runtime and formatted through
        // the about_version string.
        view.findViewById<TextView>(R.id.aboutVersion).text =
            getString(R.string.about_version, BaseApplication.getInstance().getConfig().versionName)
    }
}
