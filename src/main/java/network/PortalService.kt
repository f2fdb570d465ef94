package network

import app.api.VmxConfigService
import com.obsatec.streaming.model.Config
import java.io.IOException
import javax.inject.Inject

class PortalService @Inject constructor(private val configService: VmxConfigService) {
    /**
     * Blocks for the configuration of the user holding [token]; its portal is the live API's base URL.
     */
    @Throws(IOException::class)
    fun getPortalInfo(token: String?): Config {
        val response = configService.getConfig(token).execute()
        return response.body() ?: throw IOException("No configuration: HTTP ${response.code()}")
    }
}
