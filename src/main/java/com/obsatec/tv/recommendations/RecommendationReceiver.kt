/*
 * Reacts to broadcasts only on devices that report the Android TV feature. A completed boot
 * schedules recommendation updates through PreviewChannels, and every other action starts a
 * ChannelSyncWorker with the given context.
 */
package com.obsatec.tv.recommendations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.channels.ChannelSyncWorker
import app.channels.PreviewChannels
import app.guide.DeviceInfo

/**
 * Schedules recommendation updates after boot and runs a channel sync on any other broadcast.
 */
class RecommendationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without the TV feature the broadcast is ignored entirely, boot included.
        if (!DeviceInfo.hasAndroidTvFeature()) return

        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            PreviewChannels.scheduleRecommendationUpdates(context);
        } else {
            ChannelSyncWorker(context).start();
        }
    }

    companion object {
        val receiverName = "com.obsatec.tv.recommendations::AlarmReceiver"
    }
}
