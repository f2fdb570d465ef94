package app.repository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import cache.ChannelCache
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DvrProgram
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.ProgramDetailsResponse
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxChannelsResponse
import com.obsatec.streaming.player.StreamingSdk
import guide.GuideRepository
import storage.AppPreferences
import app.guide.postValueSafely
import app.guide.retrySingleWithCount
import app.guide.retryWithCount
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * This class is a singleton.
 *
 * It handles all channel and corresponding program data, including data storage and retrieval
 * and program data updating and refreshing.
 *
 */
class ChannelManager {
    companion object {
        private val TAG = ChannelManager::class.simpleName

        private var manager: ChannelManager? = null

        private fun create(): ChannelManager {
            return ChannelManager()
        }

        val instance: ChannelManager
            @JvmName("instance") get() = getOrCreate()

        fun getInstance() = getOrCreate()

        fun getOrCreate(): ChannelManager {
            // The second null check inside the lock stops two threads that both saw null from
            // building two instances.
            return manager ?: synchronized(this) {
                manager ?: create().also { manager = it }
            }
        }

    }

    private var selectedProgramDetails: ProgramDetails? = null
    private var selectedDvrProgram: DvrProgram? = null
    /**
     * Starts at 0, so a first channel whose ID is 0 is never posted by setCurrentChannel.
     */
    private var currentChannelId: Long = 0

    private val programsMutable: MediatorLiveData<LinkedHashMap<Long, ProgramDetails>> by lazy {
        MediatorLiveData<LinkedHashMap<Long, ProgramDetails>>()
    }

    private val channelsMutable: MutableLiveData<ArrayList<VmxChannel>> by lazy {
        MutableLiveData<ArrayList<VmxChannel>>()
    }

    private val programsMediator: MediatorLiveData<LinkedHashMap<Long, ProgramDetails>> by lazy {
        MediatorLiveData<LinkedHashMap<Long, ProgramDetails>>()
    }

    private val selectedChannelMutable: MutableLiveData<VmxChannel> by lazy {
        MutableLiveData<VmxChannel>()
    }

    private val selectedProgramMutable: MutableLiveData<ProgramDetails> by lazy {
        MutableLiveData<ProgramDetails>()
    }

    private val disposables: CompositeDisposable by lazy { CompositeDisposable() }

    /**
     * False both before channels load and after clearSelection posts null.
     */
    val hasChannels: Boolean
        get() = !channelsMutable.value.isNullOrEmpty()

    init {
        // Once channels are loaded, select the initial channel and prefetch the program details
        // around the current channel
        programsMutable.addSource(channelsMutable) { channels ->
            if (channels?.isNotEmpty() == true) {
                selectInitialChannel(channels)
                prefetchNeighbourChannels(channels)
            }
        }
        // The emitted value is ignored; restoreSavedChannels reads programsMutable.value itself.
        programsMediator.addSource(programsMutable) { restoreSavedChannels(AppPreferences.recentlyWatched) }
    }

    /**
     * Load the channels from the network.
     *
     * @param callback Called with the sorted channels when the request is successfully retrieved
     */
    fun loadChannels(
        callback: ((ArrayList<VmxChannel>) -> Unit)?
    ) {
        Log.d(TAG, "Making channels call")
        // If the player component or its API is null, the chain is null, no request is made and
        // nothing is tracked.
        val disposable =
            BaseApplication.getInstance().playerComponent?.programApi()
                ?.getChannels()
                ?.retrySingleWithCount(5, 5000)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({
                    onChannelsResponse(it, callback)
                }) {
                    it.printStackTrace()
                }
        disposable?.let { it.addTo(disposables) }
    }

