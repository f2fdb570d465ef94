/*
 * Runs the main player screen. Live channels, programmes and DVR recordings play through the
 * StreamingSdk singleton, and its listener callbacks update the player UI. HomeViewModel supplies
 * the channel list and the recently watched programmes. RecordingViewModel's current programme
 * drives the fading menu overlay. Every tuning request passes through the parental lock check,
 * which comes from keys, links, DVR hand-offs, guide or row selections, or the auto-change timer.
 * A locked target is parked in unlockableChannel or unlockableProgram until PinDialogFragment
 * verifies the PIN. Confirm dialogs are keyed by action strings, which come back through
 * onConfirmed and onCancelled.
 */
package com.obsatec.tv.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.content.ContextCompat
import androidx.leanback.widget.HorizontalGridView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DvrProgram
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.StreamingAnalytics
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.toDvrProgram
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.streaming.viewmodels.HomeViewModel
import com.obsatec.tv.MainMenu
import com.obsatec.tv.fragments.GuideFragment
import com.obsatec.tv.kuali.R

import app.adapters.RecentlyWatchedAdapter
import com.obsatec.tv.activities.BaseActivity
import melterio.MelteRio
import app.channels.PreviewChannels
import display.DisplayUtils
import app.dvr.ConfirmDialogFragment
import app.dvr.PinDialogFragment
import app.guide.DeviceInfo
import app.guide.getFloat
import app.guide.getStringOrEmpty
import app.guide.invokeNoArgMethod
import app.guide.isTrue
import app.guide.letOrElse
import app.guide.runOnMainThreadDelayed
import app.guide.setGone
import app.guide.setInvisible
import app.guide.setVisible
import app.guide.setVisibilityByFlag
import app.images.loadChannelLogo
import storage.AppPreferences
import app.viewmodel.RecordingViewModel
import base.BaseStreamingActivity
import com.google.android.exoplayer2.text.Cue
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Main player screen: live playback, the player overlay menu, the guide and parental-lock checks.
 */
