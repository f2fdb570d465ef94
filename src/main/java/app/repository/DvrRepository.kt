/*
 * Wraps the injected ProgramApi for deleting recordings and listing DVR programs. The session
 * token is read from AuthSession each time a delete is requested.
 */
package app.repository

import api.ProgramApi
import com.obsatec.streaming.model.DvrProgramsResponse
import com.obsatec.streaming.model.RecordResponse
import guide.AuthSession
import io.reactivex.Single
import javax.inject.Inject

class DvrRepository {

    private var apiService: ProgramApi

    @Inject constructor(apiService: ProgramApi) {
        this.apiService = apiService
    }

    private fun getSessionToken(): String? {
        return AuthSession.instance.getToken()
    }

    /**
     * If a token exists and the API gives back a non-null Single, that Single is returned.
     * Otherwise the delete request is built with an empty token string instead.
     */
    fun deleteRecording(recordingId: String): Single<RecordResponse>? {
        val token = getSessionToken()
        if (token != null) {
            val response = apiService.deleteRecording(recordingId, token)
            if (response != null) {
                return response
            }
        }
        return apiService.deleteRecording(recordingId, "")
    }

    /**
     * No session token is passed here, unlike the delete call.
     */
    fun getDvrPrograms(): Single<DvrProgramsResponse>? {
        return apiService.getDvrPrograms()
    }
}
