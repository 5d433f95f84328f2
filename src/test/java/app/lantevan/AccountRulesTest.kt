/*
 * Robolectric tests for two account rules: the Basic auth header that BasicAuth builds, and how
 * ErrorNotifier turns error codes into the messages users see. Until credentials are stored in
 * AppPreferences, the header falls back to the device id as both user and password. After each
 * test, clear() wipes the preferences so a stored login cannot reach the next test.
 */
package app.lantevan

import app.data.AppPreferences
import app.identity.IdGenerator
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @After
    fun clear() = AppPreferences.clearAll()

    private fun basic(user: String, password: String) =
        "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())

    @Test
    fun theBasicHeaderCarriesTheStoredLoginElseTheDeviceIdTwice() {
        // A fresh IdGenerator must yield the same id that BasicAuth uses, so the id has to stay
        // the same across instances.
        val id = IdGenerator().next()
        assertEquals(basic(id, id), BasicAuth.authHeader)
        val long = "a-password-long-enough-to-wrap-a-base64-line-of-76"
        AppPreferences.setCredentials("anna@example.com", long)
        assertEquals(basic("anna@example.com", long), BasicAuth.authHeader)
    }

    @Test
    fun knownErrorCodesGetTheirMessageOthersKeepTheirsOrGetTheUnknownOne() {
        val notifier = ErrorNotifier()
        val text = BaseApplication.getInstance().resources
        mapOf(1001 to R.string.program_already_scheduled, 1002 to R.string.error_storage_space_exceeded,
            1005 to R.string.no_network_message, 1007 to R.string.error_drm_error).forEach { (code, message) ->
            notifier.postError(ErrorEvent(code, "from the server"))
            // For each mapped code, the server's text is replaced by the local string resource.
            assertEquals(text.getString(message), notifier.errorEvents.value!!.message)
        }
        notifier.postError(ErrorEvent(1004, "Unknown channel"))
        // Code 1004 is not mapped, so the event keeps its own message; code 9000 comes without a
        // message and gets the unknown-error string.
        assertEquals("Unknown channel", notifier.errorEvents.value!!.message)
        notifier.postError(ErrorEvent(9000))
        assertEquals(text.getString(R.string.error_unknown_error), notifier.errorEvents.value!!.message)
        notifier.clear()
        assertNull(notifier.errorEvents.value)
    }
}
