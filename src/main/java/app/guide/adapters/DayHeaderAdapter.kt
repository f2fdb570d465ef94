/*
 * Builds a sorted list with one timestamp per guide day, read from the repository once at
 * construction. It exposes that list, a click listener and a date formatter to subclasses that
 * render day headers.
 */
package app.guide.adapters

import androidx.recyclerview.widget.RecyclerView
import com.obsatec.streaming.BaseApplication
import com.obsatec.tv.kuali.R
import com.obsatec.streaming.model.converter.GuideDay
import guide.GuideRepository
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

abstract class DayHeaderAdapter(private var clickListener: OnDayClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnDayClickListener {
        fun onDayClick(day: Long)
    }

    val dayStarts: ArrayList<Long> = ArrayList()

    fun getData(): ArrayList<Long> = dayStarts

    init {
        val repo = GuideRepository.getInstance(BaseApplication.getInstance())
        // A null value leaves the list empty, and later changes in the repository are not picked
        // up here.
        val days: ArrayList<GuideDay>? = repo.days.value
        if (days != null)
            addDayStarts(days)
    }

    private fun addDayStarts(days: ArrayList<GuideDay>) {
        // Midday of each guide day
        for (day in days) {
            dayStarts.add(day.dayStart + TimeUnit.HOURS.toMillis(12L))
        }

        // Sorting keeps the headers in time order whatever order the repository returned the days
        // in.
        dayStarts.sort()
    }

    fun getClickListener(): OnDayClickListener {
        return clickListener
    }

    fun formatDate(time: Long): String {
        val context = BaseApplication.getInstance()
        return SimpleDateFormat(context.getString(R.string.date_pattern)).format(time)
    }

    override fun getItemCount(): Int {
        return dayStarts.size
    }
}
