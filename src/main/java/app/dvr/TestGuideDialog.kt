/*
 * A test dialog that looks up the program event at a time typed by the user on the saved channel
 * and writes the results into the text of two checkboxes. The Run button calls runTest, which
 * turns the typed digits into a Calendar time. Then, depending on which boxes are checked, runTest
 * starts an asynchronous server query and a synchronous local guide lookup. Exceptions thrown
 * synchronously during a run are shown in the server checkbox. The host must be a
 * SettingsActivity, whose mDisposables collects the server subscription.
 */
package app.dvr

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.VmxProgramEventResponse
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.PlayerApplication
import com.obsatec.tv.activities.SettingsActivity
import com.obsatec.tv.kuali.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

class TestGuideDialog : BaseDialogFragment() {

    private var isActive = true

    companion object {
        fun newInstance(): TestGuideDialog = TestGuideDialog()

        fun getTag(): String? {
            return TAG
        }

        private val TAG = TestGuideDialog::class.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No title bar, with a theme of 0 so the default dialog theme is kept.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.test_guide_layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isActive = false
    }

    override fun onStart() {
        super.onStart()

        // Done in onStart because the dialog's window exists by then. It sizes the window to its
        // content.
        dialog?.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(R.drawable.num_pad_main)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRunButton()
    }

    private fun setupRunButton() {
        requireView().findViewById<Button>(R.id.run).setOnClickListener { view: View ->
            onRunButtonClick(view)
        }
    }

    private fun onRunButtonClick(v: View) {
        if (v.id == R.id.run) {
            try {
                runTest()
            } catch (ex: Exception) {
                // Catches synchronous failures, such as a NumberFormatException from non-digit
                // input or a failed cast of a host that is not a SettingsActivity. Errors from the
                // asynchronous server call are handled in its subscriber instead.
                val serverResult = requireView().findViewById<CheckBox>(R.id.serverResult)
                serverResult.text = ex.message.toString()
            }
        }
    }

    // Builds a time from two-digit groups: hour, minute, day, month, then the year in two groups
    private fun parseDateInfo(info: List<String>): Calendar {
        // Starts from the current time, so any field not supplied, including seconds and
        // milliseconds, keeps its current value.
        val dateValue = Calendar.getInstance()
        dateValue.timeInMillis = System.currentTimeMillis()

        if (info.size > 0) {
            dateValue.set(Calendar.HOUR_OF_DAY, info.get(0).toInt())
            // With only an hour given, the minute is reset, so "09" gives 09:00.
            dateValue.set(Calendar.MINUTE, 0)

            if (info.size > 1) {
                dateValue.set(Calendar.MINUTE, info.get(1).toInt())
            }

            if (info.size > 2) {
                dateValue.set(Calendar.DAY_OF_MONTH, info.get(2).toInt())
            }
            if (info.size > 3) {
                // Calendar.MONTH is zero-based, so "03" (March) is set as 2.
                dateValue.set(Calendar.MONTH, info.get(3).toInt() - 1)
            }
            // The year is set only when six groups exist. For example, "143025032024" gives 14:30
            // on 25 March 2024. With five groups, as in "1430250320", the fifth group is ignored.
            if (info.size > 5) {
                dateValue.set(Calendar.YEAR, (info.get(4)+info.get(5)).toInt())
            }
        }
        return dateValue
    }

    private fun runTest() {

        val dbResult = requireView().findViewById<CheckBox>(R.id.dbResult)
        // A checkbox that is not checked keeps this placeholder text after the run.
        dbResult.text = "Loading..."

        val serverResult = requireView().findViewById<CheckBox>(R.id.serverResult)
        serverResult.text = "Loading..."

        val dateText = requireView().findViewById<EditText>(R.id.dateInfo).text
        // chunked(2) splits the text into pairs, and an odd length leaves a single-character last
        // group, so "9" gives hour 9.
        val cal = parseDateInfo(dateText.chunked(2))
        val channelId = StreamingSdk.savedChannelId
        val time = cal.timeInMillis

        if (serverResult.isChecked) {
            var res = "Server result: "

            serverResult.text = res

            val programApi = BaseApplication.getInstance().playerComponent?.programApi
            // The same instant is passed as both time arguments. The request runs on the io
            // scheduler and delivers on the main thread. If playerComponent or programApi is null,
            // nothing is sent and the text stays "Server result: ".
            programApi?.getProgramEvents(channelId, time, time)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnError { t -> requireView().findViewById<CheckBox>(R.id.serverResult).text = " ${res} ${t?.message}" }
                ?.subscribe({ programEvent: VmxProgramEventResponse? ->
                    res += " success = ${programEvent?.success}: size = ${programEvent?.events?.size}:"
                    // Each event title is appended to res, and the checkbox text is refreshed for
                    // every event.
                    if (programEvent != null && programEvent.success) {
                        for (event in programEvent.events) {
                            res += " ${event.title}"
                            requireView().findViewById<CheckBox>(R.id.serverResult).text = res
                        }
                    }
                    requireView().findViewById<CheckBox>(R.id.serverResult).text = res
                }, {
                    requireView().findViewById<CheckBox>(R.id.serverResult).text = res + it?.message
                })
                ?.addTo((requireActivity() as SettingsActivity).mDisposables)
        }

        if (dbResult.isChecked) {
            // Runs synchronously on the click thread. When no event is found, the title prints as
            // "null".
            val guideRepository = PlayerApplication.instance.guideRepository
            val programEvent = guideRepository.findEvent(channelId, time)
            dbResult.text = " DB result: ${programEvent?.title}"
        }
    }
}
