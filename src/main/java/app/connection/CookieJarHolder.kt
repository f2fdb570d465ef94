package app.connection

import okhttp3.JavaNetCookieJar
import java.net.CookieManager

/**
 * The one cookie store that every backend client shares, so the session the backend opens at login travels
 * with every later call.
 */
object CookieJarHolder {
    private val cookieManager = CookieManager()
    private val cookieJar = JavaNetCookieJar(cookieManager)

    fun cookieJar() = cookieJar

    /** The value of the cookie [name], from whichever backend host set it. */
    fun cookie(name: String): String? = cookieManager.cookieStore.cookies.firstOrNull { it.name == name }?.value

    fun clear() = cookieManager.cookieStore.removeAll()
}
