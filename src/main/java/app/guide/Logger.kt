/*
 * Debug-only logging: each method writes to Logcat only when the application's config reports a
 * debug build, and otherwise does nothing.
 */
package app.guide

import android.util.Log
import com.obsatec.streaming.BaseApplication

object Logger {
    @JvmStatic
    fun debug(message: String) {
        logWithLevel(message, 5)
    }

    fun logWithLevel(message: String, level: Int) {
        if (BaseApplication.instance.appConfig.isDebugBuild())
            // The level is folded into the tag, so debug() logs under SDK5.
            Log.d("SDK$level", message)
    }

    fun log(message: String) = debug(message)

    fun log(message: String, level: Int) = logWithLevel(message, level)

    @JvmStatic
    fun error(message: String) {
        if (BaseApplication.instance.appConfig.isDebugBuild())
            Log.e("SDK", message)
    }
}
