/*
 * Provides one OkHttpClient per component. The client sends every request through
 * UrlRewriteInterceptor and keeps cookies in the jar from CookieJarHolder.
 */
package app.network

import app.connection.CookieJarHolder
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
class HttpClientFactory {
    @Provides
    @Singleton
    fun createHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(UrlRewriteInterceptor())
        .cookieJar(CookieJarHolder.cookieJar())
        .build()
}
