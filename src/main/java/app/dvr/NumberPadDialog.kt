/*
 * Shows a numeric keypad dialog that builds a channel number in the selectedField text view and
 * hands it to a NumberPadListener when the dialog is dismissed. Digits arrive from on-screen key
 * clicks, routed through onKeyPressed, and from remote digit keys, via the dialog key listener. An
 * optional first digit comes from the fragment arguments set by newInstance. The cancelled flag
 * decides in onDismiss whether the listener hears the result, and keyPressed lets a key click stop
 * the dismissal started by the remote OK key.
 */
package app.dvr

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.guide.runOnMainThread
import com.obsatec.tv.kuali.R
import app.guide.Logger

/**
 * Numeric keypad dialog for entering a channel number, with a clear and a done key.
 */
class NumberPadDialog(onNumberPadListener: NumberPadListener) : BaseDialogFragment() {
    /**
     * Starts true, so the listener is skipped unless the done key has set it to false; onDismiss
     * sets it to false after each dismissal.
     */
    private var cancelled = true
    /**
     * Set by every on-screen key click and cleared when the remote OK key is released;
     * dismissUnlessKeyPressed reads it before closing.
     */
    private var keyPressed = false
    /**
     * Set to null in onDestroy, so the destroyed fragment drops its reference to the caller.
     */
    private var listener: NumberPadListener? = onNumberPadListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.number_pad_layout, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        Logger.log("onDismiss: mPinChecked")
        // Read before the listener call; gives null when the view is gone or the field holds no
        // parsable number.
        val enteredNumber = readEnteredNumber()

        // Skipped while cancelled is true, for example when the done key found the field empty.
        if (!cancelled) {
            listener?.onNumberEntered(enteredNumber)
        }

