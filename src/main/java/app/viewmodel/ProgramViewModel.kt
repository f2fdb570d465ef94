/*
 * Backs a program detail screen: it loads details for a channel and start time, and schedules,
 * cancels or series-records recordings for a guide event. Requests go through repositories taken
 * from the app component, run on an IO thread, are handled on the main thread, and their
 * subscriptions are kept in the inherited disposables. A successful recording change sets the
 * event's hasDvr flag, passes the event to the guide repository's deleteEvent and reposts it
 * through eventLiveData; failures become error events. Cancelling and series recording read the
 * last loaded details, so loadDetails must have delivered them first.
 */
package app.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.guide.postValueSafely
import app.repository.ChannelManager
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.ProgramDetailsResponse
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.VmxBaseResponse
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.converter.GuideDay
import guide.GuideRepository

class ProgramViewModel : StreamingViewModel() {

    private val detailsSource = lazy { MutableLiveData<ProgramDetails>() }
    private val eventSource = lazy { MutableLiveData<VmxProgramEvent>() }

    private val eventLive: MutableLiveData<VmxProgramEvent> get() = eventSource.value
    private val detailsLive: MutableLiveData<ProgramDetails> get() = detailsSource.value

    /**
     * Channels and guide days are read straight from shared singletons on each access, not held by
     * this view model.
     */
    val channels: LiveData<ArrayList<VmxChannel>> get() = ChannelManager.instance.channels
    val eventLiveData: LiveData<VmxProgramEvent> get() = eventLive
    val guideDays: LiveData<ArrayList<GuideDay>?>
        get() = GuideRepository.get(getApplication<Application>()).days
    val detailsLiveData: LiveData<ProgramDetails> get() = detailsLive

    private fun loadProgramDetails(channelId: Long, startTime: Long) {
        BaseApplication.instance.appComponent
            ?.epgRepository
            ?.getProgramDetailsAt(channelId, startTime)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { handleProgramDetails(it) },
                { handleDetailsError(it) }
            )?.let { it.addTo(disposables) }
    }

    private fun handleCancelResponse(
        response: RecordResponse,
        event: VmxProgramEvent
    ) {
        // On success the event is changed in place before being reposted, so observers receive the
        // same object with hasDvr cleared.
        if (response.success) {
            event.hasDvr = false
            GuideRepository.get(BaseApplication.instance).deleteEvent(event)
            eventLive.postValueSafely(event)
        } else {
            Log.e(TAG, "Response false " + response.errorCode)
            reportError(ErrorEvent(response.errorCode, response.msg))
        }
    }

    private fun handleProgramDetails(response: ProgramDetailsResponse) {
        Log.d(TAG, "Response: " + response)
        // A successful response that carries no details is treated as a failure and reported with
        // the response's error code.
        if (response.success && response.programDetails != null) {
            Log.d(TAG, "Obtained program details " + response.programDetails)
            detailsLive.postValueSafely(response.programDetails)
        } else {
            Log.e(TAG, "Response is null or failure")
            reportError(ErrorEvent(response.errorCode))
        }
    }

    private fun handleRecordError(e: Throwable) {
        Log.e(TAG, "handleResponseError: $e")
        // A thrown error from any recording call is reported with the same fixed code, dropping
        // the throwable's message.
        reportError(ErrorEvent(9000))
    }

    private fun handleDetailsError(e: Throwable) {
        Log.e(TAG, "handleResponseError: $e")
        reportError(ErrorEvent(9000))
    }

    private fun handleScheduleResponse(
        response: RecordResponse,
        event: VmxProgramEvent
    ) {
        Log.d(TAG, "Response: " + response)
        if (response.success) {
            event.hasDvr = true
            GuideRepository.get(BaseApplication.instance).deleteEvent(event)
            eventLive.postValueSafely(event)
        } else {
            Log.e(TAG, "Response false " + response.errorCode)
            reportError(ErrorEvent(response.errorCode, response.msg))
        }
    }

    /**
     * This follows the same flow as a single recording, but takes the base response type that the
     * series call returns.
     */
    private fun handleSeriesScheduleResponse(
        response: VmxBaseResponse,
        event: VmxProgramEvent
    ) {
        Log.d(TAG, "Response: " + response)
        if (response.success) {
            event.hasDvr = true
            GuideRepository.get(BaseApplication.instance).deleteEvent(event)
            eventLive.postValueSafely(event)
        } else {
            Log.e(TAG, "Response false " + response.errorCode)
            reportError(ErrorEvent(response.errorCode, response.msg))
        }
    }

    fun postEvent(event: VmxProgramEvent?) {
        eventLive.postValueSafely(event)
    }

    fun loadDetails(channelId: Long, startTime: Long) {
        loadProgramDetails(channelId, startTime)
    }

    fun cancelRecording(event: VmxProgramEvent) {
        // The recording id comes from the loaded details, not from the event; with no details, or
        // no recording id on them, a fixed-code error is reported and no request is made.
        if (detailsLive.value?.dvrRecordingId != null) {
            BaseApplication.instance.appComponent
                ?.dvrRepository
                ?.deleteRecording(detailsLive.value!!.dvrRecordingId!!)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                    { handleCancelResponse(it, event) },
                    { handleRecordError(it) }
                )?.let { it.addTo(disposables) }
        } else {
            Log.e(TAG, "Missing recording id")
            reportError(ErrorEvent(9000))
        }
    }

    fun refreshRecordings() {
        // This only marks the guide data stale; no request starts here.
        GuideRepository.get(BaseApplication.instance).markStale()
    }

    fun scheduleRecording(event: VmxProgramEvent) {
        // The double-bang throws a NullPointerException when the app component or its recording
        // repository is null, unlike the safe-call chains elsewhere.
        BaseApplication.instance.appComponent?.recordingRepository!!
            .scheduleRecording(event.channelId, event.startTime)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { handleScheduleResponse(it, event) },
                { handleRecordError(it) }
            )
            ?.let { it.addTo(disposables) }
    }

    fun recordSeries(event: VmxProgramEvent) {
        // A season number equal to GuideRepository.TAG maps to 0; any other value is parsed, so
        // "3" gives 3, and a non-numeric string makes toInt throw NumberFormatException.
        val seasonNumber =
            if (event.seasonNumber != GuideRepository.TAG) event.seasonNumber.toInt() else 0
        // With no details loaded, or no series id on them, nothing happens and no error is
        // reported.
        detailsLive.value
            ?.seriesId
            ?.let {
                BaseApplication.instance.appComponent?.recordingRepository!!
                    .recordSeason(it, seasonNumber)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(
                        { response -> handleSeriesScheduleResponse(response, event) },
                        { e -> handleRecordError(e) }
                    )
                    ?.let { disposable -> disposable.addTo(disposables) }
            }
    }

    companion object {

        private val TAG = ProgramViewModel::class.simpleName
    }
}
