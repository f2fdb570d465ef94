/*
 * Shows the guide's days as buttons, building on DayHeaderAdapter for the date list and the day
 * click listener. Each button click goes through onDateClick, which reports the chosen day's
 * stored time, or the current time when that day is today. While binding, today's button gets the
 * today string and takes focus the first time it appears, which focusedPosition records.
 */
package app.adapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.guide.adapters.DayHeaderAdapter
import com.obsatec.tv.kuali.R

class GuideDateAdapter(private val context: Context, onItemClickListener: DayHeaderAdapter.OnDayClickListener) :
    DayHeaderAdapter(onItemClickListener) {

    class DateViewHolder(itemView: View, private val adapter: GuideDateAdapter) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val button = itemView.findViewById<Button>(R.id.mDateButton)

        init {
            button.setOnClickListener(this)
        }

        fun setLabel(name: String) {
            button.text = name
        }

        override fun onClick(v: View?) {
            adapter.onDateClick(adapterPosition)
        }

    }

    /**
     * Holds the position of today's row once it has taken focus, and -1 before then.
     */
    private var focusedPosition = -1

    fun onDateClick(position: Int) {
        // For today the current time is reported instead of the start of the day
        if (DateUtils.isToday(getData()[position])) {
            getClickListener().onDayClick(System.currentTimeMillis())
        } else {
            getClickListener().onDayClick(getData()[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_date_item, parent, false)
        return DateViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Days other than today show this formatted date.
        val s = formatDate(getData()[position])

        if (DateUtils.isToday(getData()[position])) {
            (holder as DateViewHolder).setLabel(context.getString(R.string.today))
            // Focus today's entry only the first time it is bound
            if (focusedPosition == -1) {
                holder.itemView.requestFocus()
                focusedPosition = position
            }
        } else {
            (holder as DateViewHolder).setLabel(s)
        }
    }
}
