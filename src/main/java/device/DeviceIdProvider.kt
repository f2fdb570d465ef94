package device

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import com.obsatec.streaming.BaseApplication

/**
 * The device's own identity, with which a device signs in when no user has: its serial number where the
 * phone-state permission gives it, else the Android id.
 */
class DeviceIdProvider {
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getDeviceId(): String {
        val serial = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL
        } catch (e: SecurityException) {
            null
        }
        return serial?.takeIf { it != Build.UNKNOWN }
            ?: Settings.Secure.getString(BaseApplication.instance.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }
}
