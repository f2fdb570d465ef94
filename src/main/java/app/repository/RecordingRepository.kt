package app.repository

import api.ProgramApi
import com.obsatec.streaming.model.DiscoveryData
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.ScheduleRecordingPostBody
import com.obsatec.streaming.model.VmxBaseResponse
import java.util.Stack
import util.AuthStore
import v6.s_2

class RecordingRepository {

    private val discoveryStack = Stack<DiscoveryData>()

    private var apiService: ProgramApi

    constructor(apiService: ProgramApi) {
        this.apiService = apiService
    }

    private fun getSessionToken(): String? {
        return AuthStore.getToken()
    }

    /**
     * Without a session token no request is made and null is returned, so callers must treat null
     * as "not scheduled" as well as a failed call.
     */
    fun scheduleRecording(channelId: Long, startTime: Long): s_2<RecordResponse>? {
        val token = getSessionToken()
        return if (token != null) apiService.scheduleRecording(
            ScheduleRecordingPostBody(channelId, startTime), token
        ) else null
    }

    fun recordSeason(seriesId: String, seasonNumber: Int): s_2<VmxBaseResponse>? {
        val token = getSessionToken()
        // Same token rule as scheduleRecording: no token means no request and a null result.
        return if (token != null) apiService.recordSeason(seriesId, seasonNumber, token) else null
    }
}
