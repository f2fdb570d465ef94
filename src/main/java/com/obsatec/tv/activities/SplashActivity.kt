package com.obsatec.tv.activities

import android.os.Bundle
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.obsatec.tv.PlayerApplication
import com.obsatec.tv.kuali.R
import app.guide.runOnMainThreadDelayed
import kotlin.jvm.internal.Ref
import java.io.IOException

/**
 * SplashActivity is the initial activity shown when the app starts.
 * It plays a splash video using ExoPlayer and opens the MainActivity once playback ends or fails.
 */
class SplashActivity : BaseActivity() {
    /**
     * Zero means no splash resource was found, and the activity then skips both the layout and the
     * video.
     */
    private var splashId: Int = 0

    /**
     * Event listener for Player that handles the end of playback or errors
     * and opens the main activity for both cases.
     */
    class PlayerEventListener(private val finishedFlag: Ref.BooleanRef,
                              private val activity: SplashActivity) : AnalyticsListener {

        /**
         * Playback error, end of playback and load error can all fire for one video; the shared
         * flag makes only the first of them open MainActivity.
         */
        override fun onPlayerError(eventTime: AnalyticsListener.EventTime,
                                   error: PlaybackException) {
            if (!finishedFlag.element)
            {
                finishedFlag.element = true
                activity.openMainActivity()
            }
            super.onPlayerError(eventTime, error)
        }

        override fun onPlaybackStateChanged(
            eventTime: AnalyticsListener.EventTime,
            state: Int
        )
        {
                if (state == Player.STATE_ENDED) {
                    if (!finishedFlag.element) {
                        finishedFlag.element = true
                        activity.openMainActivity()
                    }
                }
                super.onPlaybackStateChanged(eventTime, state)
        }

        override fun onLoadError(eventTime: AnalyticsListener.EventTime,
                                 loadEventInfo: LoadEventInfo,
                                 mediaLoadData: MediaLoadData,
                                 error: IOException,
                                 wasCanceled: Boolean)
        {
            if (!finishedFlag.element) {
                finishedFlag.element = true
                activity.openMainActivity()
            }
            super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled)
        }

    }

    /**
     * Opens the login screen (LoginActivity).
     */
    private fun openLogin() {
        startActivity(createForwardIntent(LoginActivity::class.java))
        finish()
    }

    /**
     * Starts the main activity, then releases the player and closes
     * this activity after a short delay.
     */
    private fun openMainActivity() {
        startActivity(createForwardIntent(MainActivity::class.java))
        // Release and finish wait 400 ms after MainActivity is started. The player is looked up
        // through the view, so when no layout was set the safe calls skip the release.
        runOnMainThreadDelayed({
            findViewById<PlayerView>(R.id.playerView)?.player?.release()
            finish()
        }, 400L)
    }

    /**
     * Sets up the ExoPlayer instance and starts playing the splash video.
     * Also registers a listener to open the main activity on end or error.
     */
    private fun playSplashVideo() {
        val player = ExoPlayer.Builder(this).build()
        val playerView = findViewById<PlayerView>(R.id.playerView)
        playerView.player = player

        // Mutable box shared with the listener so the once-only check survives across callbacks.
        val finishedFlag = Ref.BooleanRef()
        val mediaUri = RawResourceDataSource.buildRawResourceUri(splashId)
        // The listener is attached before prepare() so errors raised while preparing still reach
        // it.
        player.addAnalyticsListener(PlayerEventListener(finishedFlag, this))
        val userAgent = Util.getUserAgent(this, "ExoPlayerInfo")
        val dataSourceFactory = DefaultDataSourceFactory(this, userAgent)
        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory, DefaultExtractorsFactory())
        val mediaItem = MediaItem.Builder().setUri(mediaUri).build()

        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
        player.setMediaSource(mediaSource)

        playerView.player?.prepare()
        playerView.player?.setPlayWhenReady(true)
    }

    /**
     * Plays the splash video if available, or directly opens the main activity.
     */
    private fun runSplash() {
        if (splashId > 0) {
            playSplashVideo()
        } else {
            // With no splash video, MainActivity opens at once. When settings report isSuccess,
            // this activity also finishes immediately instead of waiting for the delayed finish.
            openMainActivity()
            if (PlayerApplication.instance.sessionManager.isSuccess)
            {
                finish()
            }

        }
    }

    /**
     * Login is required only when both the login info and the phone permission are missing.
     */
    private fun needsLogin() = PlayerApplication.instance.sessionManager.let {
        !it.hasLoginInfo() && !it.hasPhonePermission()
    }

    /**
     * Called when the activity is first created.
     * Opens the login screen if needed, otherwise shows the splash.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (needsLogin())
        {
            openLogin()
        }
        else {
            // getIdentifier returns 0 when no raw "splash" resource exists.
            splashId = resources.getIdentifier("splash", "raw", packageName)
            if (splashId > 0) {
                setContentView(R.layout.activity_splash)
            }
            runSplash()
        }
    }

    /** Leaving before the video ends releases its player too. */
    override fun onDestroy() {
        if (splashId > 0) findViewById<PlayerView>(R.id.playerView)?.player?.release()
        super.onDestroy()
    }
}
