/*
 * OkHttp interceptor that adds User-Agent and Language headers and sends each request to the URL
 * returned by DnsRepository's rewrite. On unknown-host, connection or timeout failures it passes
 * the original host to markUnreachable, waits 200 ms and rethrows. Other exceptions are logged and
 * rethrown unchanged.
 */
package app.network

import dns.DnsRepository
import app.guide.Logger
import app.guide.UserAgent
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

class UrlRewriteInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Stays empty in the log when the failure happens before the rewrite.
        var newUrl = ""

        try {
            val userAgent = UserAgent.userAgent
            // Three-letter ISO 639-2 code of the default locale, such as "eng".
            val languageHeader = Locale.getDefault().isO3Language

            newUrl = DnsRepository.getInstance().rewrite(request.url.toString())

            val newRequest = request.newBuilder()
                .addHeader("User-Agent", userAgent)
                .addHeader("Language", languageHeader)
                .url(newUrl)
                .build()

            return chain.proceed(newRequest)
        } catch (e: Exception) {
            Logger.debug("in intercept catch simpleName = " + e.javaClass.simpleName + "  message = " + e.message + "  originalUrl =  " + request.url + " newUrl = " + newUrl)
            if (e is UnknownHostException || e is ConnectException || e is SocketTimeoutException) {
                DnsRepository.getInstance().markUnreachable(request.url.host, true)
                Thread.sleep(200)
            }
            throw e
        }
    }
}
