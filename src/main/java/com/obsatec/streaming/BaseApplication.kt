/*
 * Application subclass that keeps its build settings, makes itself the reachable instance during
 * construction, and in onCreate sets up storage, Firebase and two Dagger components. The order
 * inside onCreate matters: liveBaseUrl is built from the backend URL before the ApiComponent is
 * created with it, and the rooted flag is computed before it is copied into the analytics default
 * parameters. Process lifecycle events from ProcessLifecycleOwner toggle isForeground. Companion
 * accessors read the instance stored in init and throw NullPointerException if none has been
 * constructed.
 */
package com.obsatec.streaming

import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.ktx.Firebase
import guide.GuideRepository
import io.objectbox.BoxStore
import app.guide.Logger
import network.ApiComponent
import app.network.ApiServiceFactory
import network.PortalComponent
import app.network.AppContextHolder
import network.DaggerApiComponent
import network.DaggerPortalComponent
import storage.AppPreferences
import storage.SessionManager
import storage.StoreHolder

/**
 * Constructor values are only copied into appConfig.
 */
open class BaseApplication(
    baseUrl: String,
    debug: Boolean,
    playerType: Int,
    versionName: String,
    versionCode: Int,
) : Application(), LifecycleEventObserver {
    private lateinit var component: PortalComponent
    /**
     * Null until onCreate builds it, so callers of playerComponent or appComponent must handle
     * null before then.
     */
    var playerComponent: ApiComponent? = null
        private set
    val appComponent get() = playerComponent
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var guideRepository: GuideRepository
        private set
    /**
     * Empty until onCreate sets it to the backend URL followed by "/live/".
     */
    private var liveBaseUrl = ""

    val appConfig = AppConfig(baseUrl, debug, playerType, versionName, versionCode)

    /**
     * Created eagerly with the instance, so sessionManager normally returns this object.
     */
    private var sessionManagerInstance: SessionManager? = SessionManager()
    /**
     * Starts true and is then changed only by onStateChanged on process ON_START and ON_STOP.
     */
    var isForeground = true
        private set

    /**
     * Returns the stored SessionManager, or creates one and stores it if the field is null, so
     * every caller gets the same object afterwards.
     */
    val sessionManager: SessionManager
        get() = sessionManagerInstance ?: SessionManager().also { sessionManagerInstance = it }

    class AppConfig(
        val backendUrl: String,
        val isDebug: Boolean,
        val playerType: Int,
        val versionName: String,
        val versionCode: Int,
    ) {
        /**
         * False until onCreate sets it from CommonUtils.isRooted().
         */
        var rooted = false

        fun isDebugBuild() = isDebug
    }

    init {
        // Set during construction, so getInstance and getSessionManager work before onCreate and throw
        // only if no instance exists.
        app = this
    }

    override fun onCreate() {
        super.onCreate()
        Logger.debug("on BaseApplication ON_CREATE")
        val appLifecycleOwner = ProcessLifecycleOwner.get()
        appLifecycleOwner.lifecycle.addObserver(this)

        // When AppPreferences.lastAppVersion reads 0, every file of the vmx_db ObjectBox store is
        // deleted, before StoreHolder.init runs later in this method.
        if (AppPreferences.lastAppVersion == 0) {
            BoxStore.deleteAllFiles(this, "vmx_db")
        }

        // On a device FirebaseInitProvider has already made the default app, which initializeApp then returns
        FirebaseApp.initializeApp(this)
        // Requests the installation ID; the returned Task is neither kept nor awaited.
        FirebaseInstallations.getInstance().getId()
        component = DaggerPortalComponent.builder()
            .appContextHolder(AppContextHolder(this))
            .build()

        guideRepository = GuideRepository.getInstance(this)
        // For example a backendUrl of "base" gives "base/live/", while one already ending in "/"
        // gives "base//live/".
        liveBaseUrl = "${appConfig.backendUrl}/live/"
        StoreHolder.init(this)
        // Must come after liveBaseUrl is set, since ApiServiceFactory takes that value here.
        playerComponent = DaggerApiComponent.builder()
            .appContextHolder(AppContextHolder(this))
            .apiServiceFactory(ApiServiceFactory(liveBaseUrl))
            .build()
        // Computed before the analytics bundle below, which copies it as isRooted.
        appConfig.rooted = CommonUtils.isRooted()

        // firebase analytics
        Firebase.analytics.setDefaultEventParameters(Bundle().apply {
            putString("deviceBrand", Build.BRAND)
            putString("deviceManufacturer", Build.MANUFACTURER)
            putString("deviceModel", Build.MODEL)
            putString("deviceHardware", Build.HARDWARE)
            putString("appVersion", appConfig.versionName)
            putInt("appBuildCode", appConfig.versionCode)
            putBoolean("isRooted", appConfig.rooted)
        })
    }

    /**
     * Only ON_START and ON_STOP change state; every other event is ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> isForeground = true
            Lifecycle.Event.ON_STOP -> isForeground = false
            else -> {}
        }
    }

    companion object {
        private const val FIRE_TV_FEATURE = "amazon.hardware.fire_tv"
        private const val ANDROID_TV_FEATURE = "com.google.android.tv.installed"

        /**
         * Set in init, so it is non-null from construction onward.
         */
        private var app: BaseApplication? = null
        val instance: BaseApplication
            /**
             * Throws NullPointerException if no BaseApplication has been constructed yet.
             */
            @JvmName("instance") get() = app!!
        fun getFireTvFeature(): String {
            return FIRE_TV_FEATURE
        }

        fun getAndroidTvFeature(): String {
            return ANDROID_TV_FEATURE
        }

        /**
         * Goes through sessionManager, so a null field is replaced with a new SessionManager;
         * throws like instance when no app exists.
         */
        fun getSessionManager() = app!!.sessionManager

        @JvmStatic
        fun getInstance(): BaseApplication = app!!
    }

}
