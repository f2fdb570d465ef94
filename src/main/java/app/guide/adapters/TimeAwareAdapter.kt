/*
 * Contract that lets guide lists map a time to a position and refresh the current items.
 */
package app.guide.adapters

import androidx.recyclerview.widget.RecyclerView

abstract class TimeAwareAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun findPositionForTime(time: Long): Pair<Int, Long>
    abstract fun notifyProgressChanged(time: Long)
}
