/*
 * Drives the Settings tab of a logged-in MainActivity. Its three rows open the captions, SAP and
 * about screens, and both the back button and onBackPressed return to the rows. The captions and
 * SAP screens start with their switch off. Turning it on lists the server's languages with a check
 * on the saved one. A pick is saved in AppPreferences and changes which text or audio track
 * ExoPlayer selects.
 */
package app.dvr2

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.data.AppPreferences
import app.resources.ResourceIds
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.player.StreamingSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.AppTest
import java.util.Locale

class SettingsTest : AppTest() {
    private lateinit var main: MainActivity
    private val languages get() = main.findViewById<RecyclerView>(ResourceIds.mLanguageRecycler)
    private val switch get() = main.findViewById<SwitchCompat>(ResourceIds.languageSwitch)

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = main.findViewById<View>(id).performClick()
    /**
     * True only while all three rows are shown, which marks the settings list after going back.
     */
    private fun rowsShown() = listOf(ResourceIds.captionsButton, ResourceIds.sapButton, ResourceIds.aboutButton).all { main.findViewById<View>(it).isShown }

    /** The language rows as "name" or "name ✓" for the marked one. */
    private fun shownLanguages() = (0 until languages.childCount).map { languages.getChildAt(it) }.map {
        // Adds " ✓" to the name whose check icon is VISIBLE.
        it.findViewById<TextView>(R.id.mLanguageName).text.toString() + if (it.findViewById<View>(R.id.mLanguageCheck).visibility == View.VISIBLE) " ✓" else ""
    }

    private fun pick(name: String) {
        (0 until languages.childCount).map { languages.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.mLanguageName).text == name }.performClick()
        idle(100)
    }

    /**
     * The language of the one selected track group of that type; null when none or several are
     * selected.
     */
    private fun selectedTrack(type: Int) = StreamingSdk.getExoPlayer()!!.currentTracks.groups
        .singleOrNull { it.type == type && it.isSelected }?.getTrackFormat(0)?.language

    /** Starts the app playing, opens Settings and one of its language screens with the switch on. */
    private fun openLanguageScreen(row: Int) {
        main = startLoggedIn()
        // The player must be READY so track selections can be checked afterwards.
        waitFor("the player to be READY") { StreamingSdk.getExoPlayer()?.playbackState == Player.STATE_READY }
        tap(R.id.navigation_settings)
        tap(row)
        // The switch starts off; tapping its row turns it on and loads the server's languages.
        assertFalse(switch.isChecked)
        tap(ResourceIds.languageSwitchRow)
        waitFor("the server's languages") { languages.childCount > 0 }
    }

    @Test
    fun settingsRowsOpenTheirScreensAndBackReturns() {
        main = startLoggedIn()
        tap(R.id.navigation_settings)
        assertTrue(rowsShown())
        tap(ResourceIds.captionsButton)
        assertEquals("Closed captions", text(ResourceIds.settingTitle))
        tap(ResourceIds.backButton)
        assertTrue(rowsShown())
        tap(ResourceIds.sapButton)
        assertEquals("Audio language (SAP)", text(ResourceIds.settingTitle))
        main.onBackPressed()
        assertTrue(rowsShown())
        tap(ResourceIds.aboutButton)
        assertEquals("TV Player", text(R.id.aboutAppName))
        assertEquals("Version " + main.packageManager.getPackageInfo(main.packageName, 0).versionName, text(R.id.aboutVersion))
        main.onBackPressed()
        assertTrue(rowsShown())
    }

    @Test
    fun captionsScreenSavesTheSwitchAndAppliesThePickedCcLanguage() {
        AppPreferences.setCcPreferredLang("fr")
        AppPreferences.setSapPreferredLang("es")
        openLanguageScreen(ResourceIds.captionsButton)
        assertTrue(AppPreferences.isCcOn())
        // The saved CC language, French, is checked; the saved SAP language plays no part here.
        assertEquals(listOf("English", "Spanish", "French ✓"), shownLanguages())
        pick("Spanish")
        assertEquals("es", AppPreferences.getCcPreferredLang())
        assertEquals(listOf("English", "Spanish ✓", "French"), shownLanguages())
        waitFor("the Spanish captions") { selectedTrack(C.TRACK_TYPE_TEXT) == "es" }
        // Switching off saves captions off and hides the list.
        tap(ResourceIds.languageSwitch)
        assertFalse(AppPreferences.isCcOn())
        assertEquals(View.GONE, languages.visibility)
    }

    @Test
    fun sapScreenAppliesThePickedAudioLanguageAndOffSavesTheDeviceLanguage() {
        AppPreferences.setCcPreferredLang("de")
        openLanguageScreen(ResourceIds.sapButton)
        assertTrue(AppPreferences.isSapOn())
        // The SAP list has English, Spanish and German with English checked; the saved CC
        // language, German, marks nothing.
        assertEquals(listOf("English ✓", "Spanish", "German"), shownLanguages())
        pick("Spanish")
        assertEquals("es", AppPreferences.getSapPreferredLang())
        waitFor("the Spanish audio") { selectedTrack(C.TRACK_TYPE_AUDIO) == "es" }
        val locale = Locale.getDefault()
        try {
            // The device locale is German only while the switch goes off, and finally restores it
            // for later tests. The saved SAP language becomes "de".
            Locale.setDefault(Locale.GERMAN)
            tap(ResourceIds.languageSwitch)
        } finally {
            Locale.setDefault(locale)
        }
        assertFalse(AppPreferences.isSapOn())
        assertEquals("de", AppPreferences.getSapPreferredLang())
        assertEquals(View.GONE, languages.visibility)
        // No German audio: the device language falls back to the first track.
        waitFor("the first audio track") { selectedTrack(C.TRACK_TYPE_AUDIO) == "en" }
    }
}