    /**
     * Parse the channels call response, and store the list of channels sorted by channel number.
     *
     * If unsuccessful, the error is reported to the SDK.
     * @param response Channels call response
     * @param callback Called when the channel request is successfully retrieved
     */
    private fun onChannelsResponse(
        response: VmxChannelsResponse,
        callback: ((ArrayList<VmxChannel>) -> Unit)?
    ) {
        when (response.success) {
            true -> {
                if (response.channels.isNullOrEmpty()) {
                    Log.e(TAG, "Get Channels Response isNullOrEmpty = true")
                    //report error,
                    StreamingSdk.reportError(1006)
                } else {
                    Log.e(TAG, "Channels loaded, size = ${response.channels.size}")
                    val channels = ArrayList<VmxChannel>()
                    // Ascending by channel number; the callback gets this same sorted list.
                    channels.addAll(response.channels.sortedWith(ChannelNumberComparator()))
                    setChannels(channels)
                    GuideRepository.getInstance(BaseApplication.getInstance()).checkGuideData()
                    ChannelCache.clear()
                    callback?.invoke(channels)
                }
            }
            false -> {
                //report error,
                StreamingSdk.reportErrorWithMessage(
                    response.errorCode,
                    response.message
                )
                Log.d(TAG, "Get Channels Response Unsuccessful ")

            }
        }
    }

    private class ChannelNumberComparator : Comparator<VmxChannel> {
        override fun compare(o1: VmxChannel, o2: VmxChannel): Int {
            return compareValues(o1.number, o2.number)
        }
    }

    /**
     * Make a request to get the program details then handle the response.
     *
     * On error, another request is scheduled after a random delay of one to five minutes.
     * @param channelId Channel ID to make the request with
     */
    private fun fetchProgramDetails(channelId: Long) {
        BaseApplication.getInstance().playerComponent?.epgRepository()
            ?.getProgramDetails(channelId)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.doOnError {
                // Random.nextLong excludes the upper bound, giving a delay of 60000 to 299999 ms,
                // so retries for many channels are spread out.
                val minimumBackoff: Long = TimeUnit.MINUTES.toMillis(1)
                val maximumBackoff: Long = TimeUnit.MINUTES.toMillis(5)
                val retryDelay = Random.nextLong(minimumBackoff, maximumBackoff)
                scheduleUpdate(channelId, retryDelay)
            }
            ?.subscribe({ handleProgramDetailsResponse(it) }) { e -> handleResponseError(e) }
            ?.let { it.addTo(disposables) }
    }

    /**
     * Respond to a response from the program details call.
     *
     * If successful, store the program by channel ID in the ongoing programs data and schedule
     * the next update shortly after the program ends. If nothing is selected and the program
     * belongs to the selected channel, post it as the selected program. Then refresh the programs
     * live data. If unsuccessful, log the error.
     *
     * @param response Response from the program details call
     */
    private fun handleProgramDetailsResponse(response: ProgramDetailsResponse?) {
        Log.d(TAG, "Response: $response")
        var errorMessage = "Program details call failed"
        if (response != null) {
            if (response.success) {
                val details = response.programDetails
                if (details != null) {
                    details.srcType = 1
                    // A successful response is expected to carry an end time; a null here throws.
                    val endTime = details.endTime!!
                    val minimumBackoff = TimeUnit.SECONDS.toMillis(5)
                    val maximumBackoff = TimeUnit.SECONDS.toMillis(20)
                    // Jitter of 5000 to 19999 ms keeps many channels from refreshing at the same
                    // instant.
                    val retryDelay = Random.nextLong(minimumBackoff, maximumBackoff)
                    // The delay equals endTime - now + jitter. For example, with the end 600000 ms
                    // away and a jitter of 10000, the refresh runs 610000 ms from now, just after
                    // the program ends.
                    scheduleUpdate(details.channelId, endTime - (System.currentTimeMillis() - retryDelay))
                    // Requires the placeholder grid from prefetchNeighbourChannels to be stored
                    // already.
                    val ongoingPrograms = programsMutable.value!!

                    // The map is changed in place; refreshPrograms then re-posts it so observers
                    // see the change.
                    ongoingPrograms[details.channelId] = details
                    // A program or DVR program the user selected takes priority; background
                    // updates only replace the selection when neither is set.
                    if (selectedProgramDetails == null && selectedDvrProgram == null) {
                        // Requires a selected channel, which selectInitialChannel sets before any
                        // details are fetched.
                        val selectedChannel = selectedChannelMutable.value!!
                        if (selectedChannel.id == details.channelId) {
                            postSelectedProgram(details)
                        }
                    }
                    refreshPrograms()
                }
                return
            }
        } else {
            errorMessage = "Response is null"
        }
        Log.e(TAG, errorMessage)
    }

