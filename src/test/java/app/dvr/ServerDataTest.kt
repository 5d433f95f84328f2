/*
 * Checks two view models against the backend server. The first is the language list, with its
 * short names and SAP flags in server order. The second is program details for channel 102 at a
 * moment one day back. Asking for details of channel 999 must instead put the app's unknown-error
 * string on the SDK's error bus.
 */
package app.dvr

import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.player.StreamingSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.AppTest

class ServerDataTest : AppTest() {
    @Test
    fun languagesAndProgramDetailsComeFromTheServer() {
        val languages = LanguagesViewModel().getLanguages()
        waitFor("the languages") { languages.value != null }
        assertEquals(listOf("en", "es", "fr", "de", "pt"), languages.value!!.map { it.short_name })
        assertEquals(listOf(true, true, false, true, false), languages.value!!.map { it.sap })

        val programs = ProgramViewModel()
        // 86,400,000 ms is one day; the assertion below expects the loaded program's start-to-end
        // span to contain this instant.
        val yesterday = System.currentTimeMillis() - 86_400_000L
        programs.loadProgramDetails(102, yesterday)
        waitFor("the program details") { programs.details.value != null }
        val details = programs.details.value!!
        assertEquals(102L, details.channelId)
        assertTrue(details.startTime <= yesterday && yesterday < details.endTime!!)

        programs.loadProgramDetails(999, yesterday)
        waitFor("the error") { StreamingSdk.getEventBus().errorEvents.value != null }
        assertEquals(BaseApplication.getInstance().getString(R.string.error_unknown_error),
            StreamingSdk.getEventBus().errorEvents.value!!.message)
    }
}
