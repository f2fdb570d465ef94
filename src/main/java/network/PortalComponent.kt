package network

import app.network.AppContextHolder
import app.network.ConfigApiFactory
import app.network.HttpClientFactory
import dagger.Component
import javax.inject.Singleton

/**
 * The configuration backend's graph, at the backend's root: it tells which portal serves the signed-in user.
 */
@Singleton
@Component(modules = [AppContextHolder::class, HttpClientFactory::class, ConfigApiFactory::class])
interface PortalComponent {
    fun portalService(): PortalService

    companion object {
        @JvmStatic
        fun builder(): DaggerPortalComponent.Builder = DaggerPortalComponent.builder()
    }
}
