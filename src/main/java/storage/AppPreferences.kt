/*
 * Keeps app settings, session flags, credentials and viewing history in the app's default
 * SharedPreferences through a single shared object. All writes go through one editor created once,
 * and most use apply(), so they are queued asynchronously; only clear() uses commit() and blocks
 * until it is written. Lists, maps and the password are stored as Gson JSON strings and parsed
 * back on every read. Nothing is cached here: each getter reads the stored value at the moment it
 * is called.
 */
package storage

import androidx.preference.PreferenceManager
import app.guide.letOrElseSafely
import app.guide.letSafely
import app.repository.RecentQueue
import com.google.gson.reflect.TypeToken
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DnsExt
import java.util.LinkedList
import java.util.Locale
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object AppPreferences {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance())
    /**
     * Shared by every setter, so several puts made close together end up in the same editor before
     * each apply().
     */
    private val editor = prefs.edit()

    fun setCcOn(ccOn: Boolean) {
        editor.putBoolean("CC_ON", ccOn).apply()
    }
    fun setDevModeOn(devModeOn: Int) {
        editor.putInt("DEV_MODE_ON", devModeOn).apply()
    }
    fun setDvrEnabled(enabled: Boolean) {
        editor.putBoolean("DVR_ENABLED", enabled).apply()
    }
    fun setLastAppVersion(versionCode: Int) {
        editor.putInt("LAST_APP_VERSION", versionCode).apply()
    }
    fun setLastPlayedChannel(identifier: Long) {
        editor.putLong("LAST_PLAYED_CHANNEL", identifier)?.apply()
    }
    fun setParentalControlsOn(parentalControlsOn: Boolean) {
        editor.putBoolean("PARENTAL_CONTROLS_ON", parentalControlsOn).apply()
    }
    fun setSapOn(sapOn: Boolean) {
        editor.putBoolean("SAP_ON", sapOn).apply()
    }
    fun saveCredentials(user: String?, password: String) {
        setUserName(user)
        setUserPassword(password)
    }

    fun setUserName(user: String?) {
        editor.putString("USER_NAME", user)?.apply()
    }
    fun setUserPassword(password: String) {
        // Stored as JSON, so "abc" is saved as "\"abc\"", and getUserPassword decodes it with a
        // lenient Gson.
        editor.putString("USER_PASSWORD", Gson().toJson(password))?.apply()
    }

    fun clear() {
        // Wipes every key this object writes, not just the credentials, and waits for the write to
        // finish.
        editor.clear().commit()
    }

    var appHorizontalPadding: Int
        get() = prefs.getInt("APP_HORIZONTAL_PADDING", 0)
        set(padding) = editor.putInt("APP_HORIZONTAL_PADDING", padding).apply()
    var appVerticalPadding: Int
        get() = prefs.getInt("APP_VERTICAL_PADDING", 0)
        set(padding) = editor.putInt("APP_VERTICAL_PADDING", padding).apply()
    var autoChannelOn: Int
        get() = prefs.getInt("AUTO_CHANNEL_ON", 0)
        set(autoChannelOn) = editor.putInt("AUTO_CHANNEL_ON", autoChannelOn).apply()
    fun isCcOn() = prefs.getBoolean("CC_ON", false)
    fun getPreferredCcLang(): String {
        // Falls back to the device locale's language, such as "en", when no preference has been
        // saved.
        return prefs.getString("PREF_CC_PREFERRED_LANG", Locale.getDefault().language).toString()
    }
    var isDevModeDataOn: Boolean
        get() = prefs.getBoolean("DEV_MODE_DATA_ON", false)
        set(devModeOn) = editor.putBoolean("DEV_MODE_DATA_ON", devModeOn).apply()
    val isDevModeOn get() = prefs.getInt("DEV_MODE_ON", 0) > 0
    /**
     * Reading has a side effect: it returns the stored version, then overwrites it with the
     * current versionCode. If 41 is stored and the app is at 42, the first read returns 41 and any
     * later read returns 42.
     */
    val lastAppVersion get() = prefs.getInt("LAST_APP_VERSION", 0).also {
        setLastAppVersion(BaseApplication.getInstance().appConfig.versionCode) }
    /**
     * The TypeToken keeps the generic map types, which Gson needs to rebuild DnsExt values.
     */
    fun getLastDnsExtMap(): Map<String, DnsExt>? {
        return prefs.getString("LAST_DNX_EXT_MAP", null).letSafely {
            Gson().fromJson<Map<String, DnsExt>>(it, object: TypeToken<Map<String, DnsExt>>(){}.type)
        }
    }
    fun getLastPlayedChannel() = prefs.getLong("LAST_PLAYED_CHANNEL", 0L)
    /**
     * Saved as a JSON array of channel ids; an empty list is the alternative when there is nothing
     * to parse.
     */
    var blockedChannels: List<Long>
        get() = prefs.getString("PC_BLOCKED_CHANNELS", null).letOrElseSafely({
        Gson().fromJson<List<Long>>(it, object: TypeToken<List<Long>>(){}.type)
    }, { emptyList<Long>() })
        set(channels) {
        val blockedIds = Gson().toJson(channels)
        editor.putString("PC_BLOCKED_CHANNELS", blockedIds).apply()
    }
    /**
     * Defaults to an empty string; setting null removes the key, so the next read returns ""
     * again.
     */
    var pcPin: String?
        get() = prefs.getString("PC_PIN", "")
        set(pin) {
        if (pin != null)
            editor.putString("PC_PIN", pin)?.apply()
        else
            editor.remove("PC_PIN")?.apply()
    }
    val isParentalControlsOn get() = prefs.getBoolean("PARENTAL_CONTROLS_ON", false)
    /**
     * Builds a new RecentQueue over a fresh LinkedList on each read, so changes to it are kept
     * only after they are passed to setRecentlyWatched.
     */
    val recentlyWatched: RecentQueue<Long>
        get() {
        return (prefs.getString("RECENTLY_WATCHED_CHANNELS", null)).letOrElseSafely({
            Gson().fromJson<List<Long>>(it, object: TypeToken<List<Long>>(){}.type)
        }, { emptyList<Long>() }).run { RecentQueue(items = LinkedList(this)) }
    }
    fun getSapPreferredLang(): String {
        return prefs.getString("PREF_SAP_PREFERRED_LANG", Locale.getDefault().language).toString()
    }
    fun isSapOn() = prefs.getBoolean("SAP_ON", false)
    var isSideFlipOn: Boolean
        get() = prefs.getBoolean("SIDE_FLIP_ON", false)
        set(sideFlipOn) = editor.putBoolean("SIDE_FLIP_ON", sideFlipOn).apply()
    val userName get() = prefs.getString("USER_NAME", "").toString()
    fun getUserPassword(): String {
        return GsonBuilder().setLenient().create()
            .fromJson(prefs.getString("USER_PASSWORD", ""), String::class.java)
    }

    /**
     * Passing null removes the key, so getPreferredCcLang falls back to the locale language.
     */
    fun setPreferredCcLang(lang: String?) {
        if (lang != null)
            editor.putString("PREF_CC_PREFERRED_LANG", lang)?.apply()
        else
            editor.remove("PREF_CC_PREFERRED_LANG")?.apply()
    }
    fun setLastDnsExtMap(ext: Map<String, DnsExt>?) {
        editor.putString("LAST_DNX_EXT_MAP", Gson().toJson(ext)).apply()
    }
    fun setRecentlyWatched(recentlyWatched: RecentQueue<Long>) {
        // Only the queue's items are serialized, matching the plain list that recentlyWatched
        // parses.
        val rw = Gson().toJson(recentlyWatched.items)
        editor.putString("RECENTLY_WATCHED_CHANNELS", rw).apply()
    }
    fun setSapPreferredLang(lang: String?) {
        if (lang != null)
            editor.putString("PREF_SAP_PREFERRED_LANG", lang)?.apply()
        else
            editor.remove("PREF_SAP_PREFERRED_LANG")?.apply()
    }
}
