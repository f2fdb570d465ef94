/*
 * Broadcast receiver that calls BootLauncher.start only when the intent's action equals
 * Intent.ACTION_BOOT_COMPLETED with a case-sensitive comparison; intents with no action or another
 * action are ignored.
 */
package com.obsatec.streaming.job

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import startup.BootLauncher

/**
 * Receiver for boot process complete
 */
class BootCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != null) {
            if (intent.action!!.equals(Intent.ACTION_BOOT_COMPLETED, false)) {
                BootLauncher.start()
            }
        }
    }
}
