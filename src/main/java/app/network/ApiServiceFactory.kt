/*
 * Dagger module that builds one Retrofit per component for the base URL given at construction.
 * That Retrofit uses the injected OkHttpClient, RxJava2 call adapters and a Gson converter whose
 * model parsers come from createGsonBuilder. The ProgramApi implementation is generated from that
 * same Retrofit, so both share one client and one converter.
 */
package app.network

import api.ProgramApi
import com.google.gson.GsonBuilder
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
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Module
class ApiServiceFactory(
    private val baseUrl: String,
) {
    /**
     * Singleton scope means the Gson setup and the Retrofit build run once per component, not once
     * per injection.
     */
    @Provides
    @Singleton
    fun buildRetrofit(okHttpClient: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(createGsonBuilder().create()))
            .client(okHttpClient)
            .build()

    /**
     * Retrofit generates the interface implementation from its annotations. Requesting ProgramApi
     * makes Dagger build the Retrofit above first.
     */
    @Provides
    @Singleton
    fun createVmxApiService(apiRetrofit: Retrofit): ProgramApi = apiRetrofit.create(ProgramApi::class.java)


    /**
     * Each call builds a new builder with one parser per model class. A model type without a
     * registration here gets none of these parsers.
     */
    fun createGsonBuilder(): GsonBuilder = GsonBuilder().also { builder ->
        builder.registerTypeAdapter(RecordResponse::class.java, RecordResponseParser())
        builder.registerTypeAdapter(RecordData::class.java, RecordDataParser())
        builder.registerTypeAdapter(VmxProgramEventResponse::class.java, VmxProgramEventResponseParser())
        builder.registerTypeAdapter(VmxProgramEvent::class.java, VmxProgramEventParser())
        builder.registerTypeAdapter(VmxChannel::class.java, VmxChannelParser())
    }
}
