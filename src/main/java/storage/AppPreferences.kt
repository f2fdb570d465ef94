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
import s4.e_2
import s4.f_2

object AppPreferences {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance())
    private val editor = prefs.edit()

    fun setAppHorizontalPadding(padding: Int) {
        editor.putInt("APP_HORIZONTAL_PADDING", padding).apply()
    }
    fun setAppVerticalPadding(padding: Int) {
        editor.putInt("APP_VERTICAL_PADDING", padding).apply()
    }
    fun setAutoChannelOn(autoChannelOn: Int) {
        editor.putInt("AUTO_CHANNEL_ON", autoChannelOn).apply()
    }
    fun setCcOn(ccOn: Boolean) {
        editor.putBoolean("CC_ON", ccOn).apply()
    }
    fun setDevModeDataOn(devModeOn: Boolean) {
        editor.putBoolean("DEV_MODE_DATA_ON", devModeOn).apply()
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
    fun setSideFlipOn(sideFlipOn: Boolean) {
        editor.putBoolean("SIDE_FLIP_ON", sideFlipOn).apply()
    }
    fun saveCredentials(user: String?, password: String) {
        setUserName(user)
        setUserPassword(password)
    }

    fun setUserName(user: String?) {
        editor.putString("USER_NAME", user)?.apply()
    }
    fun setUserPassword(password: String) {
        editor.putString("USER_PASSWORD", e_2().r(password))?.apply()
    }

    fun clearAll() {
        editor.clear().commit()
    }

    fun getAppHorizontalPadding() = prefs.getInt("APP_HORIZONTAL_PADDING", 0)
    fun getAppVerticalPadding() = prefs.getInt("APP_VERTICAL_PADDING", 0)
    fun getAutoChannelOn() = prefs.getInt("AUTO_CHANNEL_ON", 0)
    fun isCcOn() = prefs.getBoolean("CC_ON", false)
    fun getPreferredCcLang(): String {
        return prefs.getString("PREF_CC_PREFERRED_LANG", Locale.getDefault().language).toString()
    }
    fun isDevModeDataOn() = prefs.getBoolean("DEV_MODE_DATA_ON", false)
    fun isDevModeOn() = prefs.getInt("DEV_MODE_ON", 0) > 0
    fun getLastAppVersion() = prefs.getInt("LAST_APP_VERSION", 0).also {
        setLastAppVersion(BaseApplication.getInstance().appConfig.versionCode) }
    fun getLastDnsExtMap(): Map<String, DnsExt>? {
        return prefs.getString("LAST_DNX_EXT_MAP", null).letSafely {
            e_2().i(it, object: TypeToken<Map<String, DnsExt>>(){}.type)
        }
    }
    fun getLastPlayedChannel() = prefs.getLong("LAST_PLAYED_CHANNEL", 0L)
    fun getBlockedChannels() = prefs.getString("PC_BLOCKED_CHANNELS", null).letOrElseSafely({
        e_2().i(it, object: TypeToken<List<Long>>(){}.type)
    }, { emptyList<Long>() })
    fun getPcPin() = prefs.getString("PC_PIN", "")
    fun isParentalControlsOn() = prefs.getBoolean("PARENTAL_CONTROLS_ON", false)
    fun getRecentlyWatched(): RecentQueue<Long> {
        return (prefs.getString("RECENTLY_WATCHED_CHANNELS", null)).letOrElseSafely({
            e_2().i(it, object: TypeToken<List<Long>>(){}.type)
        }, { emptyList<Long>() }).run { RecentQueue(items = LinkedList(this)) }
    }
    fun getSapPreferredLang(): String {
        return prefs.getString("PREF_SAP_PREFERRED_LANG", Locale.getDefault().language).toString()
    }
    fun isSapOn() = prefs.getBoolean("SAP_ON", false)
    fun isSideFlipOn() = prefs.getBoolean("SIDE_FLIP_ON", false)
    fun getUserName() = prefs.getString("USER_NAME", "").toString()
    fun getUserPassword(): String {
        return f_2().d().b()
            .h(prefs.getString("USER_PASSWORD", ""), String::class.java)
    }

    fun setPreferredCcLang(lang: String?) {
        if (lang != null)
            editor.putString("PREF_CC_PREFERRED_LANG", lang)?.apply()
        else
            editor.remove("PREF_CC_PREFERRED_LANG")?.apply()
    }
    fun setLastDnsExtMap(ext: Map<String, DnsExt>?) {
        editor.putString("LAST_DNX_EXT_MAP", e_2().r(ext)).apply()
    }
    fun setBlockedChannels(channels: List<Long>) {
        val blockedIds = e_2().r(channels)
        editor.putString("PC_BLOCKED_CHANNELS", blockedIds).apply()
    }
    fun setPcPin(pin: String?) {
        if (pin != null)
            editor.putString("PC_PIN", pin)?.apply()
        else
            editor.remove("PC_PIN")?.apply()
    }
    fun setRecentlyWatched(recentlyWatched: RecentQueue<Long>) {
        val rw = e_2().r(recentlyWatched.items)
        editor.putString("RECENTLY_WATCHED_CHANNELS", rw).apply()
    }
    fun setSapPreferredLang(lang: String?) {
        if (lang != null)
            editor.putString("PREF_SAP_PREFERRED_LANG", lang)?.apply()
        else
            editor.remove("PREF_SAP_PREFERRED_LANG")?.apply()
    }
}
