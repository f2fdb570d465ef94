/*
 * A singleton facade that drives one StreamPlayer for live channels, lookback programs and DVR
 * recordings, and ties it to session authentication, the channel list and stored preferences. Host
 * lifecycle events arrive in onStateChanged. Create builds the player, the session disposable and
 * the analytics controller; start either authenticates or resumes; stop and destroy stop playback
 * and tear everything down. A successful session stores the DNS extension entries and loads the
 * channels, whose callback calls resumePlayer to choose between the last stream and the saved
 * channel. Each play path reports a start to the analytics controller, then builds a StreamSource
 * whose type (1 live, 2 program, 3 DVR) resumeLastStream later reads back.
 */
package com.obsatec.streaming.player

import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import app.base.NetworkAwareActivity
import app.connection.CookieJarHolder
import app.guide.DeviceInfo
import app.guide.EventBus
import app.guide.Logger
import app.guide.ifNotNull
import app.repository.ChannelManager
import app.repository.RecentQueue
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DnsExt
import com.obsatec.streaming.model.DvrProgram
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.PreferredChannel
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.SessionResponse
import com.obsatec.streaming.model.StreamingAnalytics
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.player.StreamPlayer.StreamSource
import dns.DnsRepository
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.text.Cue
import com.obsatec.tv.kuali.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import guide.GuideRepository
import n5.DvrRecording
import storage.AppPreferences
import storage.SessionManager
import java.util.Locale

/**
 * Acts as both the lifecycle observer and the player's callback, so initialize registers this same
 * object on the player through setCallback.
 */
object StreamingSdk : LifecycleEventObserver, StreamPlayer.PlaybackCallback {
    /**
     * Returns the object itself, for callers that read the singleton through a getter.
     */
    val instance get() = this

    /**
     * Receives forwarded player events. Only one listener is held at a time: setListener replaces
     * it and shutdown clears it.
     */
    interface SdkListener {
        fun onPlayingChanged(playing: Boolean)
        /**
         * The program passed here is the snapshot taken when playback last stopped playing, not
         * the program the player reports.
         */
        fun onPositionChanged(position: Long, program: ProgramDetails?)
        fun onPlaybackStateChanged(playing: Boolean, state: Int)
        fun onPlayerError(message: String)
        fun onTracksChanged(tracks: List<Cue>?)
        fun onPlaybackEnded()
    }

    private val TAG = StreamingSdk::class.simpleName
    val eventBus = EventBus()

    /**
     * Set by initialize and reset to false once playback reaches STATE_READY with playWhenReady,
     * so isStarted only shows that initialize ran since the last ready state.
     */
    private var initialized: Boolean = false
    private var listener: SdkListener? = null
    private var player: StreamPlayer? = null
    private var authDisposable: CompositeDisposable? = null
    private var analytics: PlaybackController? = null
    /**
     * Snapshot of the selected program, taken in onPlayingChanged when playback stops playing.
     */
    private var currentProgram: ProgramDetails? = null

