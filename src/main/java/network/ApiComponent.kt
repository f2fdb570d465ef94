/*
 * Dagger builds one graph from the three modules under the singleton scope. Each repository and
 * the playback controller come from the same HTTP client and Retrofit setup. Callers get the
 * generated builder through the companion object.
 */
package network

import api.ProgramApi
import app.network.ApiServiceFactory
import app.network.AppContextHolder
import app.network.HttpClientFactory
import app.repository.ChannelRepository
import app.repository.DvrRepository
import app.repository.EpgRepository
import app.repository.RecordingRepository
import com.obsatec.streaming.player.PlaybackController
import dagger.Component
import javax.inject.Singleton

/**
 * The live backend's graph: one HTTP client, Retrofit and [ProgramApi], and the repositories over it.
 */
@Singleton
@Component(modules = [AppContextHolder::class, HttpClientFactory::class, ApiServiceFactory::class])
interface ApiComponent {
    val programApi: ProgramApi
    /**
     * Both the property and this function expose the same binding, and the start test expects them
     * to return the very same instance.
     */
    fun programApi(): ProgramApi
    val epgRepository: EpgRepository
    fun epgRepository(): EpgRepository
    val dvrRepository: DvrRepository
    val recordingRepository: RecordingRepository
    val channelRepository: ChannelRepository
    val playbackController: PlaybackController

    companion object {
        @JvmStatic
        fun builder(): DaggerApiComponent.Builder = DaggerApiComponent.builder()
    }
}
