package app.repository

import api.ProgramApi
import com.obsatec.streaming.model.PreferredChannel
import com.obsatec.streaming.model.VmxBaseResponse
import guide.AuthSession
import io.reactivex.Single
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

    /** Makes the channel preferred or not, as the user's favourite; null without a session. */
    fun togglePreferred(channelId: Long): Single<VmxBaseResponse>? =
        AuthSession.instance.getToken()?.let { apiService.togglePreferredChannel(channelId, it) }
}
