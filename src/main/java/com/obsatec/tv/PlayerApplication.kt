/*
 * Sets up the app process on start by giving the streaming SDK a DNS map and, on TV devices,
 * preparing recommendations. The map is the last one saved in preferences, falling back to the
 * bundled url_alts raw resource read through RawResourceLoader. On devices with the Android TV
 * feature it schedules recommendation updates and registers their notification channel; elsewhere
 * it disables the launcher alias instead.
 */
package com.obsatec.tv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import app.channels.PreviewChannels
import app.guide.DeviceInfo
import app.guide.letSafely
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.kuali.R
import storage.AppPreferences

class PlayerApplication : BaseApplication(
    "https://tv-portal.example:4886", false,
    0, "1.7.16-partner", 1716
) {
    companion object {
        /**
         * Resolved through BaseApplication.getInstance() on each read; getAppContext returns the
         * same object as a Context.
         */
        val instance: BaseApplication
            get() = BaseApplication.getInstance()

        fun getAppContext(): Context = instance
    }

    override fun onCreate() {
        super.onCreate()
        StreamingSdk.setDnsExtMap(
            AppPreferences.getLastDnsExtMap()
                ?: letSafely(RawResourceLoader(this, R.raw.url_alts))
        )

        if (DeviceInfo.hasAndroidTvFeature()) {
            PreviewChannels.scheduleRecommendationUpdates(this)
            createNotificationChannel()
        } else {
            PreviewChannels.disableLauncherAlias(this)
        }

    }

    fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_recommendation_channel_name)
            val description = getString(R.string.notification_channel_recommendation_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(
                getString(R.string.notification_channel_recommendation_channel_id),
                name,
                importance
            )
            channel.description = description

            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Registering a channel whose id already exists creates no duplicate, so this can run
            // on every launch; it may update the name and description.
            notificationManager.createNotificationChannel(channel)
        }
    }
}