    /**
     * Request fresh program details for every cached program that has already ended.
     */
    fun reloadExpiredPrograms() {
        val programs = programsMutable.value
        if (programs != null) {
            val now = System.currentTimeMillis()
            // Placeholders have no end time, so they never count as expired.
            val expiredDetails = programs.values.filter { it.endTime?.let { endTime -> now > endTime } ?: false }
            if (expiredDetails.isNotEmpty()) {
                expiredDetails.forEach { fetchProgramDetails(channelId = it.channelId) }
            }
        }
    }

    private fun handleResponseError(e: Throwable?) {
        Log.e(TAG, "handleResponseError: $e")
    }

    /**
     * Log errors from `Observable.Timer`.
     *
     * @param error Error from `Observable.Timer`
     */
    private fun handleTimerError(error: Throwable) {
        Log.e(TAG, "Error in Observable Timer: $error")
    }

    /**
     * Set the current channel based on the channel list [channels].
     *
     * The channel whose ID matches the SDK's last channel is used, otherwise the first channel.
     * @param channels List of available channels
     */
    private fun selectInitialChannel(channels: ArrayList<VmxChannel>) {
        val channel = channels.firstOrNull { it.id == StreamingSdk.savedChannelId }
        // Callers pass a non-empty list (checked in the init source), so index 0 exists.
        val selectedChannel = channel ?: channels[0]
        setCurrentChannel(selectedChannel)
    }

    /**
     * Prefetch program details around the current channel.
     *
     * A placeholder [ProgramDetails][com.obsatec.streaming.model.ProgramDetails] is created for
     * every channel and stored in the programs data, which is mapped by channel IDs. Then program
     * details are requested for the channels ordered by their distance from the current channel index.
     * @param channels List of available channels
     */
    private fun prefetchNeighbourChannels(channels: ArrayList<VmxChannel>) {
        val grid = LinkedHashMap<Long, ProgramDetails>()
        val prefetchChannels = ArrayList<VmxChannel>()
        val currentIndex = StreamingSdk.currentChannelIndex
        channels.getOrNull(currentIndex)?.let { prefetchChannels.add(it) }
        // The loop index is used as a distance from currentIndex. For 5 channels with currentIndex
        // 2, the order is 2, 3, 1, 4, 0. Out-of-range indexes are skipped and the contains check
        // stops duplicates.
        channels.forEachIndexed { index, channel ->
            if (index != 0) {
                val channelNext = channels.getOrNull(currentIndex + index)
                val channelPrev = channels.getOrNull(currentIndex - index)
                if (channelNext != null && !prefetchChannels.contains(channelNext)) {
                    prefetchChannels.add(channelNext)
                }
                if (channelPrev != null && !prefetchChannels.contains(channelPrev)) {
                    prefetchChannels.add(channelPrev)
                }
            }
            // Every channel gets a placeholder, including index 0, where the neighbour step is
            // skipped.
            val details = ProgramDetails()
            details.srcType = 1
            details.channelId = channel.id
            details.channelNumber = channel.number.toString()
            details.iconUrl = channel.iconUrl
            grid[channel.id] = details
        }
        // Placeholders are stored before any details are requested, because
        // handleProgramDetailsResponse writes into this map.
        postValueSafely(programsMutable, grid)
        Observable.fromIterable(prefetchChannels)
            .subscribeOn(Schedulers.io())
            .retryWithCount(5, 5000)
            .flatMap { channel -> BaseApplication.getInstance().playerComponent?.epgRepository()?.getProgramDetailsFor(channel) }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.retryWithCount(5, 5000)
            ?.subscribe({ handleProgramDetailsResponse(it) }) { handleResponseError(it) }
            ?.let { it.addTo(disposables) }
    }

    /**
     * Post the given program to the selected program data, which is observed.
     *
     * @param program Program details object
     */
    fun postSelectedProgram(program: ProgramDetails) {
        postValueSafely(selectedProgramMutable, program)
    }

    /**
     * Re-post the current programs data so that observers are notified.
     */
    private fun refreshPrograms() {
        // Posts the same map instance again, so observers holding it see the in-place edits.
        postValueSafely(programsMutable, programsMutable.value)
    }

