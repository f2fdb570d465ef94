package app.network

import app.api.VmxApiService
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
import okhttp3.OkHttpClient
import s4.f_2
import ub.u_2
import vb.h_2
import wb.a_2

class ApiServiceFactory(
    private val baseUrl: String,
) {
    /**
     * The base URL is fixed when this factory is constructed, so every instance built here uses
     * it.
     */
    fun buildRetrofit(okHttpClient: OkHttpClient): u_2 =
        u_2.b_2()
            .c(baseUrl)
            .a(h_2.d())
            .b(a_2.f(createParserFactory().b()))
            .g(okHttpClient)
            .e()

    fun createVmxApiService(apiRetrofit: u_2): VmxApiService = apiRetrofit.b(VmxApiService::class.java)


    /**
     * Each call builds a new factory with one parser per model class. A model type without a
     * registration here gets none of these parsers.
     */
    fun createParserFactory(): f_2 = f_2().also { factory ->
        factory.c(RecordResponse::class.java, RecordResponseParser())
        factory.c(RecordData::class.java, RecordDataParser())
        factory.c(VmxProgramEventResponse::class.java, VmxProgramEventResponseParser())
        factory.c(VmxProgramEvent::class.java, VmxProgramEventParser())
        factory.c(VmxChannel::class.java, VmxChannelParser())
    }
}
