/*
 * Exposes program guide requests from the injected ProgramApi as Rx streams: program details by
 * channel ID or at an event start time, and the list of languages. The channel variant tags each
 * response with the channel it was requested for.
 */
package app.repository

import api.ProgramApi
import com.obsatec.streaming.model.EpgPage
import com.obsatec.streaming.model.LanguagesResponse
import com.obsatec.streaming.model.ProgramDetailsResponse
import com.obsatec.streaming.model.VmxChannel
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject

class EpgRepository {

    private var apiService: ProgramApi

    private val epgCache = HashMap<Long, EpgPage>()

    @Inject constructor(apiService: ProgramApi) {
        this.apiService = apiService
    }

    fun getProgramDetails(channelId: Long): Observable<ProgramDetailsResponse>? {
        return apiService.getProgramDetails(channelId)
    }

    /**
     * Sets response.channel on every emitted response, so subscribers can tell which channel a
     * response belongs to when several of these streams are merged into one.
     */
    fun getProgramDetailsFor(channel: VmxChannel): Observable<ProgramDetailsResponse>? {
        return apiService.getProgramDetails(channel.id)
            .doOnNext { response -> response.channel = channel }
    }

    /**
     * Each read of this property calls getLanguages again rather than reusing an earlier result.
     */
    val languages: Single<LanguagesResponse>? get() {
        return apiService.getLanguages()
    }

    fun getProgramDetailsAt(channelId: Long, eventStartTime: Long): Single<ProgramDetailsResponse>? {
        return apiService.getProgramDetailsAt(channelId, eventStartTime)
    }
}