    /**
     * Can be called repeatedly (from ON_CREATE and from authenticate). Each member is built only
     * while it is null, so an existing player, disposable or controller is kept.
     */
    fun initialize() {
        initialized = true

        // Initialize player
        if (player == null) {
            player = StreamPlayer(
                BaseApplication.getInstance(),
                Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            player?.setCallback(this)
        }

        // Initialize authentication manager
        if (authDisposable == null) {
            authDisposable = CompositeDisposable()
        }

        // Initialize analytics
        if (analytics == null) {
            val component = BaseApplication.getInstance().playerComponent
            // Can stay null when playerComponent is null. Every analytics-dependent path checks
            // for null and skips its work silently.
            analytics = component?.playbackController
        }
    }

    fun resumeOnStart() {
        // NOT or FAILED sessions authenticate again and SUCCESS resumes playback; any other state
        // does nothing here.
        when (BaseApplication.getSessionManager().getState()) {
            SessionManager.SessionState.NOT, SessionManager.SessionState.FAILED -> authenticate("SDK ON_START")
            SessionManager.SessionState.SUCCESS -> resumePlayer()
            else -> {}
        }
    }

    /**
     * Order: broadcast the finish action, reset the session, clear the channel selection, dispose
     * of in-flight session requests and release the player. The references are then nulled so the
     * next initialize builds fresh ones.
     */
    fun shutdown() {
        BaseApplication.getInstance().sendBroadcast(
            Intent().setAction("com.obsatec.ACTION_FINISH"))
        BaseApplication.getSessionManager().resetState()
        ChannelManager.getOrCreate().clearSelection()

        authDisposable?.dispose()
        releasePlayer()
        setListener(null)
        player?.clearCallback(this)
        DeviceInfo.clearCache()
        // Only expired guide entries are deleted here; clearAll deletes every entry.
        GuideRepository.getInstance(BaseApplication.getInstance()).deleteExpired()
        analytics = null
        player = null
        authDisposable = null

        DnsRepository.getInstance().clear()
    }

    fun resumePlayer() {
        // Needs a player, a loaded channel list and the app in the foreground. An early return
        // because channels are missing is recovered when requestChannels finishes loading and
        // calls this again.
        if (player == null || !hasChannels() || !BaseApplication.getInstance().isForeground) {
            Logger.debug("resumePlayer: Don't have channels yet. Returning.")
            return
        }

        // A program or DVR stream is handled first. For live playback, a player already in
        // STATE_READY still holds the stream, so only the analytics start is reported again before
        // resuming; otherwise the saved channel is started from scratch.
        if (!resumeLastStream()) {
            val caughtUp = (playerState?.playbackState == Player.STATE_READY)
            if (caughtUp) {
                resumeSavedChannel()
                resume()
            } else playSavedChannel()
        } else {
            Logger.debug("resumePlayer: Returning and Resuming LastStream")
        }
    }

    fun pausePlayer() {
        player?.pausePlayback()
    }

    fun pause() {
        player?.pausePlayback()
    }

    fun resume() {
        player?.resumePlayback()
    }

    /**
     * Keeps the player reference; only shutdown nulls it afterwards.
     */
    fun releasePlayer() {
        Logger.debug("AMK releasePlayer")
        player?.clearCallback(this)
        player?.stopAll()
        player?.release()
    }

    private fun hasChannels() = ChannelManager.getOrCreate().hasChannels
    val isStarted get() = initialized

    fun setListener(listener: SdkListener?) {
        this.listener = listener
    }

    val liveChannels: LiveData<ArrayList<VmxChannel>> get() = ChannelManager.getOrCreate().channels
    val playerState: Player? get() = player?.player
    val playerPosition get() = player?.lastPosition

    /**
     * Returns an empty list when the component lookup throws IllegalArgumentException or no
     * channel repository is available; otherwise the result of fetchPreferred(10).
     */
    fun getPreferredChannels(): List<PreferredChannel> {
        Logger.log("getPreferredChannelsRxSingle")
        val channelRepository = try {
            val component = BaseApplication.getInstance().playerComponent
            component?.channelRepository
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            return emptyList()
        }

        return if (channelRepository != null) {
            channelRepository.fetchPreferred(10)
        } else {
            emptyList()
        }
    }

    /**
     * True while a lookback program or a DVR recording is selected in ChannelManager;
     * isTimeShifted is the same check.
     */
    fun hasActiveContent() = isProgramActive || isDvrActive
    val isTimeShifted get() = hasActiveContent()
    val isProgramActive get() = programDetails != null
    val isDvrActive get() = dvrProgram != null

    /**
     * Read from ChannelManager on every access rather than cached here.
     */
    val programDetails: ProgramDetails?
        get() = ChannelManager.getOrCreate().getSelectedProgramDetails()

    val dvrProgram: DvrProgram?
        get() = ChannelManager.getOrCreate().getSelectedDvrProgram()

    /**
     * Reads the current LiveData value, which can be null before anything has been emitted.
     */
    fun getCurrentProgram(): ProgramDetails? {
        return ChannelManager.getOrCreate().selectedProgramLive.value
    }

    /**
     * Stores the preference, then applies it to the loaded tracks. With no tracks yet, only the
     * preference is saved, and onTracksChanged applies it later.
     */
    fun setAudioLanguage(lang: String?) {
        AppPreferences.setSapPreferredLang(lang)
        selectAudioLanguage(lang)
    }

    fun setSubtitleLanguage(lang: String?) {
        AppPreferences.setPreferredCcLang(lang)
        selectSubtitleLanguage(lang)
    }

    /**
     * Only stores the flag; track selection is not changed here.
     */
    fun setCaptionsEnabled(enabled: Boolean) {
        AppPreferences.setCcOn(enabled)
    }

    val isCaptionsEnabled get() = AppPreferences.isCcOn()

    fun getAudioLanguage(): String {
        return AppPreferences.getSapPreferredLang()
    }

    fun getSubtitleLanguage(): String {
        return AppPreferences.getPreferredCcLang()
    }

    fun setSapEnabled(enabled: Boolean) {
        AppPreferences.setSapOn(enabled)
    }

    fun isSapEnabled() = AppPreferences.isSapOn()
    fun getSubtitleTracks() = player?.textTrackList
    fun getAudioTracks() = player?.audioTrackList

    fun clearAll() {
        AppPreferences.clear()
        GuideRepository.getInstance(BaseApplication.getInstance()).deleteAll()
    }

    /** Logs out: the stored credentials and settings, the guide, the session state and its cookie go. */
    fun clearAuthState() {
        clearAll()
        BaseApplication.getSessionManager().resetState()
        CookieJarHolder.clear()
    }

    fun setAnalyticsCallback(callback: ((StreamingAnalytics) -> Unit)?) {
        analytics?.setAnalyticsListener(callback)
    }

    fun refreshSubtitleLanguage() {
        selectSubtitleLanguage(AppPreferences.getPreferredCcLang())
    }

    fun refreshAudioLanguage() {
        selectAudioLanguage(AppPreferences.getSapPreferredLang())
    }

    fun selectSubtitleTrack(trackIndex: Int) {
        player?.selectTextTrack(trackIndex)
    }

    fun selectAudioTrack(trackIndex: Int) {
        player?.selectAudioTrack(trackIndex)
    }

    /**
     * Fallback chain: exact language ignoring case, then the device locale language (compared with
     * case), then index 0. Example: "es" with tracks [en, ES] picks 1; null with tracks [en, de]
     * on a French device picks 0.
     */
    fun selectAudioLanguage(language: String?) {
        val tracks = getAudioTracks()
        if (tracks.isNullOrEmpty()) return
        var trackIndex = tracks.indexOfFirst { track -> track.language.equals(language, ignoreCase = true) }

        // Try default language if no match
        if (trackIndex < 0) trackIndex = tracks.indexOfFirst { track ->
            track.language == Locale.getDefault().language
        }

        // Default to the first available track
        if (trackIndex < 0) trackIndex = 0
        selectAudioTrack(trackIndex)
    }

    /**
     * Same fallback chain as the audio selection, applied to text tracks.
     */
    fun selectSubtitleLanguage(language: String?) {
        val tracks = getSubtitleTracks()
        if (tracks.isNullOrEmpty()) return
        var trackIndex = tracks.indexOfFirst { track -> track.language.equals(language, ignoreCase = true) }

        // Try default language if no match
        if (trackIndex < 0) trackIndex = tracks.indexOfFirst { track ->
            track.language == Locale.getDefault().language
        }

        // Default to the first available track
        if (trackIndex < 0) trackIndex = 0
        selectSubtitleTrack(trackIndex)
    }

    /**
     * A full queue is replaced by a new queue holding only this id, so history restarts instead of
     * dropping the oldest entry. The result goes to ChannelManager first, then is persisted.
     */
    fun saveLastChannelId(channelId: Long) {
        var selections = AppPreferences.recentlyWatched
        if (selections.isFull) selections = RecentQueue()
        selections.add(channelId)
        ChannelManager.getOrCreate().restoreSavedChannels(selections)
        AppPreferences.setRecentlyWatched(selections)
    }

    /**
     * Skipped silently without a player or an analytics controller; callback may be null.
     */
    fun startDvrPlayback(recordingId: String, callback: PublishSubject<DvrRecording>?) {
        val streamPlayer = player
        val controller = analytics
        if (streamPlayer != null && controller != null) {
            controller.dvrPlayStart(recordingId, streamPlayer, callback)
        }
    }

    private fun findChannel(channelId: Long): VmxChannel? {
        return ChannelManager.getOrCreate().findChannelById(channelId)
    }

    /**
     * Takes the channel id from the selected recording, else the selected program, else the saved
     * channel, and returns its list index. Returns 0 when the list is not loaded or the id is
     * absent. Example: saved id 42 at position 3 gives 3.
     */
    val currentChannelIndex: Int get() {
        val channels = ChannelManager.getOrCreate().channels.value
        if (channels != null) {
            var channelId: Long? = null
            val recording = ChannelManager.getOrCreate().getSelectedDvrProgram()
            if (recording != null) channelId = recording.channelId else {
                val program = ChannelManager.getOrCreate().getSelectedProgramDetails()
                if (program != null) channelId = program.channelId else channelId = savedChannelId
            }

            var selected: VmxChannel? = null
            // find keeps the first match in selected, and indexOf returns that match's position.
            if (channels.find { channelId == it.id }.also { selected = it } != null)
                return channels.indexOf(selected)
        }

        return 0
    }

    val savedChannelId: Long
        get() = AppPreferences.getLastPlayedChannel()

    fun playSavedChannel() {
        val channel = getSavedChannel()
        if (channel != null) {
            playChannel(channel)
        }
    }

    /**
     * Ids of 0 or less count as no saved channel. Only the analytics start is reported; the stream
     * itself is untouched.
     */
    fun resumeSavedChannel() {
        val channelId = savedChannelId
        if (channelId > 0) reportChannelStart(channelId)
    }

    fun reportChannelStart(channelId: Long) {
        val streamPlayer = player
        if (streamPlayer != null) {
            val controller = analytics
            if (controller != null) {
                val type = BaseApplication.getInstance().appConfig.playerType
                controller.playStart(channelId, type, streamPlayer)
            }
        }
    }

    /**
     * Position 0 makes startStreamAtPosition use startStream rather than a seek.
     */
    fun playChannel(vmxChannel: VmxChannel) {
        playChannelAt(vmxChannel, 0)
    }

    /**
     * The analytics start is reported before the stream starts, and the channel is saved as last
     * played only afterwards.
     */
    fun playChannelAt(vmxChannel: VmxChannel, position: Long) {
        val channelId = vmxChannel.id
        reportChannelStart(channelId)
        startStreamAtPosition(buildChannelRequest(vmxChannel), position)
        AppPreferences.setLastPlayedChannel(channelId)
    }

    /**
     * Type 1 marks live, which resumeLastStream ignores. A null videoType, strategy or streamId
     * becomes 0; startTime is unset and the title is empty.
     */
    private fun buildChannelRequest(channel: VmxChannel): StreamSource {
        val request = StreamSource()
        channel.videoSrc?.let { request.url = it }
        request.sourceType = channel.videoType ?: 0
        request.startOffset = channel.segmentSize
        request.startTime = C.TIME_UNSET
        request.type = 1
        request.streamCategory = channel.strategy ?: 0
        request.streamId = channel.streamId ?: 0
        request.drmScheme = channel.drmScheme
        request.title = ""
        return request
    }

    fun getSavedChannel(): VmxChannel? {
        return findChannel(AppPreferences.getLastPlayedChannel())
    }

    /**
     * The program is converted and played as a DVR recording, so its stream carries type 3.
     */
    fun playProgram(program: ProgramDetails, position: Long) {
        playDvrProgram(program.toDvrProgram(), position)
    }

    /**
     * Storing the selection makes isDvrActive true, which also selects dvrError in onError.
     * Analytics only start when the recording has an id; a null position is treated as 0.
     */
    fun playDvrProgram(dvrProgram: DvrProgram, position: Long?) {
        ChannelManager.getOrCreate().setSelectedDvrProgram(dvrProgram)
        dvrProgram.id?.let {
            startDvrPlayback(it, null)
        }

        startStreamAtPosition(buildDvrRequest(dvrProgram), position ?: 0)
    }

    /**
     * Marks the program selected, reports a lookback start for its channel and start time, then
     * plays a type 2 stream.
     */
    fun playProgramAt(program: ProgramDetails, position: Long) {
        ChannelManager.getOrCreate().setSelectedProgram(program)
        startStreamAtTime(program.channelId, program.startTime)
        startStreamAtPosition(buildProgramRequest(program), position)
    }

    fun startStreamAtTime(channelId: Long, startTime: Long) {
        val streamPlayer = player
        val controller = analytics
        if (streamPlayer != null && controller != null) {
            controller.lookbackPlayStart(channelId, startTime, streamPlayer)
        }
    }

    private fun buildProgramRequest(program: ProgramDetails): StreamSource {
        val request = StreamSource()
        program.streamUrl?.let { request.url = it }
        request.sourceType = 0
        // Falls back to 2300 when the program's channel is not in the list.
        request.startOffset = findChannel(program.channelId)?.segmentSize ?: 2300
        request.startTime = program.startTime
        request.type = 2
        request.streamCategory = 1
        request.streamId = 0
        // The channel id is carried as text so resumeLastStream can parse it back with
        // toLongOrNull.
        request.title = program.channelId.toString()
        return request
    }

    private fun buildDvrRequest(program: DvrProgram): StreamSource {
        val request = StreamSource()
        program.streamUrl?.let { request.url = it }
        request.sourceType = 0
        // 2300 is used both when there is no channel id and when that channel is not found.
        request.startOffset = if (program.channelId == null) 2300 else
            findChannel(program.channelId!!.toLong())?.segmentSize ?: 2300
        request.startTime = program.startTime
        request.type = 3
        request.streamCategory = 1
        request.streamId = 0
        // The recording id is carried in the title; resumeLastStream passes it to startDvrPlayback
        // for type 3.
        request.title = program.id
        return request
    }

    /**
     * Positions of 0 or less start the stream normally; positive positions call startStreamAt.
     */
    private fun startStreamAtPosition(request: StreamSource, position: Long) {
        if (position <= 0) player?.startStream(request)
        else player?.startStreamAt(request, position)
    }

    /**
     * Passes false to retryStream; resumeLastStream calls this after reporting analytics again.
     */
    fun disablePlayWhenReady() {
        player?.retryStream(false)
    }

    /**
     * Only types above 1 count. Type 3 treats the title as a recording id; type 2 parses it as a
     * channel id and reuses the stream's startTime. A null title or an unparsable id returns
     * false, so resumePlayer falls back to live handling. The stream is not rebuilt here.
     */
    fun resumeLastStream(): Boolean {
        val lastStream = player?.currentStream
        Log.d("test", "resumePlayer: type = " + lastStream?.type)
        if (lastStream != null && lastStream.type > 1) {
            Logger.debug("resumePlayer: returning as lastStream!!.type == DVR")
            val title = lastStream.title
            if (title != null) {
                when (lastStream.type) {
                    3 -> {
                        startDvrPlayback(title, null)
                        disablePlayWhenReady()
                        return true
                    }
                    2 -> title.toLongOrNull()?.let { id ->
                        startStreamAtTime(id, lastStream.startTime)
                        disablePlayWhenReady()
                        return true
                    }
                    else -> {}
                }
            }
        }
        return false
    }

    /**
     * Both selections are cleared before stopping, so isProgramActive and isDvrActive are false
     * afterwards.
     */
    fun clearPlayback() {
        // Clear current active program
        ChannelManager.getOrCreate().setSelectedDvrProgram(null)
        ChannelManager.getOrCreate().setSelectedProgram(null)
        stopPlayer()
    }

    /**
     * Runs on ON_STOP. The analytics stop is reported before the player is stopped.
     */
    fun stopPlayer() {
        stopAnalytics()
        player?.stopPlayer()
    }

    fun stopAnalytics() {
        val controller = analytics
        if (controller != null) {
            controller.playStop()
        }
    }

    /**
     * Does nothing once channels are loaded, and then resumePlayer is not called from here. After
     * a load, a saved id of 0 is replaced by the first channel's id before resuming.
     */
    fun requestChannels() {
        val hasChannels = hasChannels()
        if (!hasChannels) {
            ChannelManager.getOrCreate().loadChannels { channels ->
                // In case there is no saved channel, default to the first one
                if (AppPreferences.getLastPlayedChannel() == 0L) if (channels.size > 0) {
                    val firstChannel = channels[0]
                    AppPreferences.setLastPlayedChannel(firstChannel.id)
                }
                resumePlayer()
            }
        }
    }

    /**
     * Calls initialize first so the disposable exists even after shutdown nulled it. Success goes
     * to onSessionResponse; failure posts ERROR_SESSION.
     */
    fun authenticate(from: String) {
        initialize()
        Logger.debug("Authenticating user.. from $from")
        authDisposable.ifNotNull { disposable ->
            val sessionManager = BaseApplication.getSessionManager()
            sessionManager.requestSession(
                ::onSessionResponse,
                { reportError(NetworkAwareActivity.ERROR_SESSION) }, disposable)
        }
    }

    /**
     * On success the DNS entries are keyed by base (associateBy keeps the last entry for a
     * repeated base) and channels are requested. On failure the error code and message are posted.
     */
    private fun onSessionResponse(response: SessionResponse) {
        if (response.success) {
            Logger.debug("Authentication successful makeChannelsCall if !hasChannels() ")
            response.dnsExt.ifNotNull { dnsExtList ->
                val dnsMap = dnsExtList.associateBy { it.base }
                setDnsExtMap(dnsMap)
            }
            requestChannels()
        } else {
            reportErrorWithMessage(response.errorCode, response.message)
            Logger.debug("SessionResponse Unsuccessful message = " + response.message)
        }
    }

    /**
     * A null map is only logged. Otherwise it is applied to DnsRepository and persisted for later
     * use.
     */
    fun setDnsExtMap(dnsExtList: Map<String, DnsExt>?) {
        if (dnsExtList == null) {
            Logger.error("##### In setDnsExtMap dnsExtList == null ######")
            return
        }
        DnsRepository.getInstance().setDnsMap(dnsExtList)
        AppPreferences.setLastDnsExtMap(dnsExtList)
    }

    fun reportError(code: Int) {
        reportErrorWithMessage(code, null)
    }

    /**
     * Errors go to eventBus subscribers, not to the SdkListener.
     */
    fun reportErrorWithMessage(code: Int, message: String?) {
        eventBus.post(ErrorEvent(code, message))
    }

    /**
     * Takes the snapshot only when playback stops, so later position updates report the program
     * that was showing at that moment.
     */
    override fun onPlayingChanged(isPlaying: Boolean) {
        if (!isPlaying) currentProgram = getCurrentProgram()
        listener?.onPlayingChanged(isPlaying)
    }
    override fun onProgramChanged(position: Long, program: ProgramDetails?) {
        listener?.onPositionChanged(position, currentProgram)
    }
    /**
     * Reapplies the stored audio and subtitle preferences whenever the player's tracks change.
     */
    override fun onTracksChanged() {
        refreshSubtitleLanguage()
        refreshAudioLanguage()
    }
    override fun onTracksAvailable(tracks: List<Cue>?) {
        listener?.onTracksChanged(tracks)
    }
    /**
     * Only the pairing of playWhenReady with STATE_READY resets initialized.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
        listener?.onPlaybackStateChanged(playWhenReady, state)
        if (playWhenReady) when (state) {
            Player.STATE_READY -> initialized = false
        }
    }
    /**
     * The message depends on the content: DVR is checked before program, otherwise the default.
     * The exception's own message is only logged.
     */
    override fun onError(error: Exception?) {
        Logger.error("SDK: Player Error: ${error?.message}")
        val errorId = when {
            isDvrActive -> R.string.dvrError
            isProgramActive -> R.string.recordingError
            else -> R.string.defaultError }
        listener?.onPlayerError(BaseApplication.getInstance().getString(errorId))
    }
    /**
     * Reported to the listener as the end of playback.
     */
    override fun onRetriesExhausted() {
        listener?.onPlaybackEnded()
    }
    /**
     * DRM license requests are delegated to the analytics controller; returns null when there is
     * none.
     */
    override fun requestKey(streamId: Int, drmScheme: String, payload: String): String? {
        return analytics?.getLicense(streamId, drmScheme, payload)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> initialize()
            Lifecycle.Event.ON_START -> resumeOnStart()
            // Saves the position on pause. ON_RESUME and the other events fall through to the
            // empty branch.
            Lifecycle.Event.ON_PAUSE -> player?.savePosition()
            Lifecycle.Event.ON_STOP -> stopPlayer()
            Lifecycle.Event.ON_DESTROY -> shutdown()
            else -> {}
        }
        Logger.debug("event = $event StreamingSdk authenticatedState = ${BaseApplication.getSessionManager().getState()}")
    }
}
