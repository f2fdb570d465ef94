/*
 * Groups device-wide helpers in one singleton: dp-to-pixel and pixel-to-time conversion, the day
 * range the guide covers, cached memory usage and clock format, device detection and a forced
 * display density. Every member reads resources or services through BaseApplication.instance, and
 * the slot counts are read when the object is initialized, so that instance must exist before
 * DeviceInfo is first used.
 */
package app.guide

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.format.DateFormat
import android.util.DisplayMetrics
import androidx.core.app.NotificationManagerCompat
import com.obsatec.streaming.BaseApplication
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import com.obsatec.tv.kuali.R
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

object DeviceInfo {

    private const val DEVICE_MANUFACTURER_CUSTOM = "SkyworthDigitalRT"
    private const val DEVICE_MODEL_CUSTOM = "A12E"

    /**
     * Read once at initialization; the day range below starts this many days before today.
     */
    private val leadingSlots = BaseApplication.instance.resources.getInteger(R.integer.config_leading_slots)
    val trailingSlots = BaseApplication.instance.resources.getInteger(R.integer.config_trailing_slots)

    // Total number of slots needed on a single screen, including middle slot
    val totalSlots = leadingSlots + trailingSlots + 1

    // dp amount in pixels
    fun Float.dpToPx(): Int {
        val resources: Resources = BaseApplication.instance.resources
        val scale: Float = resources.displayMetrics.density
        // Truncates toward zero: 1.5 dp at density 3 gives 4.5, returned as 4.
        return (this * scale).toInt()
    }

    /**
     * The JVM name avoids a clash with Int.dpToPx, which compiles to the same dpToPx(int)
     * signature.
     */
    @JvmName("dpToPxOf")
    fun dpToPx(dp: Int): Int = dp.dpToPx()

    fun dpToPxFloat(dp: Float): Int = dp.dpToPx()

    fun Int.dpToPx(): Int {
        val resources: Resources = BaseApplication.instance.resources
        val scale: Float = resources.displayMetrics.density
        return (this * scale).toInt()
    }

    fun minutesToPx(minutes: Int): Int {
        // The minute_to_dp resource is converted as dp to get pixels per minute: a value of 5 at
        // density 2 gives 10 px per minute, so 30 minutes gives 300 px.
        return minutes * BaseApplication.instance.resources.getInteger(R.integer.minute_to_dp).dpToPx()
    }

    fun Int.pxToMillis(): Long {
        // Integer division drops partial minutes: at 10 px per minute, 25 px gives 2 minutes,
        // returned as 120000 ms.
        val minutes = this.toLong() / BaseApplication.instance.resources.getInteger(R.integer.minute_to_dp).dpToPx()
        return TimeUnit.MINUTES.toMillis(minutes)
    }

    // memory usage is recomputed at most every 5 minutes
    private var cachedUsage = 0 to 0L

    fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val application = BaseApplication.instance
        val memInfo = ActivityManager.MemoryInfo()
        try {
            val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.getMemoryInfo(memInfo)
        } catch (ignored: Exception) {
            // an unfilled MemoryInfo is returned on failure
        }

        return memInfo
    }

    fun getUsedMemoryPercent(): Int {
        val currentTime = System.currentTimeMillis()
        // The pair holds the percent and when it was computed; its start time of 0 forces a
        // computation on the first call.
        if (currentTime - cachedUsage.second >= TimeUnit.MINUTES.toMillis(5)) {
            cachedUsage = computeMemoryPercent() to currentTime
        }
        return cachedUsage.first
    }

    fun computeMemoryPercent(): Int {
        val memInfo = getMemoryInfo()
        val total = memInfo.totalMem
        val available = memInfo.availMem
        // Used share of total memory, truncated: 4000 total with 1000 available gives 75.
        return ((total - available) * 100 / total).toInt()
    }

    fun formatTimestamp(time: Long): String {
        return timestampFormat.format(time)
    }

    fun clearCache() {
        cachedTimestampFormat = null
        cacheTime = 0
    }

    private var cacheTime = 0L

    fun getEndOfRangeMillis(): Long {
        val now = LocalDateTime.now()
        // Midnight in the system zone trailingSlots + 1 days after today, the close of the last
        // trailing day; with trailingSlots 2 and today the 10th, this is the start of the 13th.
        return now.toLocalDate().plusDays((trailingSlots + 1).toLong()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }


    fun getStartOfRangeMillis(): Long {
        // Midnight in the system zone leadingSlots days before today.
        return LocalDateTime.now().toLocalDate().minusDays(leadingSlots.toLong()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    val isAndroidTvDevice: Boolean
        get() = hasAndroidTvFeature()

    /**
     * A null result from the block, such as when packageManager is null, counts as false.
     */
    fun hasAndroidTvFeature(): Boolean = letSafely {
            BaseApplication.instance.packageManager?.hasSystemFeature(
                BaseApplication.getAndroidTvFeature()
            )
        } ?: false

    val isSkyworthDevice: Boolean
        get() = Build.MANUFACTURER == DEVICE_MANUFACTURER_CUSTOM &&
            Build.MODEL == DEVICE_MODEL_CUSTOM

    /**
     * True on a manufacturer match or when the feature named by BaseApplication is present; a null
     * lookup counts as absent.
     */
    val isAmazonDevice: Boolean
        get() = Build.MANUFACTURER == "Amazon" ||
                letSafely {
                    BaseApplication.instance.packageManager?.hasSystemFeature(
                        BaseApplication.getFireTvFeature()
                    )
                } == true


    /** Whether the user has turned the app's notifications, and so its recommendations, off. */
    fun isRecommendationNotificationDisabled() =
        !NotificationManagerCompat.from(BaseApplication.instance).areNotificationsEnabled()

    /**
     * Queries the service on every access, with no caching.
     */
    val isLowMemory: Boolean
        get() = getMemoryInfo().lowMemory

    private var cachedTimestampFormat: SimpleDateFormat? = null

    @get:SuppressLint("ConstantLocale")
    val timestampFormat: SimpleDateFormat
        get() {
            // The format is kept until clearCache, so a later change to the 24-hour setting is not
            // seen before then.
            if (cachedTimestampFormat == null) {
                cachedTimestampFormat = if (DateFormat.is24HourFormat(BaseApplication.instance)) {
                    SimpleDateFormat("HH:mm")
                } else {
                    SimpleDateFormat("hh:mm a")
                }
            }
            return cachedTimestampFormat!!
        }

    /**
     * Only on the matching device, the current display metrics get density 2.0 and are copied into
     * the activity's resources, so dimensions resolved afterwards use that density.
     */
    fun applyFixedDensity(activity: Activity) {
        if (isSkyworthDevice) {
            val newDisplayMetrics = DisplayMetrics()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display?.getRealMetrics(newDisplayMetrics)
            } else {
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getMetrics(newDisplayMetrics)
            }

            newDisplayMetrics.density = 2.0F
            newDisplayMetrics.scaledDensity = 2.0F

            // paste new screen metric values to activity metric
            activity.resources.displayMetrics.setTo(newDisplayMetrics)
        }
    }
}
