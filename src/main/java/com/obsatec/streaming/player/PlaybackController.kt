/*
 * Runs playback sessions against the program API for live channels, DVR recordings and lookback.
 * Each start disposes the running chains, sends a start request describing the view it replaces,
 * then stores the new playback type and view id from the answer and switches to a heartbeat that
 * posts position and analytics every 15 seconds. The stored type and view id are shared state:
 * getLicense reads them to pick its endpoint, and the next start reads them to build its last
 * view. Start and heartbeat results all pass through one handler that logs them and reports
 * failures to the SDK, except live heartbeat failures.
 */
package com.obsatec.streaming.player

import app.guide.Logger
import app.guide.retryWithDelay
import com.obsatec.streaming.model.DvrGetLicensePostBody
import com.obsatec.streaming.model.DvrPlayContinuePostBody
import com.obsatec.streaming.model.DvrPlayContinueResponse
import com.obsatec.streaming.model.DvrPlayStartPostBody
import com.obsatec.streaming.model.LastChannelView
import com.obsatec.streaming.model.LookbackPlayStartPostBody
import com.obsatec.streaming.model.PlayContinuePostBody
import com.obsatec.streaming.model.PlayContinueResponse
import com.obsatec.streaming.model.PlayGetLicensePostBody
import com.obsatec.streaming.model.PlayGetLicenseResponse
import com.obsatec.streaming.model.PlayStartPostBody
import com.obsatec.streaming.model.StreamingAnalytics
import api.ProgramApi
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton
import n5.DvrRecording
import java.util.concurrent.TimeUnit

@Singleton
class PlaybackController @Inject constructor(private val apiService: ProgramApi) {
    /**
     * Written in the start response handler on the worker thread and read by getLicense and
     * buildLastChannelView, hence volatile; playStop leaves it set so the next start can still
     * name the previous view.
     */
    @Volatile private var viewId: Int? = null
    /**
     * Each start chain is subscribed here; a newThread scheduler gives every subscription its own
     * thread.
     */
    private val workerScheduler = Schedulers.newThread()
    /**
     * Holds only the live chain; DVR and lookback chains share dvrDisposable, so one start of
     * either kind replaces the other.
     */
    private var playStartDisposable: Disposable? = null
    private var dvrDisposable: Disposable? = null
    // 1 = live, 2 = DVR, 3 = lookback; 0 is treated as undefined
    @Volatile private var playbackType = 1
    private var analyticsListener: ((StreamingAnalytics) -> Unit)? = null

    /**
     * The heartbeats read position and analytics on the main thread; buildLastChannelView reads
     * analytics on the caller's thread.
     */
    interface AnalyticsProvider {
        val position: Long
        val analytics: StreamingAnalytics
    }

    /**
     * Returns the success flag unchanged, so callers can branch on it; on failure it logs the code
     * and message before the SDK report.
     */
    private fun handleCallResponse(success: Boolean,errorCode: Int, message: String, from: String): Boolean{
        Logger.debug("AMK onCallResponse Heartbeat success =  $success from = $from")
        if (success) {
            Logger.debug("Heartbeat from $from")
        } else {
            Logger.error("Session Error: errorCode = $errorCode message = $message")
            // Live heartbeat failures are only logged, while lookbackContinue and dvrContinue
            // failures still reach the SDK.
            if (from != "playContinue") {
                StreamingSdk.instance.reportErrorWithMessage(errorCode, message)
            }
            return false
       }
       return true
    }

