/*
 * Dagger module that builds a Retrofit for the backend URL held in the application config and
 * generates VmxConfigService from it. It registers the same five model parsers as
 * ApiServiceFactory, on its own Gson builder. Neither provider is scoped, so Dagger may build a
 * fresh Retrofit and service for each injection.
 */
package app.network

import app.api.VmxConfigService
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.RecordData
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.VmxProgramEventResponse
import com.obsatec.streaming.model.converter.RecordDataParser
import com.obsatec.streaming.model.converter.RecordResponseParser
import com.obsatec.streaming.model.converter.VmxChannelParser
import com.obsatec.streaming.model.converter.VmxProgramEventParser
import com.obsatec.streaming.model.converter.VmxProgramEventResponseParser
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Module
class ConfigApiFactory {
    @Provides
    fun createConfigService(retrofitConfig: Retrofit): VmxConfigService =
        retrofitConfig.create(VmxConfigService::class.java)

    /**
     * Builds a new builder on every call, so each Retrofit build gets its own Gson.
     */
    fun createGsonBuilder(): GsonBuilder = GsonBuilder().also { builder ->
        builder.registerTypeAdapter(RecordResponse::class.java, RecordResponseParser())
        builder.registerTypeAdapter(RecordData::class.java, RecordDataParser())
        builder.registerTypeAdapter(VmxProgramEventResponse::class.java, VmxProgramEventResponseParser())
        builder.registerTypeAdapter(VmxProgramEvent::class.java, VmxProgramEventParser())
        builder.registerTypeAdapter(VmxChannel::class.java, VmxChannelParser())
    }

    /**
     * The URL is read when this provider runs, so the application instance and its config must
     * already exist. Retrofit throws if the base URL is not valid.
     */
    @Provides
    fun buildRetrofit(okHttpClient: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(BaseApplication.getInstance().appConfig.backendUrl)
        .addConverterFactory(GsonConverterFactory.create(createGsonBuilder().create()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(okHttpClient)
        .build()
}
