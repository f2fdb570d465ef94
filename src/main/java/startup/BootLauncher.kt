package startup

import android.content.Intent
import com.obsatec.streaming.BaseApplication

object BootLauncher {
    /**
     * Opens the app as the launcher would, so that the TV comes up on live channels after a boot.
     */
    fun start() {
        val context = BaseApplication.instance
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
