/*
 * Shows a yes/no confirmation dialog whose title, message, button labels and focus are picked from
 * an action string, and reports the choice to a ConfirmListener. Tapping yes calls onConfirmed and
 * no calls onCancelled, each with the same action, and both then dismiss. The show override blocks
 * a new dialog while one is found under TAG, and pausing the host dismisses it without any
 * callback.
 */
package app.dvr

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.obsatec.tv.kuali.R
import app.guide.setGone
import app.guide.setVisible

/**
 * Dialogs built with only an action get an empty message, which the else branch of onViewCreated
 * uses as the title.
 */
class ConfirmDialogFragment(private var action: String, private var listener: ConfirmListener?) :
    BaseDialogFragment() {
    companion object {
        val TAG = ConfirmDialogFragment::class.simpleName

        fun create(action: String, listener: ConfirmListener): ConfirmDialogFragment {
            return ConfirmDialogFragment(action, listener)
        }

        fun createWithMessage(action: String, message: String, listener: ConfirmListener): ConfirmDialogFragment {
            return ConfirmDialogFragment(action, message, listener)
        }

        /**
         * Sends a broadcast carrying a fixed action string, then finishes the given activity.
         */
        fun finishApp(activity: Activity) {
            val intent = Intent()
            intent.action = "com.obsatec.ACTION_FINISH"
            activity.sendBroadcast(intent)
            activity.finish()
        }

        fun showDialog(action: String, listener: ConfirmListener, fragmentManager: FragmentManager) {
            val dialog = ConfirmDialogFragment(action, listener)
            dialog.showIn(fragmentManager)
        }

    }

    private var message = ""

    /**
     * Delegation passes message in the action slot first; the body then assigns all three fields,
     * so action ends as requestAction and message as given.
     */
    constructor(requestAction: String, message: String, listener: ConfirmListener) : this(message, listener){
        this.message = message
        action = requestAction
        this.listener = listener
    }

    private fun setTransparentBackground() {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Goes through the show override below, so a second call while a dialog is under TAG does
     * nothing.
     */
    fun showIn(manager: FragmentManager) {
        show(manager, TAG)
    }

    interface ConfirmListener {
        fun onConfirmed(action: String)
        fun onCancelled(action: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.confirm_dialog, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared after super.onDestroy, by which point the base class has told its host; the ?.
        // calls in the click handlers then do nothing.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onPause() {
        super.onPause()
        // Pausing dismisses without calling either listener method, so the caller hears of neither
        // choice.
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        // Run in onStart, when the dialog's window exists; the window background is made
        // transparent.
        setTransparentBackground()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both buttons report first and dismiss second, so the listener runs while the fragment is
        // still shown.
        requireView().findViewById<AppCompatButton>(R.id.yesButton).setOnClickListener {
            listener?.onConfirmed(action)
            dismiss()
        }

        requireView().findViewById<AppCompatButton>(R.id.noButton).setOnClickListener {
            listener?.onCancelled(action)
            dismiss()
        }

        // Default focus
        requireView().findViewById<AppCompatButton>(R.id.noButton).requestFocus()

        // Each branch changes only what differs from the layout and from the no-button focus set
        // above; the three return-to-live actions share one branch.
        when (action) {

            "ACTION_FORCE_EXIT_APP" -> {
                requireView().findViewById<TextView>(R.id.dialogTitle).text=getString(R.string.service_notification)
                requireView().findViewById<TextView>(R.id.messageText).setVisible()
                requireView().findViewById<TextView>(R.id.messageText).text=message
                // Outside taps and the back key are both blocked, so the single OK button, which
                // is yes and calls onConfirmed, is the only way to close.
                dialog?.setCanceledOnTouchOutside(false)
                // The back key is consumed so the dialog cannot be closed with it
                dialog!!.setOnKeyListener { _, keyCode, _ ->
                    keyCode == KeyEvent.KEYCODE_BACK
                }
                requireView().findViewById<AppCompatButton>(R.id.noButton).setGone()
                requireView().findViewById<AppCompatButton>(R.id.yesButton).text=getString(R.string.ok)
                requireView().findViewById<AppCompatButton>(R.id.yesButton).requestFocus()
            }
            "NO_NETWORK" -> {
                requireView().findViewById<TextView>(R.id.dialogTitle).text=getString(R.string.no_network)
                requireView().findViewById<TextView>(R.id.messageText).text=getString(R.string.no_network_message)
                requireView().findViewById<TextView>(R.id.messageText).setVisible()
                // Labels differ from callbacks here: OK is the yes button and reports onConfirmed,
                // and Retry is the no button and reports onCancelled.
                requireView().findViewById<AppCompatButton>(R.id.yesButton).text=getString(R.string.ok)
                requireView().findViewById<AppCompatButton>(R.id.noButton).text=getString(R.string.retry)
                requireView().findViewById<AppCompatButton>(R.id.yesButton).requestFocus()
            }
            "RETURN_TO_LIVE",
            "RETURN_TO_LIVE_FROM_PREV",
            "RETURN_TO_LIVE_FROM_NEXT" -> {
                requireView().findViewById<TextView>(R.id.dialogTitle).text=getString(R.string.return_to_live_prompt_title)
            }
            "ACTION_RETRY_OR_RETURN_TO_LIVE" -> {
                requireView().findViewById<TextView>(R.id.dialogTitle).text=getString(R.string.restart_dvr_on_error)
                // Retry sits on the no button (onCancelled) and return-to-live on the yes button
                // (onConfirmed), which also takes focus.
                requireView().findViewById<AppCompatButton>(R.id.noButton).text=getString(R.string.retry)
                requireView().findViewById<AppCompatButton>(R.id.yesButton).text=getString(R.string.return_to_live_prompt_title)
                requireView().findViewById<AppCompatButton>(R.id.yesButton).requestFocus()
            }
            "DELETE_EPISODE",
            "DELETE_DVR" -> {
                requireView().findViewById<TextView>(R.id.dialogTitle).text=getString(R.string.alert_confirmation)
            }
            "ACTION_EXIT_APP_CONFIRMATION" ->
                requireView().findViewById<TextView>(R.id.dialogTitle).text=getString(R.string.exit_app)
            else -> {
                // For example, create("Saved", listener) shows an empty title, "Saved" as the
                // message and a lone OK that calls onConfirmed("Saved").
                requireView().findViewById<TextView>(R.id.dialogTitle).text=message
                requireView().findViewById<TextView>(R.id.messageText).setVisible()
                requireView().findViewById<TextView>(R.id.messageText).text=action
                requireView().findViewById<AppCompatButton>(R.id.noButton).setGone()
                requireView().findViewById<AppCompatButton>(R.id.yesButton).text=getString(R.string.ok)
                requireView().findViewById<AppCompatButton>(R.id.yesButton).requestFocus()
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Checks TAG rather than the tag argument, so only dialogs added under TAG block a new
        // one.
        val existing = manager.findFragmentByTag(TAG) as ConfirmDialogFragment?
        if (existing != null) {
            return  // already showing
        }
        super.show(manager, tag)
    }

}
