package app.api

import com.obsatec.streaming.model.Config
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * The configuration calls, relative to the backend's root.
 */
interface VmxConfigService {
    @GET("config")
    fun getConfig(@Header("Authorization") token: String?): Call<Config>
}
