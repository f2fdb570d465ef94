/*
 * Builds the user-agent string once, on first access, from app version and device model.
 */
package app.guide

import android.os.Build
import com.obsatec.streaming.BaseApplication

object UserAgent {
    @JvmField
    val userAgent =
        "Acme/tv/${BaseApplication.instance.getVersionName()}/${Build.MODEL}"
}
