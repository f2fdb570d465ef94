/*
 * Subclasses share two things here: an intent builder that passes the current launch data on to
 * the next activity, and the base class's network, forced-exit and login callbacks. The companion
 * handles the dialogs: on lost network it looks up the confirm dialog by its tag and creates a
 * no-network dialog only when none is found; on reconnect it dismisses that dialog. Confirming
 * either dialog finishes the app.
 */
package com.obsatec.tv.activities

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentManager
import app.base.NetworkAwareActivity
import app.dvr.ConfirmDialogFragment
import com.google.gson.Gson
import com.obsatec.streaming.model.IntentExtra
import com.obsatec.tv.kuali.R
import com.obsatec.streaming.player.StreamingSdk

open class BaseActivity: NetworkAwareActivity() {

    /**
     * The new intent keeps this activity's data URI unless a search result replaces it below.
     */
    fun createForwardIntent(cls: Class<*>): Intent {
        val intent = Intent(this, cls)
        intent.data = getIntent().data
        // A chosen global-search result carries its channel in its extra data: it plays as the channel's tv:// link
        getIntent().getStringExtra(SearchManager.EXTRA_DATA_KEY)?.let { Gson().fromJson(it, IntentExtra::class.java) }
            ?.let { intent.data = Uri.parse("tv://${getString(R.string.vm_tv_host)}/playback/${it.id}") }
        // The DVR bundle is copied under the same key even when it is absent, in which case a null
        // value is stored.
        val startDVR = getIntent()?.getBundleExtra("EXTRA_START_DVR");
        intent.putExtra("EXTRA_START_DVR", startDVR)
        return intent
    }

    companion object DialogLauncher {
        private val TAG = BaseActivity::class.simpleName

        /**
         * Cancelling asks the streaming SDK to authenticate again instead of closing the app.
         */
        class NoNetworkListener(val dialog: ConfirmDialogFragment?, val activity: Activity): ConfirmDialogFragment.ConfirmListener
        {
            override fun onConfirmed(action: String) {
                dialog?.dismiss()
                ConfirmDialogFragment.finishApp(activity)
            }

            override fun onCancelled(action: String) {
                StreamingSdk.instance.authenticate("NO_NETWORK Dialog")
                dialog?.dismiss()
            }
        }

        class ForceExitListener(private val activity: Activity): ConfirmDialogFragment.ConfirmListener
        {
            override fun onConfirmed(action: String) {
                ConfirmDialogFragment.finishApp(activity)
            }

            // Declining a forced exit does nothing here.
            override fun onCancelled(action: String) {
            }
        }


        /**
         * With a null activity nothing happens, so no dialog is shown or dismissed.
         */
        fun updateNoNetworkDialog(connected: Boolean, fm: FragmentManager, activity: Activity?) {
            if (activity == null)
                return

            // The same tag serves every confirm dialog, so any dialog found under it counts as
            // present.
            val dialog = fm.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment?
            if (connected) {
                dialog?.let{it.dismiss()}
            }
            else if (dialog == null) {
                ConfirmDialogFragment.create("NO_NETWORK", NoNetworkListener(dialog, activity)).showIn(fm)
            }
        }

        fun showForceExitDialog(message: String, fm: FragmentManager, activity: Activity?) {
            if (activity == null)
                return

            ConfirmDialogFragment.createWithMessage("ACTION_FORCE_EXIT_APP", message, ForceExitListener(activity)).showIn(fm)
        }
    }

    /**
     * Called when network connectivity changes.
     * Shows the no-network dialog when the connection is lost and dismisses it when it returns.
     */
    override fun onNetworkStateChanged(connected: Boolean) {
        DialogLauncher.updateNoNetworkDialog(connected, supportFragmentManager, this)
        super.onNetworkStateChanged(connected)
    }

    override fun onForceExit(message: String) {
        DialogLauncher.showForceExitDialog(message, supportFragmentManager, this)
    }

    override fun onLoginRequired(message: String) {
        // This activity is not finished, so it stays on the back stack under the login screen.
        startActivity(Intent(this, LoginActivity::class.java))
    }
}