        // Reset so the next dismissal of this instance delivers unless the done key marks it
        // cancelled again.
        cancelled = false
    }

    override fun onStart() {
        super.onStart()
        // Sizes the window to the keypad layout rather than the default dialog width.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setBackgroundDrawableResource(R.drawable.num_pad_main)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both helpers call requireView, so they can only run once the view has been inflated.
        bindKeyListeners()
        applyInitialDigit()

        // Register key listener for the numeric 0-9 and OK key release
        setupDialogKeyListener()
    }
    /*** Click listener for several Views from layout xml**/
    private fun bindKeyListeners() {
        // Every handler calls onKeyPressed, which dispatches on the view id.
        requireView().findViewById<TextView>(R.id.key0).setOnClickListener { onKey0Clicked(it) }
        requireView().findViewById<TextView>(R.id.key1).setOnClickListener { onKey1Clicked(it) }
        requireView().findViewById<TextView>(R.id.key2).setOnClickListener { onKey2Clicked(it) }
        requireView().findViewById<TextView>(R.id.key3).setOnClickListener { onKey3Clicked(it) }
        requireView().findViewById<TextView>(R.id.key4).setOnClickListener { onKey4Clicked(it) }
        requireView().findViewById<TextView>(R.id.key5).setOnClickListener { onKey5Clicked(it) }
        requireView().findViewById<TextView>(R.id.key6).setOnClickListener { onKey6Clicked(it) }
        requireView().findViewById<TextView>(R.id.key7).setOnClickListener { onKey7Clicked(it) }
        requireView().findViewById<TextView>(R.id.key8).setOnClickListener { onKey8Clicked(it) }
        requireView().findViewById<TextView>(R.id.key9).setOnClickListener { onKey9Clicked(it) }
        requireView().findViewById<TextView>(R.id.t9_key_clear).setOnClickListener { onClearClicked(it) }
        requireView().findViewById<TextView>(R.id.t9_key_done).setOnClickListener { onDoneClicked(it) }
    }

    private fun applyInitialDigit() {
        // Arguments are absent when newInstance got a null number, so the field then starts empty;
        // a stored value is appended whole, so 12 shows as "12".
        arguments?.let { args ->
            val pressedDigit = args.getInt(argumentKey, 0)
            // The 0 default applies only when arguments exist without the key; negative values add
            // nothing and leave focus where it is.
            if (pressedDigit >= 0) {
                appendNumber(pressedDigit.toString())
                // Focus moves to the done key after the initial digit is placed.
                requireView().findViewById<TextView>(R.id.t9_key_done).requestFocus()
            }
        }
    }

    private fun appendDigit(view: TextView) {
        val enteredNumberTextView = requireView().findViewById<TextView>(R.id.selectedField)
        val enteredStr = enteredNumberTextView.text
        enteredStr?.let {
            // Keeps on-screen entry to three digits: with "123" shown, pressing 4 clears the field
            // and leaves "4". Remote digit keys call appendNumber directly and skip this limit.
            if (enteredStr.length > 2) { // a fourth digit starts a new number
                enteredNumberTextView.text = ""
            }
        }
        // The digit comes from the key's own label, so each keyN view's text must be its digit.
        val enteredDigit = view.text
        appendNumber(enteredDigit.toString())
    }



    /**
     * Click Listener for each telephone keypad buttons.
     */

    private fun onKey0Clicked(view: View) {
        onKeyPressed(view)
    }
    private fun onKey1Clicked(view: View) {
        onKeyPressed(view)
    }
    private fun onClearClicked(view: View) {
        onKeyPressed(view)
    }
    private fun onDoneClicked(view: View) {
        onKeyPressed(view)
    }
    private fun onKey2Clicked(view: View) {
        onKeyPressed(view)
    }
    private fun onKey3Clicked(view: View) {
        onKeyPressed(view)
    }
    private fun onKey4Clicked(view: View) {
        onKeyPressed(view)
    }
    private fun onKey5Clicked(view: View) {
        onKeyPressed(view)
    }
    private fun onKey6Clicked(view: View) {
        onKeyPressed(view)
    }
    private fun onKey7Clicked(view: View) {
        onKeyPressed(view)
    }
    private fun onKey8Clicked(view: View) {
        onKeyPressed(view)
    }
    private fun onKey9Clicked(view: View) {
        onKeyPressed(view)
    }

    /**
     * Dispatches on the view id; any id other than clear and done is treated as a digit key and
     * must be a TextView.
     */
    private fun onKeyPressed(view: View) {
        // Marks a click so that a pending OK-key dismissal in dismissUnlessKeyPressed is skipped.
        keyPressed = true
        when (view.id) {
            R.id.t9_key_clear -> requireView().findViewById<TextView>(R.id.selectedField).text = ""
            R.id.t9_key_done -> {
                val text = requireView().findViewById<TextView>(R.id.selectedField)
                val enteredText = text.text
                // An empty field leaves cancelled true, so the dismissal delivers nothing; with
                // "42" entered it becomes false and onDismiss passes 42.
                cancelled = enteredText.isEmpty()
                dismiss()
            }
            else -> appendDigit(view as TextView)
        }
    }


    private fun setupDialogKeyListener() {
        dialog?.setOnKeyListener { dialog, keyCode, event ->
            handleKeyEvent(dialog, keyCode, event)
        }
    }

    private fun handleKeyEvent(dialog: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
        Logger.log("Key Pressed - KeyCode: $keyCode")
        // Only key releases are handled; down events fall through to the final return false.
        when (keyEvent.action) {
            KeyEvent.ACTION_UP -> {
                when (keyCode) {
                    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                        // The digit codes are consecutive, so KEYCODE_5 gives "5".
                        appendNumber((keyCode - KeyEvent.KEYCODE_0).toString())
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        // Cleared before the dismissal is scheduled, so only a click that arrives
                        // before dismissUnlessKeyPressed runs keeps the dialog open.
                        keyPressed = false
                        confirmKeyPressed()
                    }
                    else -> return false
                }
            }
        }

        // Returning false even for handled keys leaves the event unconsumed, so normal key
        // dispatch still continues after this listener.
        return false
    }

    /**
     * This function is used when DPAD_CENTER(OK) button is clicked from remote.
     */
    private fun confirmKeyPressed() {
        // The check is handed to runOnMainThread instead of dismissing inline.
        runOnMainThread {
            dismissUnlessKeyPressed()
        }
    }

    /**
     * Closes the dialog unless a key was clicked meanwhile.
     */
    private fun dismissUnlessKeyPressed() {
        if (!keyPressed) {
            dismiss()
        }
    }
    /**
     * Reads the entered digits without spaces.
     * @return the entered number, or null if there is none.
     */

    private fun readEnteredNumber(): Int? {
        val enteredNumberView = view?.findViewById<TextView>(R.id.selectedField)
        var enteredNumberStr = enteredNumberView?.text?.toString() ?: return null
        // Spaces are removed before parsing, so "0 7" becomes 7.
        enteredNumberStr = enteredNumberStr.replace(" ", "")

        // An empty string or a value too large for an Int gives null.
        return enteredNumberStr.toIntOrNull()
    }

    fun appendNumber(number: String) {
        // Requires the view to exist, since requireView throws otherwise, and applies no length
        // limit.
        requireView().findViewById<TextView>(R.id.selectedField).append(number)
    }

    interface NumberPadListener {
        fun onNumberEntered(channel: Int?)
    }

    companion object {
        private const val LOG_TAG = "NumberPadDialogFragment"
        private const val argumentKey = "NumberKey"
        private val className = NumberPadDialog::class.java.name

        fun getArgumentKey(): String = argumentKey
        val logTag: String get() = LOG_TAG

        /**
         * A null number stores no arguments, so applyInitialDigit adds nothing.
         */
        fun newInstance(onNumberPadListener: NumberPadListener, number: Int?): NumberPadDialog {
            return NumberPadDialog(onNumberPadListener).apply {
                number?.let {
                    arguments = Bundle().apply {
                        putInt(getArgumentKey(), it)
                    }
                }
            }
        }
    }


}
