/*
 * Schedules a recording for the program currently selected in the shared ChannelManager and
 * publishes that program's details once the server accepts. setProgram writes the selection,
 * currentProgram exposes it, and scheduleRecording reads it when called. clearDetails resets the
 * published details to null.
 */
package app.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.guide.postValueSafely
import app.repository.ChannelManager
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.RecordResponse

class RecordingViewModel : StreamingViewModel() {

    private val detailsSource = lazy { MutableLiveData<ProgramDetails?>() }
    private val detailsLive get() = detailsSource.value

    val currentProgram: LiveData<ProgramDetails> get() = ChannelManager.instance.selectedProgramLive
    val detailsLiveData: LiveData<ProgramDetails?> get() = detailsLive

    private fun handleError(e: Throwable) {
        Log.e(TAG, "handleResponseError: $e")
        reportError(ErrorEvent(9000))
    }


    private fun handleRecordResponse(
        details: ProgramDetails,
        response: RecordResponse
    ) {
        Log.d(TAG, "Response: " + response)
        if (response.success) {
            // This posts the details captured when the request was made, even if the selection has
            // changed since.
            detailsLive.postValueSafely(details)
        } else {
            Log.e(TAG, "Response false " + response.errorCode)
            reportError(ErrorEvent(response.errorCode, response.msg))
        }
    }

    fun clearDetails() {
        // Posting null lets observers of detailsLiveData reset after showing a scheduled program.
        detailsLive.postValueSafely(null)
    }

    fun scheduleRecording() {
        val details = ChannelManager.instance.selectedProgramLive.value
        // With no selected program, only a log line is written; no error event is reported.
        if (details == null) {
            Log.e(TAG, "Can't schedule recording. Program is null.")
            return
        }

        // The double-bang throws when the app component or its recording repository is null.
        BaseApplication.instance.appComponent?.recordingRepository!!
            .scheduleRecording(details.channelId, details.startTime)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { handleRecordResponse(details, it) },
                { handleError(it) }
            )?.let { it.addTo(disposables) }
    }

    fun setProgram(program: ProgramDetails) {
        ChannelManager.instance.postSelectedProgram(program)
    }

    companion object {

        private val TAG = RecordingViewModel::class.simpleName
    }
}
