package app.network

import app.connection.CookieJarHolder
import okhttp3.OkHttpClient

class HttpClientFactory {
    /**
     * Each call builds a new client with its own rewrite interceptor.
     */
    fun createHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(UrlRewriteInterceptor())
        .cookieJar(CookieJarHolder.cookieJar())
        .build()
}
