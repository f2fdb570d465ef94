package app.repository

import api.ProgramApi
import com.obsatec.streaming.model.EpgPage
import com.obsatec.streaming.model.LanguagesResponse
import com.obsatec.streaming.model.ProgramDetailsResponse
import com.obsatec.streaming.model.VmxChannel
import v6.o_2
import v6.s_2

class EpgRepository {

    private var apiService: ProgramApi

    private val epgCache = HashMap<Long, EpgPage>()

    constructor(apiService: ProgramApi) {
        this.apiService = apiService
    }

    fun getProgramDetails(channelId: Long): o_2<ProgramDetailsResponse>? {
        return apiService.getProgramDetails(channelId)
    }

    /**
     * The passed channel object is stored on each response, so handlers get the full channel and
     * not just the ID.
     */
    fun getProgramDetailsFor(channel: VmxChannel): o_2<ProgramDetailsResponse>? {
        return apiService.getProgramDetails(channel.id)
            .l { response -> response.channel = channel }
    }

    fun getLanguages(): s_2<LanguagesResponse>? {
        return apiService.getLanguages()
    }

    /**
     * Looks up the program at a given start time instead of the current one.
     */
    fun getProgramDetailsAt(channelId: Long, eventStartTime: Long): s_2<ProgramDetailsResponse>? {
        return apiService.getProgramDetailsAt(channelId, eventStartTime)
    }
}
