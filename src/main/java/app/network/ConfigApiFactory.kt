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
import okhttp3.OkHttpClient
import s4.f_2
import ub.u_2
import vb.h_2
import wb.a_2

class ConfigApiFactory {
    fun createConfigService(retrofitConfig: u_2): VmxConfigService =
        retrofitConfig.b(VmxConfigService::class.java)

    /**
     * This list matches the one in ApiServiceFactory. Keep both in step so both services decode
     * the same model types alike.
     */
    fun createParserFactory(): f_2 = f_2().also { factory ->
        factory.c(RecordResponse::class.java, RecordResponseParser())
        factory.c(RecordData::class.java, RecordDataParser())
        factory.c(VmxProgramEventResponse::class.java, VmxProgramEventResponseParser())
        factory.c(VmxProgramEvent::class.java, VmxProgramEventParser())
        factory.c(VmxChannel::class.java, VmxChannelParser())
    }

    /**
     * The base URL is read from the application config on each call. A config change only affects
     * instances built afterwards.
     */
    fun buildRetrofit(okHttpClient: OkHttpClient): u_2 = u_2.b_2()
        .c(BaseApplication.getFireTvFeature().appConfig.baseUrl)
        .b(a_2.f(createParserFactory().b()))
        .a(h_2.d())
        .g(okHttpClient)
        .e()
}
