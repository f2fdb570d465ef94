package app.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.kuali.R
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of every screen. While it is in the foreground it follows the network, and it receives the
 * StreamingSdk's error events: a failed session start counts as a lost network, the backend's "login
 * required" and a device the app cannot play on end the session or the app, any other error is shown.
 * For its whole life it finishes on the app's exit broadcast and holds the subscriptions it disposes of.
 */
open class NetworkAwareActivity : AppCompatActivity() {
    val mDisposables = CompositeDisposable()
    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }
    private val connectivity by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    private val errorSubscriber: (Any) -> Unit = { if (it is ErrorEvent) onErrorEvent(it) }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = runOnUiThread { onNetworkStateChanged(true) }
        override fun onLost(network: Network) = runOnUiThread { onNetworkStateChanged(connectivity.activeNetwork != null) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerReceiver(finishReceiver, IntentFilter("com.obsatec.ACTION_FINISH"))
    }

    override fun onStart() {
        super.onStart()
        StreamingSdk.eventBus.register(errorSubscriber)
        connectivity.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onStop() {
        connectivity.unregisterNetworkCallback(networkCallback)
        StreamingSdk.eventBus.unregister(errorSubscriber)
        super.onStop()
    }

    override fun onDestroy() {
        unregisterReceiver(finishReceiver)
        mDisposables.clear()
        super.onDestroy()
    }

    open fun onNetworkStateChanged(connected: Boolean) {}

    open fun onForceExit(message: String) {}

    open fun onLoginRequired(message: String) {}

    open fun onForceLogout(message: String) {}

    open fun onAudioFocusChange(focusChange: Int) {}

    open fun onMediaSessionCallback(from: String, obj1: Any?, obj2: Any?, obj3: Any?) {}

    open fun onConfirmedPlaceholder() {}

    open fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** Run after BACK has closed a screen that begins the app's flow: the app closes with it. */
    fun afterBackPressed() = finishAffinity()

    private fun onErrorEvent(event: ErrorEvent) {
        val message = event.getMessage().ifEmpty { getString(R.string.error_code, event.getCode()) }
        when (event.getCode()) {
            ERROR_SESSION -> onNetworkStateChanged(false)
            ERROR_LOGIN_REQUIRED -> onLoginRequired(message)
            ERROR_UNSUPPORTED_DRM -> onForceExit(message)
            else -> showMessage(message)
        }
    }

    companion object {
        const val ERROR_SESSION = 1005
        const val ERROR_UNSUPPORTED_DRM = 1007
        const val ERROR_LOGIN_REQUIRED = 401
    }
}
