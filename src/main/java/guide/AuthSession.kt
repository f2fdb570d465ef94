package guide

import app.connection.CookieJarHolder

/**
 * The backend session of the signed-in user.
 */
class AuthSession private constructor() {
    /** The session token the backend set as the "session" cookie at login; null before a session. */
    fun getToken(): String? = CookieJarHolder.cookie("session")

    companion object {
        @JvmField
        val instance = AuthSession()
    }
}
