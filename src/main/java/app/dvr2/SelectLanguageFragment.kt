/*
 * Shows a screen for picking the caption (request code 1) or SAP audio (request code 2) language
 * and stores each choice through StreamingSdk. onCreate fetches the LanguagesViewModel scoped to
 * the activity, and onCreateView reads the request code from the arguments. onViewCreated then
 * sets the title and builds the adapter, and onActivityCreated subscribes to the language list,
 * which is filtered by mode before it reaches the adapter. onResume copies the SDK's on/off state
 * into the switch, and the switch in turn shows or hides the list.
 */
package app.dvr2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dvr.LanguagesViewModel
import app.guide.LanguageAdapter
import app.lantevan.setGone
import app.lantevan.setVisible
import app.resources.ResourceIds
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.Language
import com.obsatec.streaming.player.StreamingSdk
import java.util.Locale

class SelectLanguageFragment : Fragment(), LanguageAdapter.LanguageSelectionListener {
    companion object {
        private val logTag = SelectLanguageFragment::class.java.simpleName
    }


    /**
     * Scoped to the hosting activity, so every fragment of that activity that asks the same
     * provider gets this one instance and its already loaded languages.
     */
    private lateinit var viewModel: LanguagesViewModel
    private var requestCode: Int = 0    // 1==CC, 2==SAP
    /**
     * Built in setupLanguageList during onViewCreated; showFilteredLanguages relies on it, which
     * works because the observer is only registered afterwards, in onActivityCreated.
     */
    private lateinit var languageAdapter: LanguageAdapter


    /**
     * A null emission is ignored, so the adapter keeps whatever list it already shows.
     */
    private fun onLanguagesLoaded(languages: ArrayList<Language>?) {
        if (languages != null)
            showFilteredLanguages(languages)
    }


    private fun goBack() = (activity as MainActivity).onBackPressed()


    /**
     * Clicking the switch here makes a tap anywhere on the row follow the same path as a direct
     * tap: it toggles the switch and runs onSwitchClick.
     */
    private fun onToggleRowClick(v: View) = requireView().findViewById<SwitchCompat>(ResourceIds.languageSwitch).performClick()


    private fun onBackButtonClick(v: View) = goBack()


    /**
     * Saves first so the SDK matches the switch, then hides or shows the list to match the same
     * checked state.
     */
    private fun onSwitchClick(v: View) {
        saveSwitchState()
        setLanguageListVisible(requireView().findViewById<SwitchCompat>(ResourceIds.languageSwitch).isChecked)
    }


    /**
     * The adapter starts empty, together with the language currently saved in the SDK for this
     * mode; its rows arrive later from showFilteredLanguages.
     */
    private fun setupLanguageList() {
        when (requestCode) {
            1 -> {
                requireView().findViewById<TextView>(ResourceIds.settingTitle).text = getString(R.string.settingCaption)
                languageAdapter = LanguageAdapter(ArrayList(), StreamingSdk.getSavedSubtitleLanguage(), requireContext(), this)
            }

            2 -> {
                requireView().findViewById<TextView>(ResourceIds.settingTitle).text = getString(R.string.settingSAP)
                languageAdapter = LanguageAdapter(ArrayList(), StreamingSdk.getSavedAudioLanguage(), requireContext(), this)
            }

            else -> {
                Log.e(logTag, "Unknown request code. Returning.")
                goBack()
            }
        }

        requireView().findViewById<RecyclerView>(ResourceIds.mLanguageRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = languageAdapter
        }
    }


    private fun setLanguageListVisible(visible: Boolean) {
        val languageList = requireView().findViewById<RecyclerView>(ResourceIds.mLanguageRecycler)

        if (visible)
            languageList.setVisible()
        else
            languageList.setGone()
    }


    /**
     * Keeps only languages whose flag is exactly true, so a null flag excludes a language; for
     * example, cc = null and sap = true lists it only in SAP mode. Any other request code passes
     * an empty list.
     */
    private fun showFilteredLanguages(languages: ArrayList<Language>) {
        val allowedLanguages = ArrayList<Language>()

        when (requestCode) {
            1 -> {
                languages.filterTo(allowedLanguages) { it.cc == true }
            }

            2 -> {
                languages.filterTo(allowedLanguages) { it.sap == true }
            }
        }

        languageAdapter.updateLanguages(allowedLanguages)
    }


    private fun saveSwitchState() {
        // When a switch's click listener runs, the switch has already toggled, so this reads the
        // new state.
        val switchState = requireView().findViewById<SwitchCompat>(ResourceIds.languageSwitch).isChecked

        when (requestCode) {
            1 -> StreamingSdk.setSubtitlesEnabled(switchState)
            2 -> {
                StreamingSdk.setSapEnabled(switchState)
                // switching SAP off falls back to the device language
                if (switchState == false)
                    StreamingSdk.saveAudioLanguage(Locale.getDefault().language)
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupLanguageList()

        requireView().findViewById<ConstraintLayout>(ResourceIds.languageSwitchRow).setOnClickListener { onToggleRowClick(it) }
        requireView().findViewById<ImageView>(ResourceIds.backButton).setOnClickListener { onBackButtonClick(it) }
        requireView().findViewById<SwitchCompat>(ResourceIds.languageSwitch).setOnClickListener { onSwitchClick(it) }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Tied to the view lifecycle so the observer is dropped in onDestroyView; if the
        // activity-scoped model already holds a list, LiveData delivers it right away.
        viewModel.getLanguages().observe(this.viewLifecycleOwner) { onLanguagesLoaded(it) }
    }


    override fun onLanguageSelected(language: Language) {
        // this gets called when the user selects a language
        val clearLanguage = language.short_name?.trim()

        when (requestCode) {
            1 -> StreamingSdk.saveSubtitleLanguage(clearLanguage)
            2 -> StreamingSdk.saveAudioLanguage(clearLanguage)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A local copy of the activity lets the null check smart-cast it; without an attached
        // activity the fragment cannot get its shared model, so it throws.
        val activity = activity
        if (activity != null)
            viewModel = ViewModelProvider(activity, ViewModelProvider.NewInstanceFactory()).get(LanguagesViewModel::class.java)
        else
            throw Exception("Invalid Activity")
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no arguments or no "requestCode" key the code stays 0, which setupLanguageList
        // treats as unknown.
        arguments?.let {
            requestCode = it.getInt("requestCode", 0)
        }

        return inflater.inflate(R.layout.settings_select_language_fragment, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onResume() {
        super.onResume()

        // Re-read on every resume, so the switch and the list's visibility follow SDK state that
        // may have changed while the screen was hidden.
        val languageSwitch = requireView().findViewById<SwitchCompat>(ResourceIds.languageSwitch)

        when (requestCode) {
            1 -> languageSwitch.isChecked = StreamingSdk.isSubtitlesEnabled()
            2 -> languageSwitch.isChecked = StreamingSdk.isSapEnabled()
        }

        setLanguageListVisible(languageSwitch.isChecked)
    }
}
