/*
 * Holds device and app details, read from Build and the app config when an instance is created.
 */
package com.obsatec.streaming.model

import android.os.Build
import com.obsatec.streaming.BaseApplication

/**
 * Defaults are evaluated on each construction, so BaseApplication.instance must be set up first,
 * and the unannotated fields serialize under their own names.
 */
data class SessionAnalytics(
    var deviceBrand: String = Build.BRAND,
    var deviceManufacturer: String = Build.MANUFACTURER,
    var deviceModel: String = Build.MODEL,
    var deviceHardware: String = Build.HARDWARE,
    var appVersion: String = BaseApplication.instance.appConfig.versionName,
    var appBuildCode: Int = BaseApplication.instance.appConfig.versionCode,
    var isRooted: Boolean = BaseApplication.instance.appConfig.rooted,
    var securityLevel: String = "",
    var instanceId: String = "",
    var osVersion: Int = Build.VERSION.SDK_INT

)
