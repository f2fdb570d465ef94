/*
 * Keeps the set of channel ids the user has blocked. The set starts as a copy of
 * AppPreferences.blockedChannels, and every change writes the whole set back to AppPreferences.
 * The channels property builds its list on first read from ChannelManager's channels, marking
 * those whose id is in the set. Blocking, clearing or updating changes the set and the stored
 * preference but does not repost channelsLiveData.
 */
package app.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.guide.postValueSafely
import app.repository.ChannelManager
import com.obsatec.streaming.model.VmxChannel
import storage.AppPreferences

class BlockedChannelsViewModel : StreamingViewModel() {

    companion object {
        private val TAG = BlockedChannelsViewModel::class.simpleName
    }

    private val channelsLiveData by lazy {
        MutableLiveData<ArrayList<VmxChannel>>()
    }
    /**
     * The copy is read once, when the view model is created, so later changes made to the
     * preference elsewhere are not seen here.
     */
    private val blockedChannelIds = AppPreferences.blockedChannels.toHashSet()

    private fun applyBlockedState() {
        val channels = ChannelManager.instance.channels.value
        if (channels.isNullOrEmpty()) {
            Log.e(TAG, "Can't retrieve channel data. Returning.")
            return
        }
        
        for (channel in channels) {
            // This only ever sets the flag to true; a channel not in the set keeps whatever
            // isBlocked value it already had.
            if (blockedChannelIds.contains(channel.id)) {
                channel.isBlocked = true
            }
        }
        channelsLiveData.postValueSafely(channels)
    }

    fun blockAllChannels() {
        // This is null while ChannelManager has no channel list, and then nothing is stored.
        val channelIds = ChannelManager.instance.channels.value?.map { it.id }
        channelIds?.let {
            blockedChannelIds.addAll(it)
            AppPreferences.blockedChannels = blockedChannelIds.toList()
        }
    }

    val channels: LiveData<ArrayList<VmxChannel>> get() {
        // If ChannelManager had no channels at this point, the value stays null and the next read
        // tries again.
        if (channelsLiveData.value == null)
            applyBlockedState()
        return channelsLiveData
    }

    fun clearBlockedChannels() {
        blockedChannelIds.clear()
        AppPreferences.blockedChannels = blockedChannelIds.toList()
    }

    fun updateBlockState(channel: VmxChannel) {
        if (channel.isBlocked) {
            blockedChannelIds.add(channel.id)
        } else {
            blockedChannelIds.remove(channel.id)
        }
        AppPreferences.blockedChannels = blockedChannelIds.toList()
    }

}
