/*
 * Refreshes home-screen recommendations from the user's preferred channel list on a background
 * thread while holding a partial wake lock. start spawns a thread that runs updateWithWakeLock,
 * which fetches the list from the streaming SDK and passes it to updateHomeChannels. That method
 * compares the new list with the set saved by the previous run and prunes the home channel when an
 * earlier entry has dropped out. It then publishes up to maxChannels entries, as preview programs
 * or as delayed notifications, and finally saves the current set for the next comparison.
 */
package app.channels

import android.content.Context
import android.os.PowerManager
import app.guide.DeviceInfo
import com.obsatec.streaming.model.PreferredChannel
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.recommendations.RecommendationReceiver
import app.guide.Logger

class ChannelSyncWorker(private val context: Context) {

    companion object {

        /**
         * Runs on the thread made by start. The lock is skipped when the power service is
         * unavailable, and it is released after loadPreferredChannels returns, which catches its
         * own exceptions.
         */
        private fun updateWithWakeLock(worker: ChannelSyncWorker) {
            val pm = worker.context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val wakeLock: PowerManager.WakeLock? =
                pm?.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    RecommendationReceiver.receiverName
                )
            wakeLock?.acquire()
            worker.loadPreferredChannels()
            wakeLock?.release()
        }
    }

    private val maxChannels = 10

    private fun loadPreferredChannels() {
        Logger.log("loadPreferredChannels")

        try {
            updateHomeChannels(StreamingSdk.instance.getPreferredChannels())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun updateHomeChannels(preferredChannels: List<PreferredChannel>) {
        Logger.log("updateHomeChannels")
        val recommendedChannels = PreviewChannels.getRecommendedChannels(context)
        val currentChannels: Set<PreferredChannel> = preferredChannels.toSet()

        // A channel saved by the last run but absent from the new list marks the update as stale.
        // Membership uses PreferredChannel's equals and hashCode.
        val staleChannels: HashSet<PreferredChannel> = HashSet();
        if (!recommendedChannels.isEmpty()) {
            for (prefChannel in recommendedChannels) {
                if (!currentChannels.contains(prefChannel)) {
                    staleChannels.add(prefChannel)
                }
            }
        }


        var channelId = PreviewChannels.getHomeChannelId(context)
        // Without the Android TV feature, channelId stays -1 and no program removal happens.
        if (channelId == -1L && DeviceInfo.hasAndroidTvFeature()) {
            channelId = PreviewChannels.ensureHomeChannel(context)
        }

        var newIds = kotlin.collections.ArrayList<Long?>(preferredChannels.size);
        preferredChannels.forEach { c -> newIds.add(c.channelId) }

        // Pruning needs both a dropped entry and a home channel id. removeStalePrograms then
        // deletes every program whose id is not in newIds, so programs for channels still
        // preferred survive.
        if(!staleChannels.isEmpty() && channelId != -1L) {
            PreviewChannels.removeStalePrograms(context,channelId, newIds)
        }


        // With an empty list size is -1 and the loop body never runs. At most maxChannels get
        // programs.
        var idx = 0;
        var size = minOf(preferredChannels.size, maxChannels) - 1;
        for (channel in preferredChannels){
            if (DeviceInfo.hasAndroidTvFeature()) {
                PreviewChannels.updatePreviewProgram(context,channelId,channel)

            }else if(DeviceInfo.isAmazonDevice){
                // On Amazon devices each channel blocks this thread for three seconds before its
                // notification is posted.
                PreviewChannels.notifyAfterDelay(context,channel)
            }

            // Example: 15 preferred channels give size 9, so the loop handles indexes 0 to 9 and
            // breaks after the tenth channel.
            if(idx == size){
                break;
            }
            idx++
        }
        PreviewChannels.saveRecommendedChannels(context, currentChannels)
    }

    fun start() {
        Thread(Runnable { updateWithWakeLock(this@ChannelSyncWorker) }).start()
    }
}
