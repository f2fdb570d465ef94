package app.repository

import api.ProgramApi
import com.obsatec.streaming.model.PreferredChannel
import javax.inject.Inject

class ChannelRepository @Inject constructor(private val apiService: ProgramApi) {
    /**
     * Blocks for the account's preferred channels with what each one plays, at most [limit] of them; an
     * unsuccessful answer gives none.
     */
    fun fetchPreferred(limit: Int): List<PreferredChannel> {
        val response = apiService.getPreferredChannels(limit).execute().body()
        return if (response?.success == true) response.channels else emptyList()
    }
}
