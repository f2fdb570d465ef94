/*
 * Renders one channel's programs as a horizontal row of cells and turns remote-control keys on
 * those cells into focus moves and guide callbacks. Each bind sizes the cell from the program's
 * length and shows a progress backing for an airing program. It also subscribes the cell to the
 * shared focused-row index until the cell is recycled. When a cell gains focus it publishes its
 * row index, which re-highlights every subscribed cell, and reports the program to
 * GuideKeyListener. Left and right presses move focus within the row, scrolling first when the
 * neighbour is off screen or not laid out, while up and down go to the listener.
 */
package app.adapters

import android.content.res.Resources
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.guide.DeviceInfo
import app.guide.adapters.GuideRowAdapter
import app.guide.isScrolling
import app.guide.runOnMainThreadDelayed
import app.guide.setGone
import app.guide.setVisible
import app.images.loadProgramImage
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.kuali.R
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class GuideProgramAdapter(
    onItemClickListener: GuideRowAdapter.OnProgramClickListener,
    val rowIndex: Int,
    val focusedRow: BehaviorSubject<Int>,
    private var onKey: GuideKeyListener,
) : GuideRowAdapter(onItemClickListener) {

    /**
     * Caps a cell's background image width at the screen width less 100dp, read once per adapter
     * from the system display metrics. For example, on a 1920-pixel screen where 100dp is 200 px,
     * the cap is 1720.
     */
    private var maxRowWidth = Resources.getSystem().displayMetrics.widthPixels - DeviceInfo.dpToPx(100)

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ProgramCellHolder {
        val view = LayoutInflater.from(container.context).inflate(R.layout.guide_child_item, container, false)
        return ProgramCellHolder(view, this@GuideProgramAdapter)
    }

    override fun onBindViewHolder(itemHolder: RecyclerView.ViewHolder, position: Int) {
        val item: VmxProgramEvent = data[position]
        val now = System.currentTimeMillis()
        (itemHolder as ProgramCellHolder).run {
            setTitle(item.title)
            // A new subscription is made on every bind and ends when onViewRecycled emits on
            // focusSubject. The BehaviorSubject replays the current row at once, so the cell gets
            // its row background during the bind.
            focusedRow
                .map { it == rowIndex }
                .distinctUntilChanged()
                .takeUntil(focusSubject)
                .doOnNext { setRowFocused(it) }
                .subscribe()
            // The program length is used directly as the cell width in pixels, and cellMargin as
            // each side's margin.
            setWidthAndMargin(item.length, cellMargin)
            setRecordingVisible(item.hasDvr)
            // Gaining focus shows the program image, hides the progress line and whitens the
            // title. It then publishes this rowIndex so every cell subscribed to the same subject
            // redraws its row background, and finally reports the program to the key listener.
            val onFocusChange: (View, Boolean) -> Unit = { _, hasFocus ->
                if (hasFocus) {
                    backgroundImage.visibility = View.VISIBLE
                    backgroundImage.loadProgramImage(item.graphic)
                    progressLine.visibility = View.GONE
                    titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
                    focusedRow.onNext(rowIndex)
                    onKey.onProgramSelected(item)
                } else {
                    titleView.setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.very_light_grey
                        )
                    )
                    progressLine.visibility = View.VISIBLE
                    backgroundImage.visibility = View.GONE
                }
            }
            // Applied by hand before the listener is set, so a reused view shows the look that
            // matches its current focus instead of the previous program's.
            onFocusChange(itemView, itemView.isFocused)
            itemView.setOnFocusChangeListener(onFocusChange)
            if (isAiring(item.startTime, item.endTime, now)) {
                progressBackground.setVisible()
            } else {
                progressBackground.setGone()
            }
            // Minutes elapsed since the start become the progress width, so a program that began
            // 30 minutes ago gets minutesToPx(30). The width is set even when the backing is gone.
            val minutesUntilNow = TimeUnit.MILLISECONDS.toMinutes(now - item.startTime).toInt()
            progressBackground.layoutParams.width = DeviceInfo.minutesToPx(minutesUntilNow)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as ProgramCellHolder).run {
            // Ends the focus subscription made in onBindViewHolder, through its takeUntil.
            focusSubject.onNext(Unit)
        }
    }

    private fun notifyProgramClick(position: Int, cell: ProgramCellHolder) {
        // The click listener receives the program at that position together with the cell itself.
        onItemClickListener.onProgramClick(data[position], cell)
    }

    class ProgramCellHolder(
        itemView: View,
        private val mAdapter: GuideProgramAdapter,
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val keyListener = View.OnKeyListener { view, keyCode, keyEvent -> onKeyPressed(itemView, this, view, keyCode, keyEvent) }
        val focusSubject: PublishSubject<Unit> = PublishSubject.create()
        val progressLine: View = itemView.findViewById(R.id.mProgramProgressLine)
        val progressBackground: View = itemView.findViewById<FrameLayout>(R.id.mProgramProgressBg)
        val titleView: TextView = itemView.findViewById(R.id.mProgramTitle)
        private val timeView: TextView = itemView.findViewById(R.id.mProgramTime)
        private val recordingText: TextView = itemView.findViewById(R.id.mRecordingText)
        val backgroundImage: ImageView = itemView.findViewById<AppCompatImageView>(R.id.mProgramBackgroundImage)

        init {
            itemView.setOnKeyListener(keyListener)
        }

        /**
         * Returns true on every path, so no key that reaches a cell goes on to default handling.
         */
        private fun onKeyPressed(itemView: View, cell: ProgramCellHolder, view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
            Log.d(TAG, "adapter KeyListener Pressed - keyCode: $keyCode action = ${keyEvent.action}")

            // With the guide hidden, the activity gets every key event and the row handles none.
            if (!(itemView.context as MainActivity).isGuideVisible()) {
                Log.e(TAG, " in GuideRowAdapter KeyListener but menu is not visible calling activity handleKeyEvent")

                (itemView.context as MainActivity).handleKey(keyCode, keyEvent)

                return true
            } else {
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    return cell.handleKey(keyCode, keyEvent)
                } else {
                    // Key-ups are consumed, and only BACK and MENU releases reach the activity.
                    // Since handleKey consumes their key-downs, the activity sees only the release
                    // while the guide is visible.
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                        (itemView.context as MainActivity).handleKey(keyCode, keyEvent)
                    }

                    return true
                }
            }
        }

        /**
         * Keys other than the four directions and center are consumed without any action.
         */
        private fun handleKey(keyCode: Int, keyEvent: KeyEvent): Boolean {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP -> moveKey(keyCode)
                KeyEvent.KEYCODE_DPAD_LEFT -> moveLeft()
                KeyEvent.KEYCODE_DPAD_RIGHT -> moveRight()
                KeyEvent.KEYCODE_DPAD_CENTER -> mAdapter.notifyProgramClick(bindingAdapterPosition, this)
            }

            return true
        }

        private fun moveKey(keyCode: Int)
        {
            val startTime = mAdapter.data[bindingAdapterPosition].startTime
            val endTime = mAdapter.data[bindingAdapterPosition].endTime
            val currentTime = System.currentTimeMillis()

            // Use the current time while the program is airing, otherwise its start
            val time =
                if (currentTime in startTime..endTime)
                    currentTime
                else
                    startTime

            // Up and down leave the row, so they go to the listener with a reference time and this
            // row's index. For a program spanning 1000 to 5000 ms, a press at 3000 sends 3000 and
            // a press at 6000 sends 1000, and both ends of the range count as airing.
            mAdapter.onKey.onKeyAction(keyCode, time, mAdapter.rowIndex)
        }

        private fun moveLeft() {
            val recycler = itemView.parent as RecyclerView
            // Nothing happens at the first cell or while the row is still scrolling.
            if (bindingAdapterPosition > 0 && !recycler.isScrolling) {
                val viewHolder = recycler.findViewHolderForAdapterPosition(bindingAdapterPosition - 1)
                // The previous program's length is also its cell width, so scrolling back by it
                // brings that cell into view.
                val slotWidth = mAdapter.data[bindingAdapterPosition - 1].length

                val left = viewHolder?.itemView?.left
                // Because && binds tighter than ||, this reads as "laid out with its left edge off
                // screen" or "not laid out at all".
                if (left != null && left < 0 || viewHolder == null) {
                    recycler.smoothScrollBy(-slotWidth, 0)
                }
                // The delay grows with the scroll distance and never drops below 100 ms: a 1400 px
                // cell waits 200 ms, and a 350 px cell waits 100 ms.
                if (viewHolder == null) {
                    // Wait for the scroll to lay out the previous cell before focusing it
                    runOnMainThreadDelayed({ finishMoveLeft(recycler) }, Math.max(slotWidth / 7L, 100L))
                } else {
                    viewHolder.itemView.requestFocus()

                    mAdapter.onKey.onScrolledTo(mAdapter.data[bindingAdapterPosition - 1].startTime)
                }
            }
        }

        private fun finishMoveLeft(recycler: RecyclerView) {
            // The delayed call can run after this holder has been recycled or removed, and then
            // its position is unusable.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                Log.e(TAG, "Current ViewHolder was removed. Not moving left.")
                return
            }
            val viewHolder = recycler.findViewHolderForAdapterPosition(bindingAdapterPosition - 1)
            viewHolder?.itemView?.requestFocus()
            // This is reported even when the previous cell is still not laid out and focus did not
            // move.
            mAdapter.onKey.onScrolledTo(mAdapter.data[bindingAdapterPosition - 1].startTime)
        }

        private fun moveRight() {
            val recycler = itemView.parent as RecyclerView
            // Works like moveLeft, except that the scroll distance is the current cell's length
            // rather than the next cell's.
            if (bindingAdapterPosition != mAdapter.itemCount - 1 && !recycler.isScrolling) {
                val viewHolder = recycler.findViewHolderForAdapterPosition(bindingAdapterPosition + 1)
                val slotWidth = mAdapter.data[bindingAdapterPosition].length
                val scrollThreshold = mAdapter.maxRowWidth - slotWidth

                val right = viewHolder?.itemView?.right
                if (right != null && right < 0 || viewHolder == null)
                    recycler.smoothScrollBy(slotWidth, 0)
                if (viewHolder == null) {
                    // Wait for the scroll to lay out the next cell before focusing it
                    runOnMainThreadDelayed({ finishMoveRight(recycler) }, Math.max(slotWidth / 7L, 100L))
                } else {
                    viewHolder.itemView?.requestFocus()

                    mAdapter.onKey.onScrolledTo(mAdapter.data[bindingAdapterPosition + 1].startTime)
                }
            }
        }

        private fun finishMoveRight(recycler: RecyclerView) {
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                Log.e(TAG, "Current ViewHolder was removed. Not moving right.")
                return
            }
            val viewHolder = recycler.findViewHolderForAdapterPosition(bindingAdapterPosition + 1)
            viewHolder?.itemView?.requestFocus()
            mAdapter.onKey.onScrolledTo(mAdapter.data[bindingAdapterPosition + 1].startTime)
        }


        override fun onClick(v: View) {
            mAdapter.notifyProgramClick(bindingAdapterPosition, this)
        }

        fun setRowFocused(selected: Boolean) {
            if (selected) {
                itemView.setBackgroundResource(R.drawable.guide_item_background_row_selected)
            } else {
                itemView.setBackgroundResource(R.drawable.guide_item_background_normal)
            }
        }

        fun setRecordingVisible(show: Boolean) {
            recordingText.visibility = if (show) View.VISIBLE else View.GONE
        }

        fun setWidthAndMargin(width: Int, margin: Int) {
            val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginStart = margin
            layoutParams.marginEnd = margin
            // Margins are taken out of the program width, so the cell plus its margins spans
            // exactly that width: a width of 600 with a margin of 4 gives a 592 px cell.
            layoutParams.width = width - (margin * 2)
            // Only the background image is capped; the cell itself keeps its full width. A shorter
            // program gives a recycled cell's image back its full width.
            if (layoutParams.width > mAdapter.maxRowWidth) {
                val background = itemView.findViewById<AppCompatImageView>(R.id.mProgramBackgroundImage)
                background.layoutParams.width = mAdapter.maxRowWidth
            } else {
                backgroundImage.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }

        fun setTitle(title: String?) {
            // A null title is shown as the literal text "null".
            titleView.text = title ?: "null"
        }
    }

    /**
     * The cells call back into the guide through this interface. onScrolledTo gets the start time
     * of a cell reached by left or right, onProgramSelected fires when a cell gains focus, and
     * onKeyAction handles up and down.
     */
    interface GuideKeyListener {
        fun onScrolledTo(time: Long)
        fun onProgramSelected(program: VmxProgramEvent)
        fun onKeyAction(keyCode: Int, time: Long, rowIndex: Int)
    }

    companion object {
        val TAG = GuideProgramAdapter::class.simpleName.toString()
    }
}
