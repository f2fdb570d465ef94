package permissions

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Asks the user for [permissions] that are not granted yet and runs [onGranted] once all of them are.
 */
fun ComponentActivity.requestPermissions(permissions: Array<String>, onGranted: () -> Unit) {
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) return onGranted()
    lateinit var launcher: ActivityResultLauncher<Array<String>>
    launcher = activityResultRegistry.register("permissions", ActivityResultContracts.RequestMultiplePermissions()) { result ->
        launcher.unregister()
        if (result.values.all { it }) onGranted()
    }
    launcher.launch(permissions)
}