    fun lookbackPlayStart(channelId: Long,
                          recordingId: Long,
                          analyticsProvider: AnalyticsProvider) {
        Logger.debug("AMK lookbackPlayStart")
        // first stop all timers
        playStop()

        // Must be built before startingView clears viewId, or the previous view would be lost from
        // the request.
        val body = LookbackPlayStartPostBody(channelId, recordingId, buildLastChannelView(analyticsProvider))
        startingView(3)
        dvrDisposable = apiService.lookbackStart(body)
            .toObservable()
            .flatMap { response ->
                setPlaybackType(3)

                viewId = response.dvrViewId

                handleCallResponse(response.success, response.errorCode, response.message, "lookbackStart")

                // When the answer carries no view id, the helper returns null instead of an
                // interval.
                getDvrContinueInterval(response.dvrViewId, analyticsProvider)
            }
            .subscribeOn(workerScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                handleCallResponse(response.success, response.errorCode, response.message, "lookbackContinue" )
            }, Throwable::printStackTrace)

    }



    /**
     * playerType goes only into the start body; the stored playback type is set to 1 regardless.
     */
    fun playStart(channelId: Long,
                  playerType: Int,
                  analyticsProvider: AnalyticsProvider) {

        Logger.debug("AMK playStart channelId = $channelId playerType = $playerType")

        // first stop all timers
        playStop()

        val body = PlayStartPostBody(channelId, playerType, buildLastChannelView(analyticsProvider))
        startingView(1)
        // No observeOn here, unlike the DVR starts, so the result handler runs on the thread that
        // delivered the heartbeat response.
        playStartDisposable = apiService.playStart(body)
            .toObservable()
            .flatMap { response ->

                setPlaybackType(1)

                viewId = response.channelViewId

                handleCallResponse(response.success, response.errorCode, response.message, "playStart")

                getPlayContinueInterval(channelId, response.channelViewId, analyticsProvider)
            }
            .subscribeOn(workerScheduler)
            .subscribe(
                { response ->
                    handleCallResponse(response.success, response.errorCode, response.message, "playContinue")
                },
                Throwable::printStackTrace
            )
    }

    /**
     * Disposing stops both the pending start request and any running heartbeat; viewId and
     * playbackType are kept.
     */
    fun playStop() {
        Logger.debug("AMK playStop viewId = $viewId")
        playStartDisposable?.dispose()
        playStartDisposable = null
        dvrDisposable?.dispose()
        dvrDisposable = null
    }

    /**
     * The request is run with execute() on the calling thread, and the result is returned or an
     * Exception is thrown.
     */
    fun getLicense(
        streamId: Int,
        drmScheme: String,
        payload: String
    ): String {
        // Type 1 licenses by the stream id argument, types 2 and 3 by the stored viewId, which is
        // null until the start has answered.
        val playerLicenseResponse: PlayGetLicenseResponse? = when (playbackType) {
            3 -> apiService
                .dvrGetLicense(
                    DvrGetLicensePostBody(viewId, drmScheme, payload)
                )

            1 -> apiService
                .playGetLicense(
                    PlayGetLicensePostBody(streamId, drmScheme, payload)
                )

            2 ->
                apiService
                    .dvrGetLicense(
                        DvrGetLicensePostBody(viewId, drmScheme, payload)
                    )

            0 -> {
                throwPlaybackError("Undefined playback type")
            }

            else -> {
                throwPlaybackError("Unsupported playback type")
            }
        }.execute().body()

        // A response with payload and success returns the payload; payload with success false
        // throws "failed"; a null body or null payload throws "empty response", even with success
        // true.
        playerLicenseResponse?.payload?.let {
            if (playerLicenseResponse.success)
                return it
            else
                throwPlaybackError("playGetLicense failed")
        }

        throwPlaybackError("playGetLicense empty response")
    }

    /**
     * Passing null removes the listener; only the live heartbeat invokes it, once per tick on an
     * io thread.
     */
    fun setAnalyticsListener(listener : ((streamingAnalytics: StreamingAnalytics) -> Unit)?){
        this.analyticsListener = listener
    }

    fun dvrPlayStart(
        recordingId: String,
        analyticsProvider: AnalyticsProvider,
        callback: PublishSubject<DvrRecording>?,
    ) {
        Logger.debug("AMK dvrPlayStart")
        // first stop all timers
        playStop()

        val body = DvrPlayStartPostBody(recordingId, buildLastChannelView(analyticsProvider))
        startingView(2)
        dvrDisposable = apiService.dvrPlayStart(body)
            .toObservable()
            .flatMap { response ->
                setPlaybackType(2)

                viewId = response.dvrViewId

                handleCallResponse(response.success, response.errorCode, response.message, "dvrStart")

                getDvrContinueInterval(response.dvrViewId, analyticsProvider)
            }
            .subscribeOn(workerScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (handleCallResponse(response.success, response.errorCode, response.message, "dvrContinue"))
                {
                    // Each successful DVR heartbeat emits the recording id with the position read
                    // on the main thread, so subscribers get progress every 15 seconds.
                    callback?.onNext(DvrRecording.Item(recordingId,analyticsProvider.position))
                }
            }, Throwable::printStackTrace)
    }

    /**
     * Returning Nothing lets the getLicense when branches type-check against the response type.
     */
    private fun throwPlaybackError(msg: String): Nothing {
        throw Exception(msg)
    }

    private fun getDvrContinueInterval(
        dvrViewId: Int?,
        analyticsProvider: AnalyticsProvider
    ): Observable<DvrPlayContinueResponse>? {
        return dvrViewId?.run {
            // The first tick comes 15 seconds after subscription; ticks are moved to the main
            // thread so the provider is read there, then the request runs on io.
            Observable.interval(15L, 15L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    Observable.fromCallable {
                        buildDvrContinueBody(
                            dvrViewId,
                            analyticsProvider
                        )
                    }
                }
                .observeOn(Schedulers.io())
                .flatMap { apiService.dvrPlayContinue(it).toObservable() }
                // As the live heartbeat: a failed call waits one period and the ticks start again.
                .retryWithDelay(15000)
        }
    }

    private fun buildDvrContinueBody(
        dvrViewId: Int?,
        analyticsProvider: AnalyticsProvider
    ): DvrPlayContinuePostBody {
        return DvrPlayContinuePostBody(
            dvrViewId,
            analyticsProvider.position,
            analyticsProvider.analytics
        )
    }

    /**
     * Example: after live view 42, a DVR start sends LastChannelView(42, 1, current analytics);
     * with no stored viewId the body gets null.
     */
    private fun buildLastChannelView(analyticsProvider: AnalyticsProvider): LastChannelView? {
        return viewId?.let {
            LastChannelView(
                channelViewId = it,
                playerType = playbackType,
                analytics = analyticsProvider.analytics
            )
        }
    }

    /**
     * Unlike the DVR heartbeat, this one also saves the channel and notifies the analytics
     * listener.
     */
    private fun getPlayContinueInterval(
        channelId: Long,
        heartBeatSessionId: Int?,
        analyticsProvider: AnalyticsProvider
    ): Observable<PlayContinueResponse>? {
        return heartBeatSessionId?.run {
            // Lives outside the chain, so once set false a resubscription by the retry never saves
            // the channel again; the channel is saved only after the first 15-second tick.
            var isFirstContinue = true

            val observable =
                Observable.interval(15L, 15L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { Observable.fromCallable { analyticsProvider.analytics } }
                    .observeOn(Schedulers.io())
                    .flatMap { streamAnalytics: StreamingAnalytics ->

                        if (isFirstContinue) {
                            StreamingSdk.instance.saveLastChannelId(channelId)
                        }
                        isFirstContinue = false
                        Logger.debug("AMK in getPlayContinueInterval channelId = $channelId heartBeatSessionId =$heartBeatSessionId")

                        // Called before the request, so the listener sees each tick's analytics
                        // even when the call fails.
                        analyticsListener?.invoke(streamAnalytics)

                        apiService.playContinue(PlayContinuePostBody(channelId, heartBeatSessionId, streamAnalytics))
                            .toObservable()
                    }

            observable.retryWithDelay(15000)
        }
    }

    private fun setPlaybackType(type : Int){
        playbackType = type
    }

    /**
     * Called once a start's body holds the last view: a license asked for before the start's
     * answer then goes to the new playback's endpoint, with no view id of the previous playback.
     */
    private fun startingView(type: Int) {
        setPlaybackType(type)
        viewId = null
    }
}