    /**
     * Plan a future update of a channel's program data.
     *
     * If the delay is negative, no update is scheduled.
     *
     * @param channelId Channel ID of the program which needs to be updated
     * @param delayMs Delay time for the next call, when it will be sent
     */
    private fun scheduleUpdate(channelId: Long, delayMs: Long) {
        // A negative delay means the program has already ended, or device and server clocks
        // disagree; no update is scheduled.
        if (delayMs < 0) {
            Log.e(
                TAG,
                "Not scheduling an update call for channel $channelId because this program has " +
                        "already ended or device time is out of sync with server time"
            )
            return
        }
        Observable.timer(delayMs, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fetchProgramDetails(channelId) }) { e -> handleTimerError(e) }
            .let { it.addTo(disposables) }
    }

    /**
     * Set the given channel as the new current channel.
     *
     * The channel is only posted when it differs from the current one.
     *
     * @param channel Channel object
     */
    private fun setCurrentChannel(channel: VmxChannel) {
        if (channel.id != currentChannelId) {
            postValueSafely(selectedChannelMutable, channel)
        }
        // Recorded even when nothing is posted, so repeated selection of the same channel stays
        // silent.
        currentChannelId = channel.id
    }

    /**
     * Find a channel by ID.
     *
     * @param channelId Channel ID to search for
     * @return Matching channel, or null if not found
     */
    fun findChannelById(channelId: Long): VmxChannel? {
        return channels.value?.let { it.firstOrNull { channel -> channel.id == channelId } }
    }

    /**
     * Correlate the saved list of channels and the current program list.
     *
     * Iterate through the saved list and establish the program list that contains entries
     * for all channels in this list, filled with the currently loaded program details.
     *
     */
    fun restoreSavedChannels(savedList: RecentQueue<Long>) {
        // Without the program grid there is nothing to correlate, so nothing is posted.
        val list = programsMutable.value ?: run {
            Log.d(TAG, "Making channels call")
            return
        }
        // Insertion order keeps the saved order. Saved IDs with no loaded details stay null, and
        // loaded channels that were not saved are dropped.
        val grid = LinkedHashMap<Long, ProgramDetails?>()
        savedList.toList().forEach { savedChannelId ->
            grid[savedChannelId] = null
        }
        list.keys.forEach { channelId ->
            if (grid.containsKey(channelId)) {
                grid[channelId] = list[channelId]
            }
        }
        postValueSafely(programsMediator, grid)
    }

    /**
     * Clear the selected program data and the channel list, and clear all pending requests.
     *
     */
    fun clearSelection() {
        selectedProgramDetails = null
        selectedDvrProgram = null
        // Posting null makes hasChannels false and findChannelById return null.
        postValueSafely(channelsMutable, null)
        disposables.clear()
    }

    /**
     * Set the channel of the given program as the new current channel, if it is found.
     * @param selectedProgram
     */
    fun selectProgram(selectedProgram: ProgramDetails) {
        val channel = findChannelById(selectedProgram.channelId)
        if (channel != null) {
            setCurrentChannel(channel)
        }
    }

    fun setChannels(channels: ArrayList<VmxChannel>) {
        postValueSafely(channelsMutable, channels)
    }

    val channels: LiveData<ArrayList<VmxChannel>> get() {
        return channelsMutable
    }

    fun setSelectedDvrProgram(dvrProgram: DvrProgram?) {
        selectedDvrProgram = dvrProgram
    }

    fun setSelectedProgram(selectedProgram: ProgramDetails?) {
        selectedProgramDetails = selectedProgram
    }

    fun getSelectedProgramDetails(): ProgramDetails? {
        return selectedProgramDetails
    }

    fun getSelectedDvrProgram(): DvrProgram? {
        return selectedDvrProgram
    }

    val selectedChannel: MutableLiveData<VmxChannel> get() {
        return selectedChannelMutable
    }

    val selectedProgramLive: LiveData<ProgramDetails> get() {
        return selectedProgramMutable
    }

    val programs: LiveData<LinkedHashMap<Long, ProgramDetails>> get() {
        return programsMutable
    }

    val programsLive: LiveData<LinkedHashMap<Long, ProgramDetails>> get() {
        return programsMediator
    }
}
