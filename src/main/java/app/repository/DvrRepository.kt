package app.repository

import api.ProgramApi
import com.obsatec.streaming.model.DvrProgramsResponse
import com.obsatec.streaming.model.RecordResponse
import util.AuthStore
import v6.s_2

class DvrRepository {

    private var apiService: ProgramApi

    constructor(apiService: ProgramApi) {
        this.apiService = apiService
    }

    private fun getSessionToken(): String? {
        return AuthStore.getToken()
    }

    /**
     * The authorised call is tried first and its result is returned whenever it is non-null.
     */
    fun getRecording(recordingId: String): s_2<RecordResponse>? {
        val token = getSessionToken()
        if (token != null) {
            val response = apiService.getRecording(recordingId, token)
            if (response != null) {
                return response
            }
        }
        // Reached when there is no token or the authorised call returned null.
        return apiService.getRecording("", "")
    }

    fun getDvrPrograms(): s_2<DvrProgramsResponse>? {
        return apiService.getDvrPrograms()
    }
}
