/*
 * Gives the UI channel and program data from the ChannelManager singleton and passes program
 * selection back to it, keeping no state of its own. Each property is a custom getter, so every
 * read calls ChannelManager.getInstance() again and returns that manager's LiveData. Expired
 * programs are reloaded on resume, but only once this object is registered as an observer of a
 * lifecycle.
 */
package com.obsatec.streaming.viewmodels

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.OnLifecycleEvent
import app.repository.ChannelManager
import app.viewmodel.StreamingViewModel
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel

class HomeViewModel : StreamingViewModel(), LifecycleObserver {

    companion object {
        private val TAG = HomeViewModel::class.simpleName
    }

    private fun reloadExpiredPrograms() {
        ChannelManager.getInstance().reloadExpiredPrograms()
    }

    val channels: LiveData<ArrayList<VmxChannel>> get() {
        return ChannelManager.getInstance().channels
    }

    val currentChannel: LiveData<VmxChannel> get() {
        return ChannelManager.getInstance().selectedChannel
    }

    val programDetails: LiveData<LinkedHashMap<Long, ProgramDetails>> get() {
        return ChannelManager.getInstance().programs
    }

    val upcomingProgramDetails: LiveData<LinkedHashMap<Long, ProgramDetails>> get() {
        return ChannelManager.getInstance().programsLive
    }

    fun selectProgram(selectedProgram: ProgramDetails) {
        ChannelManager.getInstance().selectProgram(selectedProgram)
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onLifeCycleResume() {
        reloadExpiredPrograms()
    }
}
