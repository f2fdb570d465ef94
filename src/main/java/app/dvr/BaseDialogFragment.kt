/*
 * Lets a dialog fragment be dismissed before it is attached: the request is remembered and carried
 * out in onAttach. An attaching context that implements DialogHost is kept until detach and is
 * told in onDestroy.
 */
package app.dvr

import android.content.Context
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment : DialogFragment() {

    interface DialogHost {
        fun onDialogDestroyed()
    }

    private var host: DialogHost? = null
    private var isAttached = false
    /**
     * Set by dismiss while unattached, then cleared and replayed by the next onAttach.
     */
    private var pendingDismiss = false

    /**
     * Defers the dismissal until the fragment is attached.
     */
    override fun dismiss() {
        if (!isAttached) {
            pendingDismiss = true
        } else {
            super.dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        isAttached = true

        if (context is DialogHost) {
            host = context
        }

        if (pendingDismiss) {
            pendingDismiss = false
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, while the host reference is still set.
        host?.onDialogDestroyed()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        host = null
        isAttached = false
    }
}
