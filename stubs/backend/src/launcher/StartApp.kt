// Stand-in for the Android host, run by the README's start command: it starts the stub backend, points the app's
// host-alternates map at it, launches the app as the launcher would (under Robolectric) and prints the screen reached.
package launcher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import backend.StubBackend
import com.obsatec.streaming.model.DnsExt
import com.obsatec.streaming.player.StreamingSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = StubBackend.start(Integer.getInteger("backend.port", 0))
        val app = RuntimeEnvironment.getApplication()
        val map = mapOf("tv-portal.example" to DnsExt("tv-portal.example", arrayListOf(backend.origin())))
        StreamingSdk.setDnsExtMap(map)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")

        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); Thread.sleep(50) }
            intent = shadowOf(app).nextStartedActivity
        }
        println("Stub backend: ${backend.origin()}")
        println("Screen: ${activity?.javaClass?.simpleName}")
        activity?.window?.decorView?.let { texts(it).forEach { text -> println("  $text") } }
        backend.stop()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull((view.text?.toString()?.ifBlank { null } ?: view.hint?.toString())?.let { "[${view.javaClass.simpleName}] $it" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
