/*
 * Stores the app's settings, credentials, channel history and DNS map in the default
 * SharedPreferences, one key per value. Getters read straight from prefs with a fixed default.
 * Setters write through one shared Editor and apply. Lists and maps are written as JSON with Gson
 * and parsed back on read by DnsMapParser and RecentChannelsParser. SessionManager reads the saved
 * credentials from here and, after each session response, writes the DVR and dev-mode values.
 */
package app.data

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.lantevan.letOrElse
import app.lantevan.letOrNull
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DnsExt
import repository.RecentlyWatched
import java.util.LinkedList
import java.util.Locale

object AppPreferences {
    private const val PREF_CC_PREFERRED_LANG = "PREF_CC_PREFERRED_LANG"
    private const val APP_VERTICAL_PADDING = "APP_VERTICAL_PADDING"
    private const val APP_HORIZONTAL_PADDING = "APP_HORIZONTAL_PADDING"
    private const val PREF_SAP_PREFERRED_LANG = "PREF_SAP_PREFERRED_LANG"
    private const val LAST_APP_VERSION = "LAST_APP_VERSION"
    private const val LAST_DNX_EXT_MAP = "LAST_DNX_EXT_MAP"
    private const val CC_ON = "CC_ON"
    private const val DEV_MODE_ON = "DEV_MODE_ON"
    private const val DVR_ENABLED = "DVR_ENABLED"
    private const val SAP_ON = "SAP_ON"
    private const val LAST_PLAYED_CHANNEL = "LAST_PLAYED_CHANNEL"
    private const val RECENTLY_WATCHED_CHANNELS = "RECENTLY_WATCHED_CHANNELS"
    private const val USER_NAME = "USER_NAME"
    private const val USER_PASSWORD = "USER_PASSWORD"
    private const val RESIZE_MODE = "resizeMode"
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance())
    /**
     * Created once and reused by every setter except setResizeMode; each apply() persists whatever
     * is pending in this editor, so edits made through it are flushed together.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()

    fun setUserName(userName: String?) {
        editor.putString(USER_NAME, userName).apply()
    }

    fun setUserPassword(password: String) {
        // The password is stored as a JSON string literal, so userPassword decodes it with Gson
        // rather than reading it raw.
        editor.putString(USER_PASSWORD, Gson().toJson(password)).apply()
    }

    fun clearAll() {
        // commit() writes synchronously, unlike the apply() used elsewhere, and it removes every
        // key, credentials included.
        editor.clear().commit()
    }

    fun getHorizontalPadding(): Int {
        return prefs.getInt(APP_HORIZONTAL_PADDING, 0)
    }

    fun getVerticalPadding(): Int {
        return prefs.getInt(APP_VERTICAL_PADDING, 0)
    }

    fun isCcOn(): Boolean {
        return prefs.getBoolean(CC_ON, false)
    }

    fun getCcPreferredLang(): String {
        // With no saved preference this returns the device locale's language code, for example
        // "en".
        return prefs.getString(PREF_CC_PREFERRED_LANG, Locale.getDefault().language).toString()
    }

    /**
     * Returns the version saved by the previous call and then records the current versionCode.
     * With 41 stored and the app at 42, the first call returns 41 and a second call returns 42.
     */
    fun getLastAppVersion(): Int {
        val lastVersion: Int = prefs.getInt(LAST_APP_VERSION, 0)
        setLastAppVersion(BaseApplication.getInstance().getConfig().versionCode)
        return lastVersion
    }

    fun getDnsExtMap(): Map<String, DnsExt>? {
        val json = prefs.getString(LAST_DNX_EXT_MAP, null)
        // The parser is built with the same json it is later handed, since its invoke ignores its
        // argument.
        return json.letOrNull(DnsMapParser(json))
    }

    fun getLastPlayedChannel(): Long {
        return prefs.getLong(LAST_PLAYED_CHANNEL, 0)
    }

    fun getRecentlyWatchedChannels(): RecentlyWatched<Long> {
        val json = prefs.getString(RECENTLY_WATCHED_CHANNELS, null)
        // EmptyChannelList is passed as the alternative to parsing; the ids are copied into a
        // LinkedList for RecentlyWatched.
        val channelIds = json.letOrElse(RecentChannelsParser(json), EmptyChannelList)
        return RecentlyWatched(channels = LinkedList(channelIds))
    }

    fun getResizeMode(): Int {
        return prefs.getInt(RESIZE_MODE, 0)
    }

    fun getSapPreferredLang(): String {
        return prefs.getString(PREF_SAP_PREFERRED_LANG, Locale.getDefault().language).toString()
    }

    fun isSapOn(): Boolean {
        return prefs.getBoolean(SAP_ON, false)
    }

    val userName: String
        get() = prefs.getString(USER_NAME, "").toString()

    /**
     * Reads the JSON literal written by setUserPassword; the lenient Gson also accepts a value
     * stored without JSON quotes.
     */
    val userPassword: String
        get() = GsonBuilder().setLenient().create()
            .fromJson(prefs.getString(USER_PASSWORD, ""), String::class.java)

    fun setCcPreferredLang(lang: String?) {
        // A null language removes the key, so getCcPreferredLang falls back to the device locale
        // again.
        if (lang != null) editor.putString(PREF_CC_PREFERRED_LANG, lang).apply()
        else editor.remove(PREF_CC_PREFERRED_LANG).apply()
    }

    fun setDnsExtMap(dnsMap: Map<String, DnsExt>?) {
        editor.putString(LAST_DNX_EXT_MAP, Gson().toJson(dnsMap)).apply()
    }

    fun setRecentlyWatchedChannels(recentlyWatched: RecentlyWatched<Long>) {
        editor.putString(RECENTLY_WATCHED_CHANNELS, Gson().toJson(recentlyWatched.channels)).apply()
    }

    fun setResizeMode(resizeMode: Int) {
        // Uses a fresh Editor instead of the shared one, so only this value is applied here.
        prefs.edit().putInt(RESIZE_MODE, resizeMode).apply()
    }

    fun setSapPreferredLang(lang: String?) {
        // The same null-removes-key rule as setCcPreferredLang applies, which restores the locale
        // default in getSapPreferredLang.
        if (lang != null) editor.putString(PREF_SAP_PREFERRED_LANG, lang).apply()
        else editor.remove(PREF_SAP_PREFERRED_LANG).apply()
    }

    fun setCcOn(ccOn: Boolean) {
        editor.putBoolean(CC_ON, ccOn).apply()
    }

    /**
     * SessionManager writes this from each session response, using 0 when the response has no
     * account value.
     */
    fun setDevMode(devMode: Int) {
        editor.putInt(DEV_MODE_ON, devMode).apply()
    }

    fun setDvrEnabled(dvrEnabled: Boolean) {
        editor.putBoolean(DVR_ENABLED, dvrEnabled).apply()
    }

    fun setLastAppVersion(lastVersionCode: Int) {
        editor.putInt(LAST_APP_VERSION, lastVersionCode).apply()
    }

    fun setLastPlayedChannel(id: Long) {
        editor.putLong(LAST_PLAYED_CHANNEL, id).apply()
    }

    fun setSapOn(sapOn: Boolean) {
        editor.putBoolean(SAP_ON, sapOn).apply()
    }

    /**
     * The password is always written. Passing a null user makes putString remove the key, so
     * userName then reads as empty.
     */
    fun setCredentials(user: String?, password: String) {
        setUserName(user)
        setUserPassword(password)
    }
}
