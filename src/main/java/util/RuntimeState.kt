package util

import app.lantevan.GuideUtils

/**
 * State kept for the life of the process, cleared when the player is torn down.
 */
object RuntimeState {
    fun clear() {
        // The cached time format is read again from the settings on next use.
        GuideUtils.reset()
    }
}
