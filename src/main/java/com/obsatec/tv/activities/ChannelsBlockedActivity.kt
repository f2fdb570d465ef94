/*
 * Shows the channel list with per-channel and block-all toggles, keeping the displayed list in
 * step with the block state held by the view model. Each emission of the view model's channels
 * LiveData goes through updateChannels, which refills the adapter and moves focus to the matching
 * row. Toggle callbacks from the adapter arrive through OnBlockChangeListener and go straight back
 * to the view model, whose next emission refreshes the list. The observer is registered before the
 * adapter is created, which works because LiveData only delivers to an owner that has started,
 * after onCreate returns.
 */
package com.obsatec.tv.activities

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.NewInstanceFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ChannelBlockAdapter
import app.adapters.ChannelBlockAdapter.OnBlockChangeListener
import app.guide.runOnMainThreadDelayed
import app.viewmodel.BlockedChannelsViewModel
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.kuali.R
import base.BaseStreamingActivity

class ChannelsBlockedActivity : BaseStreamingActivity(), OnBlockChangeListener {

    private lateinit var mChannelsBlockedAdapter: ChannelBlockAdapter
    private lateinit var mChannelBlockViewModel: BlockedChannelsViewModel
    private val rvChannel: RecyclerView get() = findViewById(R.id.rvChannel)

    private fun updateChannels(channels: ArrayList<VmxChannel>) {
        mChannelsBlockedAdapter.setChannels(channels)

        // The scroll target is one past the SDK's current channel index, so a current index of 3
        // scrolls to and focuses adapter position 4.
        val currentIndex = StreamingSdk.instance.currentChannelIndex
        val targetIndex = currentIndex + 1

        val recyclerView = rvChannel

        // Scrolling first lets the target row be laid out; findViewHolderForAdapterPosition
        // returns null for rows that are not bound.
        recyclerView.scrollToPosition(targetIndex)

        // The focus lookup is deferred rather than run inline after the scroll; if the row is
        // still unbound when it runs, the lookup yields null and focus is left as it was.
        runOnMainThreadDelayed({
            recyclerView.findViewHolderForAdapterPosition(targetIndex)?.let { vh ->
                (vh as ChannelBlockAdapter.ChannelViewHolder).requestRowFocus()
            }
        }, 0)
    }

    override fun onBlockAllChanged(blockAll: Boolean) {
        // True marks every channel blocked and false clears all blocks; the adapter's rows are
        // refreshed by the resulting channels emission, not here.
        if (blockAll) {
            mChannelBlockViewModel.blockAllChannels()
        } else {
            mChannelBlockViewModel.clearBlockedChannels()
        }
    }

    override fun onChannelBlockChanged(channel: VmxChannel) {
        mChannelBlockViewModel.updateBlockState(channel)
    }

    override fun onBackPressed() {
        // ParentalControlsActivity is started before super.onBackPressed(), which finishes this
        // screen, so back always lands on a new parental controls screen.
        val intent = Intent(this@ChannelsBlockedActivity, ParentalControlsActivity::class.java)
        startActivity(intent)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_channels_blocked)

        mChannelBlockViewModel =
            ViewModelProvider(this, NewInstanceFactory()).get(BlockedChannelsViewModel::class.java)

        mChannelBlockViewModel.channels.observe(this) { channelsList ->
            if (channelsList != null) {
                updateChannels(channelsList)
            }
        }

        val linearLayoutManager = LinearLayoutManager(this)
        // The adapter starts empty and is filled by the first channels emission; this activity is
        // its block-change listener.
        mChannelsBlockedAdapter = ChannelBlockAdapter(ArrayList<VmxChannel>(), this).apply {
            rvChannel.layoutManager = linearLayoutManager
            rvChannel.adapter = this
        }
    }

    companion object {
        private val TAG = ChannelsBlockedActivity::class.simpleName
    }
}