class MainActivity : BaseStreamingActivity(),
    StreamingSdk.SdkListener,
    RecentlyWatchedAdapter.OnRecentlyWatchedListener,
    PinDialogFragment.PinListener,
    ConfirmDialogFragment.ConfirmListener
{
    // Set by pauseShowMenu and cleared when a channel starts. While it is true, isAlreadyPlaying
    // returns false, so tuning to the channel already on screen restarts its stream instead of
    // being ignored.
    private var mPauseShowMenu = false
    // True from initViews until the first non-null channel list arrives. That first delivery
    // re-runs handleIntent, so a link that came before the channels were loaded can still find its
    // channel.
    private var mLoading = false

    private lateinit var mVideoPlayerViewModel: RecordingViewModel
    private lateinit var mHomeViewModel: HomeViewModel
    private lateinit var mRecentlyWatchedAdapter: RecentlyWatchedAdapter

    // Snapshot of the parental-controls switch, taken in onResume. When it is false, no channel
    // counts as locked, whatever blockedChannels holds.
    private var mParentalControlsOn = false
    // Holds the player position captured when playback pauses, and is reset to 0 while playing.
    // onPositionChanged turns a null back into 0.
    private var lastWatchedPosition: Long? = 0L

    // Local state
    private var blockedChannels = hashSetOf<Long>()
    // Holds the running auto-change timer so that a later startAutoChannel call can dispose it
    // before starting a new one.
    private var autoChannelChanger: Disposable? = null

    // Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts during
    // the activity's lifetime.
    private val updateReceiver = SettingsUpdateReceiver()

    // Reacts to any broadcast matching the "ACTION_UPDATE_FROM_SETTINGS" filter set up in onCreate
    // by calling refreshSettings.
    inner class SettingsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshSettings()
        }
    }

    // Channel waiting on an "UNLOCK_CHANNEL" PIN prompt. It is cleared by resetPlayback or after a
    // successful verification.
    private var unlockableChannel: VmxChannel? = null
    // Programme waiting on either "UNLOCK_PROGRAM" or "UNLOCK_DVR". Both share this one field, and
    // the action string returned by the PIN dialog decides which playback path uses it.
    private var unlockableProgram: ProgramDetails? = null

    // The layout must be set before any findViewById call. Both view models are then created with
    // their observers, and the recently watched row gets its adapter.
    private fun initViews() {

        // Set before the HomeViewModel observer is attached, so the first channel list it delivers
        // is treated as the initial load.
        mLoading = true
        setContentView(R.layout.activity_main)

        initVideoPlayerViewModel()
        initHomeViewModel()

        mRecentlyWatchedAdapter = RecentlyWatchedAdapter(arrayListOf(), this)
        // The adapter reports selections back to this activity through onProgramSelected, which
        // tunes to the programme's channel.
        findViewById<RecyclerView>(R.id.mRecentChannelsRecycler).adapter = mRecentlyWatchedAdapter

    }

    // Gets an activity-scoped RecordingViewModel. Its observers follow the activity lifecycle, so
    // they stop when the activity is destroyed.
    private fun initVideoPlayerViewModel() {
        mVideoPlayerViewModel = ViewModelProvider(
            this,
            ViewModelProvider.NewInstanceFactory()
        )[RecordingViewModel::class.java].apply {
            // A new current programme briefly shows the collapsed overlay. This is skipped while
            // the guide or menu is open so browsing is not interrupted.
            currentProgram.observe(this@MainActivity) {program->
                if(program != null && !isNavigating()) { showPlayerOverlay(program) }
            }

            // A non-null value reports a scheduled recording. onRecordingScheduled clears it
            // afterwards so the toast appears only once.
            detailsLiveData.observe(this@MainActivity) {
                if(it!= null){
                    onRecordingScheduled(it)
                }
            }
        }
    }

    private fun initHomeViewModel() {
        mHomeViewModel = ViewModelProvider(
            this,
            ViewModelProvider.NewInstanceFactory()
        )[HomeViewModel::class.java].apply {

            // Waits for a non-null channel list, because tuning needs it: findChannelById and
            // findChannelByNumber return null until it is loaded.
            channels.observe(this@MainActivity) {
                if(it != null) {
                    // Only the first arrival replays the current intent. Later refreshes of the
                    // list do not re-tune.
                    if (isChannelsLoading()) { handleIntent(intent) }
                    mLoading = false
                }
            }
            // Each non-null map of upcoming programme details rebuilds the recently watched row.
            upcomingProgramDetails.observe(this@MainActivity) { if(it != null) {
                updateRecentChannels(it)
            } }
        }
        // HomeViewModel also follows the activity lifecycle as an observer. onDestroy removes it.
        this.lifecycle.addObserver(mHomeViewModel)
    }

    // The root frame gets the key listener and focus, so remote keys reach handleKey when no other
    // view holds focus.
    private fun setupKeyListener() {
        findViewById<FrameLayout>(R.id.main_activity_frame_layout)
            .setOnKeyListener(mKeyListener)
        findViewById<FrameLayout>(R.id.main_activity_frame_layout)
            .requestFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before initViews inflates the layout.
        DeviceInfo.applyFixedDensity(this)

        // The SDK singleton reports its events to this activity and is added as an observer of the
        // activity's lifecycle.
        StreamingSdk.instance.apply {
            setListener(this@MainActivity)
            lifecycle.addObserver(this)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // mLoading becomes true here, before startAutoChannel can schedule channel steps.
        initViews()

        // Register settings receiver
        val filter = IntentFilter().apply {
            addAction("ACTION_UPDATE_FROM_SETTINGS")
        }
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(updateReceiver, filter)

        // Starts a timer only if AppPreferences.autoChannelOn holds a positive value.
        startAutoChannel()
    }

    // Hides the DVR progress bar and clears SDK playback. resetPlayback calls it before every new
    // stream, and onDestroy calls it on teardown.
    private fun stopPlayback() {
        findViewById<LinearLayout>(R.id.exoplayer_progress_layout)?.setGone()
        StreamingSdk.instance.clearPlayback()
    }

    override fun onDestroy() {
        // Playback is cleared before the observers and receiver are detached.
        stopPlayback()

        this.lifecycle.removeObserver(mHomeViewModel)
        unregisterReceiver(updateReceiver)
        super.onDestroy()
    }

    // Leaving the screen cancels any menu fade and leaves the menu expanded but invisible, so it
    // does not reappear half faded.
    override fun onPause() {
        super.onPause()

        val mainMenu = findViewById<MainMenu>(R.id.mPlayerMenu)
        resetMenuVisibility(mainMenu)

    }

    // Only replaces the stored intent. onResume, which follows for a running activity, then passes
    // the new intent to handleIntent.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        
        intent?.let { newIntent ->
            setIntent(newIntent) // This replaces the current intent, making getIntent() return the new intent.
        }
    }

    override fun onResume() {
        // Read first, so the link or DVR request handled below meets the channel locks.
        blockedChannels = AppPreferences.blockedChannels.toHashSet()
        mParentalControlsOn = AppPreferences.isParentalControlsOn

        // While the guide or menu is open, the intent is not handled and stays in place. A later
        // onResume, or the first channel load, handles it instead.
        if(!isNavigating()) { handleIntent(intent) }

        super.onResume()

        setupKeyListener()

        // Binds the SDK player to the views only if the player view has none yet.
        attachPlayer()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start so that a captions change made elsewhere shows when the screen
        // returns.
        updateSubtitles()

    }

    // The system back action takes the same path as KEYCODE_BACK in handleKey.
    override fun onBackPressed() {
        handleBackPress()
    }

    override fun onTracksChanged(trackInfos: List<Cue>?) {}

    // Switches the play button icon. A pause records the SDK position in lastWatchedPosition, and
    // playing resets it to 0.
    override fun onPlayingChanged(playing: Boolean) {
        if (playing) {
            findViewById<ImageView>(R.id.exoplayer_play_button_image_view)
                .setImageResource(R.drawable.ic_pause)
            lastWatchedPosition = 0L
        } else {
            findViewById<ImageView>(R.id.exoplayer_play_button_image_view)
                .setImageResource(R.drawable.ic_play)
            lastWatchedPosition = StreamingSdk.instance.playerPosition
        }
    }

    // The error panel is hidden only when the state is ready and isReady is true. Any ready state
    // still refreshes the overlay if the SDK has started and has a current programme.
    override fun onPlaybackStateChanged(isReady: Boolean, state: Int) {
        if (state == Player.STATE_READY) {
            if (isReady) {
                findViewById<View>(R.id.player_error_message_layout)
                    .visibility = View.GONE
            }

            StreamingSdk.instance.getCurrentProgram()?.let {
                if (StreamingSdk.instance.isStarted) {
                    showPlayerOverlay(it)
                }

            }
        }

    }

    override fun onAudioFocusChange(focusChange: Int) {
        Log.d("MainActivity", "in onAudioFocusChange focusChange = $focusChange")
    }

    override fun onMediaSessionCallback(from: String, obj1: Any?, obj2: Any?, obj3: Any?) {
        Log.d("MainActivity", "in onMediaSessionCallbacks from = $from p1 = $obj1 p2 = $obj2 p3 = $obj3")
    }

    // Resets the menu to hidden and shows the SDK's message in the error panel.
    override fun onPlayerError(msg: String) {
        Log.e("MainActivity",
            "Received channel error event")
        showPlayerMenu(false)
        findViewById<TextView>(R.id.player_error_message_text_view)
            .text = msg
        findViewById<View>(R.id.player_error_message_layout)
            .visibility = View.VISIBLE

    }

    // The no-network dialog is updated before the base class handles the change.
    override fun onNetworkStateChanged(isNetworkAvailable: Boolean) {
        DialogLauncher.updateNoNetworkDialog(isNetworkAvailable, supportFragmentManager, this)
        super.onNetworkStateChanged(isNetworkAvailable)
    }

    // Replays the given programme at a position derived from the wall clock. For example, at
    // 1,000,000 ms with a currentPosition of 400,000, it plays at 600,000. The call passes
    // unlocked as true, so no PIN is asked. The SDK then resumes and the menu opens expanded.
    // Nothing happens if the details or their stream URL are null.
    override fun onPositionChanged(currentPosition: Long, programDetails: ProgramDetails?) {
        if(programDetails != null ) {
            if(lastWatchedPosition == null) { lastWatchedPosition = 0L }
            val dvrProgress = System.currentTimeMillis() - currentPosition
            if(programDetails.streamUrl != null) {
                playProgramAtPosition(programDetails, dvrProgress, true)
                StreamingSdk.instance.resume()
                showPlayerMenu(true)
            }
        }
    }

    // Confirming this dialog returns to the current programme's channel through onConfirmed.
    // Cancelling it stops play-when-ready through onCancelled.
    override fun onPlaybackEnded() {
        ConfirmDialogFragment.showDialog("ACTION_RETRY_OR_RETURN_TO_LIVE", this, supportFragmentManager)
    }

    override fun onForceExit(message: String) {
        DialogLauncher.showForceExitDialog(message, supportFragmentManager, this)
    }

    // Opens the login screen but does not finish this activity.
    override fun onForceLogout(message: String) {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    // Returns null while channels are not loaded or when no number matches. If several channels
    // share a number, the first one in the list wins.
    fun findChannelByNumber(channelNumber: Int?): VmxChannel? {
        val allChannels = mHomeViewModel.channels.value ?: return null
        return allChannels.firstOrNull { it.number == channelNumber }
    }

    // Same lookup by id. It returns null before the channel list exists.
    fun findChannelById(channelId: Long?): VmxChannel? {
        val allChannels = mHomeViewModel.channels.value ?: return null
        return allChannels.firstOrNull { it.id == channelId }
    }

    // The !! throws if the intent has no data, so it is only called after hasTvUri has found a
    // matching URI.
    private fun parseChannelIdFromIntent(intent: Intent?): Long {
        return PreviewChannels.parseIdFromPath(intent?.data!!, 1)
    }

    // Starts a DVR program handed over by DvrActivity, or tunes to the channel of a tv:// link.
    private fun handleIntent(intent: Intent?) {
        if (intent != null) {
            val dvrBundle = intent.getBundleExtra("EXTRA_START_DVR")
            if (dvrBundle != null) {
                // An empty or unparsable string gives a null program, which is handled just below.
                val dvrProgram = dvrBundle.getString("DVR_PROGRAM", "").toDvrProgram()
                val dvrProgress = dvrBundle.getLong("DVR_PROGRESS")
                // Overwriting the extra with a String makes the next getBundleExtra return null.
                // The DVR request therefore runs only once, although onResume calls handleIntent
                // every time.
                intent.putExtra("EXTRA_START_DVR", "null")
                // The extra is already replaced, so a failed parse is reported once and not
                // retried.
                if (dvrProgram == null) {
                    Toast.makeText(this, R.string.toast_cant_retrieve_program, Toast.LENGTH_SHORT).show()
                    return
                }
                playDvrProgram(dvrProgram, dvrProgress)
            } else if (hasTvUri(intent)) {
                // The guide is hidden before tuning so the link's channel shows on screen.
                setGuideVisibility(View.INVISIBLE)
                // Kept until its channel is found: before the channels are loaded, their arrival handles it
                if (tuneById(parseChannelIdFromIntent(intent))) intent.data = null
            }
        }
    }

    // True while the guide or the player menu is showing. Overlay updates and intent handling wait
    // while it holds.
    private fun isNavigating() = isGuideVisible() || isMenuVisible()

    private fun isChannelsLoading(): Boolean {
        return mLoading
    }

    // An unknown number shows a toast and starts the menu's delayed fade-out.
    fun tuneToChannelNumber(channelNumber: Int) {
        if (!tuneByNumber(channelNumber)) {
            Toast.makeText(this, getString(R.string.no_such_channel), Toast.LENGTH_SHORT).show()
            hideMenuAnimated()
        }
    }

    // Forces the next tune to the current channel to restart playback (see isAlreadyPlaying), and
    // starts the menu's delayed fade-out.
    fun pauseShowMenu() {
        mPauseShowMenu = true
        hideMenuAnimated()
    }

    // Returns false without side effects when no channel has this number.
    fun tuneByNumber(channelNumber: Int?): Boolean {
        val channel = findChannelByNumber(channelNumber) ?: return false
        tuneTo(channel)
        return true
    }

    // Returns false when the channel list is missing or has no such id.
    fun tuneById(channelID: Long?): Boolean {
        val channel = findChannelById(channelID) ?: return false
        tuneTo(channel)
        return true
    }

    // Every tune from keys, links, timer or lists goes through the parental lock check here.
    private fun tuneTo(channel: VmxChannel) {
        tuneToChannel(channel, false)
    }

    // Tunes to the channel of RecordingViewModel's current programme. Back handling and the
    // return-to-live confirmations use this to go back to live playback.
    fun tuneToCurrentProgram() {
        mVideoPlayerViewModel.currentProgram.value?.let { tuneById(it.channelId) }
    }

    // The flow is: skip if already live on this channel, close overlays, then either ask for the
    // PIN or start the channel. When unlocked is true, the lock check is bypassed. Only
    // onPinVerified passes true.
    private fun tuneToChannel(channel: VmxChannel, unlocked: Boolean) {
        // Re-tuning the channel already playing live only hides the menu, so the stream is not
        // restarted.
        if(isAlreadyPlaying(channel)) {
            findViewById<MainMenu>(R.id.mPlayerMenu).setInvisible()
            Log.d("MainActivity", "In playChannel but we are no playing channel as isChannelPlayingLive = true")
            return
        }

        dismissOverlays()
        
        // A locked channel is parked and a PIN dialog opens. Nothing plays until onPinVerified
        // calls back with unlocked set to true.
        if (isChannelLocked(channel.id) && !unlocked) {
            requestChannelUnlock(channel)
        } else {
            mPauseShowMenu = false
            // Clears any pending unlock targets and stops the old stream before the new one
            // starts.
            resetPlayback()

            StreamingSdk.instance.playChannel(channel)
            // Uses the first programme whose channelId matches this channel. If none exists,
            // neither view model is updated, and the overlay keeps its previous programme.
            mHomeViewModel.programDetails.value?.values?.firstOrNull { it.channelId == channel.id }?.let {
                mHomeViewModel.selectProgram(it)
                mVideoPlayerViewModel.setProgram(it)
            }
        }
    }

    // Resets the player state shared by every playback path: pending unlocks, the old stream, the
    // error panel and the menu. It then rebinds the player if a view lost it.
    private fun resetPlayback() {
        unlockableChannel = null
        unlockableProgram = null
        stopPlayback()
        findViewById<View>(R.id.player_error_message_layout).visibility = View.GONE
        findViewById<MainMenu>(R.id.mPlayerMenu).setInvisible()
        attachPlayer()
    }

    fun startDvrActivity(id: String?) {
        val intent = Intent(this, DvrActivity::class.java)
        // The id is optional. Without it, DvrActivity receives no "DVR_EXTRA".
        id?.let { intent.putExtra("DVR_EXTRA", id) }
        startActivity(intent)
    }

    // Starts at position 0 and still applies the lock check.
    fun playDvrFromStart(program: ProgramDetails) {
        playDvrAtPosition(program, 0, false)
    }

    // The DVR counterpart of playProgramAtPosition. It calls the SDK's playProgram and uses the
    // "UNLOCK_DVR" PIN action.
    private fun playDvrAtPosition(
        programDetails: ProgramDetails,
        position: Long,
        unlocked: Boolean
    ) {
        dismissOverlays()
        // The unlocked flag is checked first, so verified requests never consult the block list.
        if(!unlocked && isChannelLocked(programDetails.channelId)) {
            // Only the programme is kept. After the PIN, onPinVerified replays it from position 0,
            // not from the requested position.
            unlockableProgram = programDetails
            showPinDialog("UNLOCK_DVR")
        } else {
            resetPlayback()

            StreamingSdk.instance.playProgram(programDetails, position)
            // The progress bar shows only for programme and DVR playback. stopPlayback hides it
            // again.
            findViewById<LinearLayout>(R.id.exoplayer_progress_layout)?.setVisible()
            mVideoPlayerViewModel.setProgram(programDetails)
        }
    }

    // Plays from 0 and still applies the lock check.
    fun playProgramFromDetails(program: ProgramDetails) {
        playProgramFromPosition(program, 0)
    }

    private fun playDvrProgram(dvrProgram: DvrProgram, dvrProgress: Long) {
        // A DVR program is converted to ProgramDetails and enters the same locked or unlocked path
        // as other DVR playback.
        playDvrAtPosition(dvrProgram.toProgramDetails(), dvrProgress, false)
    }

    fun playProgramFromPosition(program: ProgramDetails, position: Long) {
        playProgramAtPosition(program, position, false)
    }

    // Plays a programme at a position through the SDK's playProgramAt. A locked channel instead
    // parks the programme under "UNLOCK_PROGRAM".
    private fun playProgramAtPosition(
        programDetails: ProgramDetails,
        position: Long,
        unlocked: Boolean
    ) {
        dismissOverlays()
        if(!unlocked && isChannelLocked(programDetails.channelId)) {
            unlockableProgram = programDetails
            showPinDialog("UNLOCK_PROGRAM")
        } else {
            resetPlayback()

            // Starts the programme at the requested position, then shows the progress bar and
            // records the programme in RecordingViewModel.
            StreamingSdk.instance.playProgramAt(programDetails, position)
            findViewById<LinearLayout>(R.id.exoplayer_progress_layout)?.setVisible()
            mVideoPlayerViewModel.setProgram(programDetails)
        }
    }

    /**
     * Tunes to the previous unlocked channel in the channel list.
     */
    private fun previousChannel() {
        stepPreviousChannel(false)
    }

    /**
     * Tunes to the next unlocked channel in the channel list.
     */
    private fun nextChannel() {
        stepNextChannel(false)
    }

    // Unless already confirmed, asks before leaving time-shifted playback.
    private fun stepNextChannel(returnToLiveConfirmed: Boolean) {
        // Time-shifted playback asks first. onConfirmed calls back with true, and only then does
        // the channel actually change.
        if (!returnToLiveConfirmed && StreamingSdk.instance.isTimeShifted) {
            dispatchAction("RETURN_TO_LIVE_FROM_NEXT")
            return
        }
        // The walk starts from the SDK's current channel index.
        val startIndex = StreamingSdk.instance.currentChannelIndex
        var index = startIndex
        // Walks forward with wrap-around until it finds an unblocked channel. For example, with 5
        // channels and a start of 4, it tries 0, 1, 2, 3 and finally 4. If every channel is
        // blocked, nothing is tuned.
        do {
            // The list is read again on every step. If it is missing, the method returns without
            // tuning.
            val channels = mHomeViewModel.channels.value ?: return
            // Moves up while below the last index, otherwise wraps to 0.
            if (channels.size - 1 > index) {
                index++
            } else {
                index = 0
            }
            val channel = channels[index]
            // Uses the blocked-channel snapshot from onResume, so blocked channels are skipped
            // instead of prompting for a PIN.
            if (!mParentalControlsOn || !blockedChannels.contains(channel.id)) {
                tuneTo(channel)
                return
            }
        } while (index != startIndex)
    }

    // Unless already confirmed, asks before leaving time-shifted playback.
    private fun stepPreviousChannel(returnToLiveConfirmed: Boolean) {
        // Asks the same return-to-live question as stepNextChannel, using its own action string.
        if (!returnToLiveConfirmed && StreamingSdk.instance.isTimeShifted) {
            dispatchAction("RETURN_TO_LIVE_FROM_PREV")
            return
        }
        val startIndex = StreamingSdk.instance.currentChannelIndex
        var index = startIndex
        do {
            // The list is read again on every step. If it is missing, the method returns without
            // tuning.
            val channels = mHomeViewModel.channels.value ?: return
            // Moves down, wrapping from 0 to the last index. For example, with 5 channels, 0
            // becomes 4.
            if (index > 0) {
                index--
            } else {
                index = channels.size - 1
            }
            val channel = channels[index]
            // Tunes to the first channel that is not blocked and stops. If none is found, the loop
            // ends back at the start index.
            if (!mParentalControlsOn || !blockedChannels.contains(channel.id)) {
                tuneTo(channel)
                return
            }
        } while (index != startIndex)
    }

    /**
     * Resets the player menu and, if [show] is set, fades it in expanded.
     */
    fun showPlayerMenu(show: Boolean) {
        val mainMenu = findViewById<MainMenu>(R.id.mPlayerMenu)

        // After this the menu is expanded but invisible, so show set to false just hides it.
        resetMenuVisibility(mainMenu)

        if(show) {
            // Fades in over 500 ms with no delay. The end action schedules the 5-second fade-out.
            fadeInMenu(
                findViewById(R.id.mPlayerMenu),
                500,
                0
            )

            // Focus goes to the play button so D-pad centre and arrows start from it.
            findViewById<ImageView>(R.id.exoplayer_play_button_image_view).requestFocus()
            findViewById<PlayerControlView>(R.id.mPlayerControlView)
                .apply {
                    // Calls the control view's updateProgress by name through invokeNoArgMethod,
                    // so the progress bar is current as soon as the menu opens.
                    invokeNoArgMethod("updateProgress")
                }
        }
    }

    fun hideMenuAnimated() {
        // Fades out only after the 5000 ms delay in fadeOutLater, not at once.
        fadeOutLater(findViewById(R.id.mPlayerMenu))
    }

    /** The menu's programme info button: the collapsed overlay with the current programme. */
    fun showProgramInfo() {
        // Nothing happens without a current programme. Otherwise the collapsed overlay is shown
        // and set to fade out later.
        mVideoPlayerViewModel.currentProgram.value?.let { program ->
            setMenuExpanded(false)
            updateOverlay(program)
            fadeOutLater(findViewById(R.id.mPlayerMenu))
        }
    }

    /** While the menu shows progress, its programme details follow the programme playing. */
    fun onMenuProgressUpdate() {
        // Does nothing before a current programme exists.
        mVideoPlayerViewModel.currentProgram.value?.let { updateOverlay(it) }
    }

    /** The menu's favourite button: the current channel joins or leaves the account's preferred channels. */
    fun toggleFavorite() {
        // Nothing happens while no channel is current.
        val channel = mHomeViewModel.currentChannel.value ?: return
        // The call runs on the IO scheduler and its result is handled on the main thread. Success
        // shows the response message, or an empty one. Failure shows the error_code string with
        // 9000. The subscription is added to mDisposables.
        BaseApplication.instance.playerComponent?.channelRepository?.togglePreferred(channel.id)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ showMessage(it.msg.orEmpty()) }, { showMessage(getString(R.string.error_code, 9000)) })
            ?.addTo(mDisposables)
    }

    // Makes the menu fully opaque and stops its fade, without changing its visibility or
    // expansion.
    fun resetMenuAlpha() {
        findViewById<MainMenu>(R.id.mPlayerMenu)
            .animate()?.cancel()
        findViewById<MainMenu>(R.id.mPlayerMenu)
            .alpha = 1f
    }

    fun scrollGuideToCurrentTime() {
        // Uses the SDK programme's start time when there is one, otherwise the current time.
        val timePosition =
            // We prefer to use the program details, but if they do not exist
            // we use the current system time.
            StreamingSdk.instance.programDetails?.startTime
                ?: System.currentTimeMillis()
        val fragment = supportFragmentManager.findFragmentById(R.id.guide_fragment) as GuideFragment
        fragment.onTimeSelected(timePosition)
    }

    // Also moves focus. A visible guide scrolls to the current time now and again 100 ms later.
    // Hiding the guide returns focus to the root frame so keys reach handleKey.
    fun setGuideVisibility(value: Int) {
        findViewById<FrameLayout>(R.id.guide_fragment_container)?.visibility = value
        if (value == View.VISIBLE) {
            scrollGuideToCurrentTime()
            runOnMainThreadDelayed({ scrollGuideToCurrentTime() }, 100)
        } else {
            findViewById<FrameLayout>(R.id.main_activity_frame_layout).requestFocus()
        }

    }

    fun startDvrActivity() {
        startDvrActivity(null)
    }

    fun scheduleCurrentRecording() {
        mVideoPlayerViewModel.scheduleRecording()
    }

    // Returns while a locked channel still has a channel or programme waiting for its PIN.
    // Otherwise the current programme replays from 0 through the normal lock check.
    fun resumeCurrentProgram() {
        mVideoPlayerViewModel.currentProgram.value?.let { program->
            if(isUnlockPending(program.channelId)) { return }
            playProgramFromDetails(program)
        }
    }

    // True only when the same channel is current, the player reports playing, playback is not
    // time-shifted and mPauseShowMenu is clear. In any other case, tuning goes ahead.
    private fun isAlreadyPlaying(channel: VmxChannel): Boolean {
        val currentChannel = mHomeViewModel.currentChannel.value
        if (currentChannel != null && currentChannel.id == channel.id) {
            val player = StreamingSdk.instance.playerState
            // A null player counts as not playing.
            return player?.isPlaying.isTrue() &&
                !StreamingSdk.instance.isTimeShifted &&
                !mPauseShowMenu
        }
        return false
    }

    // Attached to the root frame in setupKeyListener.
    private val mKeyListener = View.OnKeyListener { _, keyCode, event -> handleKey(keyCode, event) }

    // Every event, key-down included, is first passed to the control view. The activity then acts
    // only on key-up, and key-down always returns false.
    fun handleKey(keyCode: Int, event: KeyEvent): Boolean {
        findViewById<PlayerControlView>(R.id.mPlayerControlView)
            ?.dispatchMediaKeyEvent(event)
        if(event.action != KeyEvent.ACTION_UP) return false

        // Returning true consumes the key. Returning false lets the system handle it as well.
        return when (keyCode) {
            in (KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) -> {
                // The digit codes run in order, so KEYCODE_5 becomes 5.
                findViewById<MainMenu>(R.id.mPlayerMenu)
                    ?.showNumberDialog(keyCode - KeyEvent.KEYCODE_0)
                true
            }

            // The menu key toggles the guide. Opening it first hides the player menu.
            KeyEvent.KEYCODE_MENU -> {
                if (isGuideVisible()) {
                    setGuideVisibility(View.GONE)
                } else {
                    showPlayerMenu(false)
                    setGuideVisibility(View.VISIBLE)
                }
                true
            }

            KeyEvent.KEYCODE_BACK -> {
                // Consumed here so the system back action does not also run.
                handleBackPress()
                true
            }

            KeyEvent.KEYCODE_DPAD_CENTER -> {
                // The centre key opens the expanded menu.
                showPlayerMenu(true)
                true
            }

            // Up and channel-up move the guide selection when the guide is open, otherwise they
            // change channel.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP ->
                stepNextFromKey()

            // Down and channel-down mirror the up keys, moving the guide selection back or tuning
            // to the previous channel.
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN ->
                stepPreviousFromKey()

            // Left and right open the side flip overlay at opposite edges. The key is consumed
            // only when the overlay shows.
            KeyEvent.KEYCODE_DPAD_LEFT ->
                showMelteRio(Gravity.END)

            KeyEvent.KEYCODE_DPAD_RIGHT ->
                showMelteRio(Gravity.START)

            // Media keys open the expanded menu. The control view has already received them above.
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                showPlayerMenu(true)
                true
            }
            else -> false
        }
    }

    // Returns whether the guide is visible after acting. A channel change with the guide hidden
    // returns false, so the key is not consumed.
    private fun stepNextFromKey(): Boolean {
        if (isGuideVisible()) {
            (supportFragmentManager.findFragmentById(R.id.guide_fragment) as GuideFragment?)
                ?.moveSelection(1)
        } else {
            nextChannel()
        }
        return isGuideVisible()
    }

    // Same rule as stepNextFromKey, moving the guide selection back or stepping to the previous
    // channel.
    private fun stepPreviousFromKey(): Boolean {
        if (isGuideVisible()) {
            (supportFragmentManager.findFragmentById(R.id.guide_fragment) as GuideFragment?)
                ?.moveSelection(-1)
        } else {
            previousChannel()
        }
        return isGuideVisible()
    }

    // The menu counts as open only while fully VISIBLE. The invisible state left by
    // resetMenuVisibility counts as closed.
    fun isMenuVisible(): Boolean {
        return findViewById<MainMenu>(R.id.mPlayerMenu).visibility == View.VISIBLE
    }

    /**
     * Shows the channel flip overlay.
     * Returns true when the overlay is displayed so callers can consume the key event.
     */
    private fun showMelteRio(gravity: Int): Boolean {
        // Needs the side-flip preference on and the guide closed.
        val allowMelteRio = AppPreferences.isSideFlipOn && !isGuideVisible()

        if (allowMelteRio) {
            // A new overlay is built on every key press. It gets the SDK's live channel list and
            // current index, and is anchored to the root frame.
            val melteRio = MelteRio(this)
            melteRio.setChannels(
                StreamingSdk.instance.liveChannels.value,
                StreamingSdk.instance.currentChannelIndex
            )

            melteRio.showAt(
                findViewById<FrameLayout>(R.id.main_activity_frame_layout),
                gravity,
                0,
                0
            )
            return true
        }
        return false
    }

    // Back first closes any open guide or menu. With nothing to close, a DVR session reopens
    // DvrActivity with its programme id and retunes live. Otherwise an exit confirmation opens.
    private fun handleBackPress() {
        // Attempt to dismiss overlays before terminating the app.
        if(!dismissOverlays()) {
            StreamingSdk.instance.dvrProgram.letOrElse({
                startDvrActivity(it.id)
                tuneToCurrentProgram()
            }, {
                dispatchAction("ACTION_EXIT_APP_CONFIRMATION")
            })
        }
    }

    // A channel counts as locked only when parental controls are on and its id is in the snapshot
    // blockedChannels.
    private fun isChannelLocked(id: Long): Boolean {
        return mParentalControlsOn && blockedChannels.contains(id)
    }

    // Only in dev mode: settings are refreshed, the auto-change timer restarts and the debug
    // overlay is updated.
    private fun refreshAfterResult() {
        if (AppPreferences.isDevModeOn) {
            refreshSettings()
            startAutoChannel()
            updateDebugInfo()
        }
    }

    // The guide counts as open only while its container is VISIBLE.
    fun isGuideVisible(): Boolean {
        return findViewById<FrameLayout>(R.id.guide_fragment_container).visibility == View.VISIBLE
    }

    // Returns whether anything was closed. handleBackPress uses this to decide between closing
    // overlays and leaving.
    private fun dismissOverlays(): Boolean {
        var dismissed = false
        if (isGuideVisible()) {
            setGuideVisibility(View.GONE)
            dismissed = true
        }
        if (isMenuVisible()) {
            showPlayerMenu(false)
            dismissed = true
        }
        return dismissed
    }

    private fun startAutoChannel() {
        // Set auto change channel interval
        val autoChannelInterval = AppPreferences.autoChannelOn.toLong()
        // Zero or less starts nothing and does not dispose an existing timer. That timer ends at
        // its next tick through takeWhile.
        if(autoChannelInterval > 0L) {
            // A new interval replaces the one an earlier call started
            autoChannelChanger?.dispose()
            // The delay and period are at least 10 seconds. For example, 3 becomes 10 and 30 stays
            // 30. Each tick steps to the next unblocked channel, and the timer stops once the
            // preference drops to 0 or less.
            autoChannelChanger = Observable.interval(
                maxOf(autoChannelInterval, 10L),
                maxOf(autoChannelInterval, 10L),
                TimeUnit.SECONDS
            )
                .takeWhile { AppPreferences.autoChannelOn > 0 }
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    nextChannel()
                }
            // Also added to mDisposables, alongside the other subscriptions.
            autoChannelChanger!!.addTo(
                mDisposables
            )
        }

    }

    override fun finish() {
        super.finish()
    }

    // Confirms the scheduled recording with a toast and a log line.
    private fun onRecordingScheduled(details: ProgramDetails) {
        Log.d("MainActivity", "Recording scheduled for ${details.title}")
        Toast.makeText(this, R.string.toast_recording_scheduled, Toast.LENGTH_SHORT).show()

        // Clear details so they are not reported again
        mVideoPlayerViewModel.clearDetails()
    }

    // Does nothing while the full menu is open. Otherwise it shows the collapsed overlay with this
    // programme and lets it fade after 5 seconds.
    private fun showPlayerOverlay(programDetails: ProgramDetails) {
        if (isMenuVisible()) return

        setMenuExpanded(false)
        updateOverlay(programDetails)

        findViewById<MainMenu>(R.id.mPlayerMenu).setVisible()
        fadeOutLater(findViewById<MainMenu>(R.id.mPlayerMenu))
    }

    // Expanded means DisplayUtils.menuHeight with the controls and recent row shown. Collapsed
    // hides both and uses the main_menu_height dimension. The layout is then redone so the new
    // height applies.
    private fun setMenuExpanded(expanded: Boolean) {
        val mainMenu = findViewById<MainMenu>(R.id.mPlayerMenu)
        if (expanded) {
            mainMenu.layoutParams.height = DisplayUtils.menuHeight()
            findViewById<PlayerControlView>(R.id.mPlayerControlView).setVisible()
            findViewById<HorizontalGridView>(R.id.mRecentChannelsRecycler).setVisible()
        } else {
            findViewById<PlayerControlView>(R.id.mPlayerControlView).setGone()
            findViewById<HorizontalGridView>(R.id.mRecentChannelsRecycler).setGone()
            mainMenu.layoutParams.height = resources.getDimensionPixelSize(R.dimen.main_menu_height)
        }

        mainMenu.requestLayout()
        mainMenu.invalidate()
    }

    // Captions follow StreamingSdk.isCaptionsEnabled. Turning them on also reapplies the fixed
    // caption style.
    private fun updateSubtitles() {
        val isSubtitlesVisible = StreamingSdk.instance.isCaptionsEnabled
        if(isSubtitlesVisible) {
            // Subtitle visibility follows StreamingSdk.isCaptionsEnabled.
            findViewById<PlayerView>(R.id.exoplayer_menu_player_view).subtitleView
                ?.setVisible()
            applySubtitleStyle()
        } else {
            findViewById<PlayerView>(R.id.exoplayer_menu_player_view).subtitleView
                    ?.setInvisible()
        }
    }
    // Fills every overlay field from the programme. Missing values become empty strings, so text
    // from the previous programme is not left behind.
    private fun updateOverlay(programDetails: ProgramDetails) {
        val isDvr = StreamingSdk.instance.isDvrActive

        // Update channel number or playback type
        val playbackType = findViewById<TextView>(R.id.channel_number_text_view)
        // The label shows "DVR" during DVR, the channel number when no programme is active, and
        // "LKB" otherwise. A null channel number leaves the old label unchanged.
        if (isDvr) {
            playbackType?.text = "DVR"
        } else if(!StreamingSdk.instance.isProgramActive) {
            programDetails.channelNumber?.let { channelNumber ->
                playbackType?.text = channelNumber
            }
        } else {
            playbackType?.text = "LKB"
        }

        // Update channel logo
        programDetails.iconUrl?.let { logo->
            findViewById<ImageView>(R.id.mChannelIconImage).loadChannelLogo(logo)
        }

        // Duration in whole minutes. For example, a start of 0 and an end of 5,400,000 ms gives "
        // | 90 mins". A null end time gives an empty string.
        val endTime = programDetails.endTime
        val duration = endTime?.let {
            " | ${TimeUnit.MILLISECONDS.toMinutes(
                it - programDetails.startTime
            )} mins"
        } ?: ""

        findViewById<TextView>(R.id.guide_fragment_program_time_range_text_view)
            .text = endTime?.let {
            getString(
                R.string.menu_program_timerange,
                DeviceInfo.formatTimestamp(programDetails.startTime),
                DeviceInfo.formatTimestamp(it)
            )
        } ?: ""

        // toString turns a null year into the text "null", so that text is mapped to an empty
        // string.
        val yearText = programDetails.yearOfRelease.toString()
        val year = if (yearText == "null") "" else yearText

        val genreText = programDetails.broadcastGenre.toString()
        val genres = if (genreText == "null") "" else " | $genreText"

        // Each optional part carries its own " | " separator, so missing parts leave no stray
        // separators.
        val channelName = programDetails.channelName?.let { " | $it" } ?: ""

        // The rating comes from the first entry of contentRatingJson, or an empty string if it is
        // absent.
        findViewById<TextView>(R.id.exoplayer_menu_extra_info_text_view)
            .text = getString(
                R.string.menu_program_info_stb, year, duration, genres, channelName,
                programDetails.contentRatingJson.getStringOrEmpty(0, "rating")
            )

        // Update program title
        val programTitle = programDetails.title
        if (programTitle.isNullOrEmpty()) {
            findViewById<TextView>(
                R.id.guide_fragment_program_title_text_view
            ).text = ""
        } else {
            findViewById<TextView>(
                R.id.guide_fragment_program_title_text_view
            ).text = programTitle
        }

        // Update program description
        val programDescription = programDetails.description
        if (programDescription.isNullOrEmpty()) {
            findViewById<TextView>(
                R.id.guide_fragment_program_description_text_view
            ).text = ""
        } else {
            findViewById<TextView>(
                R.id.guide_fragment_program_description_text_view
            ).text = programDescription
        }

        findViewById<AppCompatRatingBar>(R.id.menu_ratings_bar)
            .rating = programDetails.qualityRating.getFloat(0, "rating")

        // Rewind shows only for programmes that have a stream URL.
        findViewById<ImageView>(R.id.mRewind).setVisibilityByFlag(
            programDetails.streamUrl != null
        )

        // Recording is enabled, with red text, only while the programme is still airing. Otherwise
        // it is disabled and greyed.
        val record = findViewById<TextView>(R.id.exoplayer_menu_record)
        if(isStillAiring(programDetails)) {
            record.isEnabled = true
            record.setTextColor(ContextCompat.getColor(this, R.color.red))
            record.background = getDrawable(R.drawable.bordered_background_white_selector)
        } else {
            record.isEnabled = false
            record.setTextColor(ContextCompat.getColor(this, R.color.light_grey_transparent))
            record.background = getDrawable(R.drawable.bordered_background_white_disabled)
        }
    }

    // Always false during DVR playback. A null end time counts as still airing.
    private fun isStillAiring(programDetails: ProgramDetails): Boolean {
        return !StreamingSdk.instance.isDvrActive &&
            (programDetails.endTime == null || programDetails.endTime!! > System.currentTimeMillis())
    }

    // Only the retry-or-live dialog reacts to cancel, by stopping play-when-ready. Other actions
    // do nothing.
    override fun onCancelled(action: String) {
        when (action) {
            "ACTION_RETRY_OR_RETURN_TO_LIVE" -> {
                StreamingSdk.instance.disablePlayWhenReady()
            }
        }
    }

    // Routes each confirmed action string back to its caller. The channel steps re-enter with
    // confirmation already given.
    override fun onConfirmed(action: String) {
        when (action) {
            "ACTION_EXIT_APP_CONFIRMATION" -> ConfirmDialogFragment.finishApp(this)
            "RETURN_TO_LIVE_FROM_NEXT" -> stepNextChannel(true)
            "RETURN_TO_LIVE_FROM_PREV" -> stepPreviousChannel(true)
            "ACTION_RETRY_OR_RETURN_TO_LIVE", "RETURN_TO_LIVE" -> tuneToCurrentProgram()
        }
    }

    override fun onConfirmedPlaceholder() {
    }

    // The channel is parked before the dialog opens so onPinVerified can find it.
    private fun requestChannelUnlock(channel: VmxChannel) {
        unlockableChannel = channel
        showPinDialog("UNLOCK_CHANNEL")
    }

    // A second prompt is not opened while a PIN dialog with the same tag is already showing.
    private fun showPinDialog(action: String) {
        val fm = supportFragmentManager
        if (fm.findFragmentByTag(PinDialogFragment.TAG) == null) {
            PinDialogFragment.create(action, this)
                .show(fm, PinDialogFragment.TAG)
        }
    }

    // Opens a confirm dialog whose answer comes back through onConfirmed or onCancelled with the
    // same action string.
    private fun dispatchAction(action: String) {
        val dialog = ConfirmDialogFragment.create(action, this)
        dialog.showIn(supportFragmentManager)
    }

    override fun onPinChanged() {}

    // Each action replays its parked target with unlocked set to true, so the lock check is
    // bypassed, and then clears it. Both programme actions restart from position 0. An action with
    // no parked target does nothing.
    override fun onPinVerified(action: String) {
        when (action) {
            "UNLOCK_CHANNEL" -> {
                unlockableChannel?.let {
                    tuneToChannel(it, true)
                    unlockableChannel = null
                }
            }

            "UNLOCK_PROGRAM" -> {
                unlockableProgram?.let {
                    playProgramAtPosition(it, 0, true)
                    unlockableProgram = null
                }
            }

            "UNLOCK_DVR" -> {
                unlockableProgram?.let {
                    playDvrAtPosition(it, 0, true)
                    unlockableProgram = null
                }
            }
        }
    }

    // True when the channel is locked and some unlock target is still waiting, even one for a
    // different channel.
    private fun isUnlockPending(channelId: Long): Boolean {
        return isChannelLocked(channelId) &&
            (unlockableChannel != null || unlockableProgram != null)
    }

    private fun hasTvUri(intent: Intent?): Boolean {
        return intent?.data?.let {
            it.toString().contains("tv://${getString(R.string.vm_tv_host)}")
        } ?: false
    }

    // Only the player menu is expanded and hidden. Any other view just has its animation stopped
    // and its opacity restored.
    private fun resetMenuVisibility(mainMenu: View) {
        mainMenu.animate().cancel()
        mainMenu.alpha = 1f
        if (mainMenu == findViewById<MainMenu>(R.id.mPlayerMenu)) {
            setMenuExpanded(true)
            findViewById<MainMenu>(R.id.mPlayerMenu)?.setInvisible()
        }
    }

    // Each call cancels the running animation, restores full opacity and waits 5000 ms before
    // fading, so repeated calls restart the countdown. When the fade ends, the menu returns to
    // expanded but invisible.
    private fun fadeOutLater(view: View) {
        view.animate().cancel()
        view.alpha = 1f
        view.animate().alpha(0f).withEndAction {
            resetMenuVisibility(view)
        }.startDelay = 5000
    }

    // Keeps the map's insertion order and drops null values before handing the list to the
    // adapter.
    private fun updateRecentChannels(map: LinkedHashMap<Long, ProgramDetails>) {
        val list = arrayListOf<ProgramDetails>()
        for (item in map) {
            item.value?.let {
                list.add(it)
            }
        }
        mRecentlyWatchedAdapter.setPrograms(list)
    }

    /**
     * Fades the menu in.
     */
    private fun fadeInMenu(mainMenu: View, animDuration: Long, animStartDelay: Long) {
        mainMenu.animate().cancel()
        mainMenu.alpha = 0f
        mainMenu.setVisible()
        mainMenu.animate().alpha(1f)
            .withEndAction {
                fadeOutLater(mainMenu)
            }.startDelay = animStartDelay

        // The duration is set on the same animator as the alpha and end action, and the explicit
        // start runs them together.
        mainMenu.animate().duration = animDuration
        mainMenu.animate().start()
    }

    // A selection in the recently watched row tunes to that programme's channel, with the usual
    // lock check.
    override fun onProgramSelected(program: ProgramDetails) {
        tuneById(program.channelId)
    }

    override fun onBackRequested() {
        hideMenuAnimated()
    }

    /**
     * Set [StreamingSdk.playerState] to the player view and the player control view.
     */
    private fun attachPlayer() {
        // Binding only when the view has no player avoids replacing an existing player each time
        // onResume or resetPlayback runs.
        if(findViewById<PlayerView>(R.id.exoplayer_menu_player_view).player == null) {
            findViewById<PlayerView>(R.id.exoplayer_menu_player_view).player = StreamingSdk.instance.playerState
            findViewById<PlayerControlView>(R.id.mPlayerControlView).player = StreamingSdk.instance.playerState
        }
    }

    private fun applySubtitleStyle() {
        findViewById<PlayerView>(R.id.exoplayer_menu_player_view).subtitleView?.apply {
            // Disable embedded styling and embedded sizing
            setApplyEmbeddedStyles(false)
            setApplyEmbeddedFontSizes(false)

            // White text on transparent background and window, with a black outline and the
            // default typeface.
            setStyle(
                CaptionStyleCompat(
                    Color.WHITE,
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    Color.BLACK,
                    null
                )
            )

            setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
        }
    }

    // Focus always returns to the root frame. Captions and the dev-mode refresh run only for
    // request code 34567.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        findViewById<FrameLayout>(R.id.main_activity_frame_layout).requestFocus()
        if (requestCode == 34567) {
            updateSubtitles()
            refreshAfterResult()
        }
    }

    private fun updateDebugInfo() {
        val debugInfoTextView = findViewById<TextView>(R.id.mDebugModeInfo)
        // With dev data on, the overlay shows and each analytics report updates its text.
        // Otherwise the overlay is hidden and no callback is set.
        val analyticsCallback: ((StreamingAnalytics) -> Unit)? = if(AppPreferences.isDevModeDataOn) {
            debugInfoTextView.setVisible()
            val callback: (StreamingAnalytics) -> Unit = {
                val txt = """
                                    Debug Data:
                                    MultiCastBytes : ${it.multicastBytes}
                                    Uni-CastBytes  : ${it.unicastBytes}
                                    MultiCastFiles : ${it.multicastFiles}
                                    Uni-CastFiles  : ${it.unicastFiles}
                                    RangeRequests  : ${it.rangeRequests}
                                """.trimIndent()
                runOnUiThread { debugInfoTextView.text = txt }
            }
            callback
        } else {
            debugInfoTextView.setGone()
            null
        }

        // Passing null when dev data is off removes any callback set earlier.
        StreamingSdk.instance.setAnalyticsCallback(analyticsCallback)
    }

    companion object
}
