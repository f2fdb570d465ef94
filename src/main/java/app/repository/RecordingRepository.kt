/*
 * Builds authenticated recording requests against the injected ProgramApi: scheduling one
 * recording by channel and start time, or recording a whole season of a series. Both read the
 * current session token from AuthSession and return null instead of a request when there is no
 * token.
 */
package app.repository

import api.ProgramApi
import com.obsatec.streaming.model.DiscoveryData
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.ScheduleRecordingPostBody
import com.obsatec.streaming.model.VmxBaseResponse
import java.util.Stack
import guide.AuthSession
import io.reactivex.Single
import javax.inject.Inject

class RecordingRepository {

    private val discoveryStack = Stack<DiscoveryData>()

    private var apiService: ProgramApi

    @Inject constructor(apiService: ProgramApi) {
        this.apiService = apiService
    }

    private fun getSessionToken(): String? {
        return AuthSession.instance.getToken()
    }

    /**
     * A null result means no request was built, so callers must check for it before subscribing.
     */
    fun scheduleRecording(channelId: Long, startTime: Long): Single<RecordResponse>? {
        val token = getSessionToken()
        return if (token != null) apiService.scheduleRecording(
            ScheduleRecordingPostBody(channelId, startTime), token
        ) else null
    }

    /**
     * Like scheduleRecording, this returns null without calling the API when no session token is
     * available.
     */
    fun recordSeason(seriesId: String, seasonNumber: Int): Single<VmxBaseResponse>? {
        val token = getSessionToken()
        return if (token != null) apiService.recordSeason(seriesId, seasonNumber, token) else null
    }
}
