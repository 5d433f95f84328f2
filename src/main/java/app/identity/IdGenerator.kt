package app.identity

import android.annotation.SuppressLint
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.obsatec.streaming.BaseApplication
import java.util.UUID

/**
 * The device's id, used as user and password when no login is stored. It is the Android id, or a
 * random id saved on first use when the device has none, so every call gives the same value.
 */
class IdGenerator {
    @SuppressLint("HardwareIds")
    fun next(): String {
        val app = BaseApplication.getInstance()
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        return prefs.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(DEVICE_ID, it).apply()
        }
    }

    companion object {
        private const val DEVICE_ID = "DEVICE_ID"
    }
}
