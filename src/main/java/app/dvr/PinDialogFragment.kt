/*
 * Runs a numeric PIN dialog that either checks an entry against the stored PIN or walks the user
 * through setting a new one, then tells a PinListener on success. Digits arrive from on-screen
 * keys or hardware number keys into one text field, and the done key hands the field to
 * handlePinInput. pinAction holds the current step and changes as entries succeed, while action
 * keeps the request and picks the callback in onDismiss. The listener is told only when
 * finishWithSuccess has cleared cancelled before dismissing.
 */
package app.dvr

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.obsatec.tv.kuali.R
import storage.AppPreferences
import app.guide.Logger
import app.guide.setVisible

class PinDialogFragment(private var action: String, private var listener: PinListener) :
    BaseDialogFragment() {

    companion object {
        val TAG: String? = PinDialogFragment::class.simpleName

        fun create(action: String, listener: PinListener): PinDialogFragment {
            return PinDialogFragment(action, listener)
        }

    }

    /**
     * Step of the flow: onViewCreated may turn it into CHANGE_PIN or OLD_PIN, and handlePinInput
     * moves OLD_PIN on to CHANGE_PIN.
     */
    private var pinAction: String = action
    /**
     * Read once at construction; a PIN set in this dialog updates both this field and
     * AppPreferences.
     */
    private var currentPin: String? = AppPreferences.pcPin
    /**
     * First entry of a new PIN, held until a second entry confirms it; null means the next entry
     * is the first.
     */
    private var newPin: String? = null
    /**
     * Stays true unless finishWithSuccess runs, so closing the dialog any other way sends no
     * callback.
     */
    private var cancelled = true

    private fun setupKeyListener() {
        dialog?.setOnKeyListener { _, keyCode, event ->
            Logger.log("Key Pressed - KeyCode: $keyCode")
            // Only key-up events add a digit, so each press counts once.
            if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_0,
                    KeyEvent.KEYCODE_1,
                    KeyEvent.KEYCODE_2,
                    KeyEvent.KEYCODE_3,
                    KeyEvent.KEYCODE_4,
                    KeyEvent.KEYCODE_5,
                    KeyEvent.KEYCODE_6,
                    KeyEvent.KEYCODE_7,
                    KeyEvent.KEYCODE_8,
                    KeyEvent.KEYCODE_9 -> {
                        // Digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
                        // These digits go straight to appendDigit and skip appendKey's
                        // four-character reset.
                        appendDigit((keyCode - KeyEvent.KEYCODE_0).toString())
                    }
                }
            }

            false // do NOT override other key behavior
        }
    }

    private fun appendDigit(digit: String) {
        requireView().findViewById<TextView>(R.id.selectedField).append(digit)
    }

    private fun handlePinInput(pin: String) {
        Logger.debug("in done userInput = $pin  mPinAction = $pinAction")

        when (pinAction) {

            "OLD_PIN" -> {
                // The field is cleared before the check; pin already holds the entry as a string.
                clearInput()

                if (pin == currentPin) {
                    // A correct old PIN moves to the new-PIN step; newPin is still null, so the
                    // next entry is the first of two.
                    pinAction = "CHANGE_PIN"
                    requireView().findViewById<TextView>(R.id.title)
                        .setText(R.string.pin_enter_new_pin)
                } else {
                    showToast(R.string.pin_toast_wrong)
                }
            }


            "CHANGE_PIN" -> {
                clearInput()

                // Example: entering 1234 stores newPin; entering 1234 again saves and closes,
                // while entering 5678 clears newPin and asks for a first entry again.
                if (newPin == null) {
                    newPin = pin
                    requireView().findViewById<TextView>(R.id.title)
                        .setText(R.string.pin_enter_again)
                } else if (pin == newPin) {
                    currentPin = pin
                    savePin(pin)
                    finishWithSuccess()
                } else {
                    // The prompt after a mismatch depends on whether a PIN was stored when the
                    // dialog was built: create-PIN wording if none, new-PIN wording otherwise.
                    if (currentPin.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.title)
                            .setText(R.string.pin_enter_create_pin)
                    } else {
                        requireView().findViewById<TextView>(R.id.title)
                            .setText(R.string.pin_enter_new_pin)
                    }
                    newPin = null
                    showToast(R.string.pin_toast_not_match)
                }
            }

            "UNLOCK_PROGRAM",
            "ACTION_PARENTAL_CONTROLS",
            "UNLOCK_CHANNEL",
            "UNLOCK_DVR" -> {
                // Unlock-type actions finish on a match; a wrong entry keeps the dialog open with
                // the field cleared for another try.
                if (pin == currentPin) {
                    finishWithSuccess()
                } else {
                    showToast(R.string.pin_toast_wrong)
                    clearInput()
                }
            }
        }
    }

    private fun finishWithSuccess() {
        // Set before dismiss so that onDismiss, which follows from it, sees the success.
        cancelled = false
        dismiss()
    }

    private fun appendKey(keyView: TextView) {
        // With four or more characters already shown, the field is cleared first, so tapping 5
        // after 1234 leaves just 5.
        if (requireView().findViewById<TextView>(R.id.selectedField).text?.length!! > 3) {
            requireView().findViewById<TextView>(R.id.selectedField).text = ""
        }
        val key = keyView.text.toString()
        appendDigit(key)
    }


    private fun setupKeypad() {
        // All twelve keys share one handler, which switches on the view id.
        requireView().findViewById<TextView>(R.id.key1).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.key2).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.key3).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.key4).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.key5).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.key6).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.key7).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.key8).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.key9).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.t9_key_clear).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.key0).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        requireView().findViewById<TextView>(R.id.t9_key_done).setOnClickListener { v ->
            dispatchKeyClick(v)
        }
        setupKeyListener()
    }

    private fun dispatchKeyClick(view: View) {
        when (view.id) {

            R.id.t9_key_clear ->
                requireView().findViewById<TextView>(R.id.selectedField).text = ""

            R.id.t9_key_done -> {
                // An empty field never reaches handlePinInput; a toast asks for a number instead.
                if (requireView().findViewById<TextView>(R.id.selectedField).text?.length == 0) {
                    Toast.makeText(context, "Enter a number", Toast.LENGTH_SHORT).show()
                    return
                }
                val userInput = requireView()
                    .findViewById<TextView>(R.id.selectedField)
                    .text.toString()

                handlePinInput(userInput)
            }

            else -> appendKey(view as TextView)
        }
    }

    private fun clearInput() {
        requireView().findViewById<TextView>(R.id.selectedField).text = ""
    }

    private fun savePin(pin: String) {
        // Persists the PIN so that later dialogs read it as currentPin at construction.
        AppPreferences.pcPin = pin
    }

    private fun showToast(resId: Int) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 lets DialogFragment keep its default theme for the no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.number_pad_layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // action, not pinAction, picks the callback: an UNLOCK_CHANNEL request with no stored PIN
        // runs the create flow yet still reports onPinVerified("UNLOCK_CHANNEL").
        if (!cancelled) {
            if (action == "CHANGE_PIN") {
                listener.onPinChanged()
            } else {
                listener.onPinVerified(action)
            }

        }
        // Reset so that a repeated onDismiss, or a later showing that is cancelled, cannot notify
        // the listener.
        cancelled = true
    }

    override fun onStart() {
        super.onStart()
        // Wrap-content sizing with a drawable background, applied in each onStart once the window
        // exists.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setBackgroundDrawableResource(R.drawable.num_pad_main)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupKeypad()
        view.findViewById<TextView>(R.id.title).setVisible()

        // Determine what type of pin we are looking for
        if (currentPin.isNullOrEmpty()) {
            // With no stored PIN, every request, unlock ones included, becomes the create-PIN
            // flow.
            pinAction = "CHANGE_PIN"
        }

        Logger.debug("In PinDialogFragment onViewCreated mPinAction = $pinAction")

        // UNLOCK_DVR has no branch here, so its title keeps the layout's text.
        when (pinAction) {

            "CHANGE_PIN" -> {
                if (currentPin.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.title)
                        .setText(R.string.pin_enter_create_pin)
                } else {
                    Logger.debug("in onViewCreated ACTION_OLD_PIN")
                    requireView().findViewById<TextView>(R.id.title)
                        .setText(R.string.pin_enter_old_pin)
                    // A change with a stored PIN starts by checking the old one; handlePinInput
                    // moves to CHANGE_PIN after a match.
                    pinAction = "OLD_PIN"
                }
            }

            "UNLOCK_PROGRAM" ->
                requireView().findViewById<TextView>(R.id.title)
                    .setText(R.string.pin_enter_unlock_program)

            "ACTION_PARENTAL_CONTROLS" ->
                requireView().findViewById<TextView>(R.id.title)
                    .setText(R.string.pin_enter_pin)

            "UNLOCK_CHANNEL" ->
                requireView().findViewById<TextView>(R.id.title)
                    .setText(R.string.pin_enter_unlock_channel)
        }
    }

    /**
     * Both methods are called from onDismiss, after the dialog has closed, and only after a
     * successful entry.
     */
    interface PinListener {
        // Called when PIN successfully changed
        fun onPinChanged()

        // Called when PIN successfully verified
        fun onPinVerified(action: String)
    }
}
