/*
 * Checks how the main screen reacts to errors reported through StreamingSdk. A known code shows an
 * alert dialog with its mapped message, and the dialog's positive button dismisses it and clears
 * the event bus's error. An error with code 1 sends the user to LoginActivity.
 */
package com.obsatec.mobile.tv.activities

import android.app.AlertDialog
import android.content.DialogInterface
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.player.StreamingSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testing.AppTest

class ErrorDialogTest : AppTest() {
    @Test
    fun anErrorShowsTheDialogAndALoginErrorTheLoginScreen() {
        val main = startLoggedIn()
        StreamingSdk.reportError(1002, "quota")
        // The 100 ms idle lets the report be handled on the main looper before the dialog is
        // looked up.
        idle(100)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(main.getString(R.string.error_storage_space_exceeded), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        assertFalse(dialog.isShowing)
        assertNull(StreamingSdk.getEventBus().errorEvents.value)

        StreamingSdk.reportError(1, "Invalid user id or password")
        idle(100)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
