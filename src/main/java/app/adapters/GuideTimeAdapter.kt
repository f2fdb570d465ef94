/*
 * Renders the guide's row of time-slot headers, one cell per entry in slotStarts, each given the
 * same width of slotLength pixels. The TimeSlotAdapter base supplies the slot data, the listener
 * and isInSlot. This subclass inflates and sizes the cells and fills each label, then calls the
 * base bind. The cell whose slot holds the current time gets the main text colour and a progress
 * bar sized to the elapsed minutes. Every other cell is white with the bar hidden.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.guide.DeviceInfo
import app.guide.adapters.TimeSlotAdapter
import app.guide.setGone
import app.guide.setVisible
import com.obsatec.tv.PlayerApplication
import com.obsatec.tv.kuali.R
import java.util.concurrent.TimeUnit

class GuideTimeAdapter(dayListener: TimeSlotAdapter.OnTimeSlotListener) : TimeSlotAdapter(dayListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuideTimeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_time_item, parent, false)
        val lp = view.layoutParams as RecyclerView.LayoutParams
        // Every cell gets the same fixed width, so the headers are spaced evenly along the row.
        lp.width = slotLength
        return GuideTimeViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val viewHolder = holder as GuideTimeViewHolder
        viewHolder.bindTime(slotStarts[i])
        super.onBindViewHolder(holder, i)
    }

    class GuideTimeViewHolder(itemView: View, private val adapter: GuideTimeAdapter) : RecyclerView.ViewHolder(itemView) {

        private val progressBar = itemView.findViewById<View>(R.id.mProgressBar)
        private val progressBarLayout = itemView.findViewById<View>(R.id.mProgressBarLayout)
        private val timeText = itemView.findViewById<TextView>(R.id.mTimeTV)

        fun bindTime(startTime: Long) {
            val now = System.currentTimeMillis()
            // The current time is read once per bind, so the bar only grows when the cell is
            // rebound. For example, a slot starting at 10:00 and bound at 10:25 gives a 1,500,000
            // ms difference, which is 25 minutes, and the bar gets minutesToPx(25).
            if (adapter.isInSlot(startTime, now)) {
                progressBarLayout.setVisible()
                // The bar's width reflects the minutes elapsed since the slot started
                progressBar.layoutParams.width = DeviceInfo.minutesToPx(TimeUnit.MILLISECONDS.toMinutes(now - startTime).toInt())
                // Changing layoutParams.width alone does not trigger a new layout pass; requesting
                // layout makes the new width take effect on a recycled cell.
                progressBarLayout.requestLayout()
                progressBarLayout.invalidate()
                timeText.setTextColor(ContextCompat.getColor(PlayerApplication.getAppContext(), R.color.main))
            } else {
                timeText.setTextColor(ContextCompat.getColor(PlayerApplication.getAppContext(), R.color.white))
                // Hiding the bar here removes one left visible when this holder last showed the
                // current slot.
                progressBarLayout.setGone()
            }
            setTime(DeviceInfo.formatTimestamp(startTime))
        }

        fun setTime(time: String) {
            timeText.text = time
        }
    }
}
