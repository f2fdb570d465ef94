/*
 * Keeps a group of RecyclerViews, one time header and guide rows, scrolling together and aligned
 * to one time. When a registered view scrolls, onScrolled replays its dx and dy on every other
 * view and detaches this listener around each replay so the scroll does not bounce back. Once
 * attached to a parent, it copies each touch it sees to all registered views, in raw screen
 * coordinates, without consuming it. timeOffset and scrollToTime rely on the header registered
 * through addRecyclerView. Minute updates rely on attachTo for a context.
 */
package app.guide

import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guide.adapters.GuideRowAdapter
import app.guide.adapters.TimeAwareAdapter
import app.guide.adapters.TimeSlotAdapter
import org.jetbrains.anko.runOnUiThread
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class ScrollSyncListener : RecyclerView.OnScrollListener(), RecyclerView.OnItemTouchListener {
    private var parentView: RecyclerView? = null
    private val recyclerViews = ArrayList<RecyclerView>()
    private var touchSlop: Int = 0
    private var isDragging: Boolean = false
    private var scrollState: Int = 0
    private var downX = 0f
    private var downY = 0f
    /**
     * Straight-line movement in pixels, then scaled by density before it is compared with
     * touchSlop: a 3 by 4 px move gives 5, or 10 at density 2.
     */
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Int {
        val dx = x1 - x2
        val dy = y1 - y2
        val result = Math.sqrt(((dx * dx) + (dy * dy)).toDouble()).toInt()
        return with(DeviceInfo) { result.dpToPx() }
    }

    /**
     * A null view is logged and ignored. A view already listed is not subscribed twice. If several
     * views have a TimeSlotAdapter, the one added last becomes the header.
     */
    fun addRecyclerView(recyclerView: RecyclerView?) {
        if (recyclerView == null) {
            Log.e(TAG, "Trying to add Null recyclerView")
            return
        }
        // Asks the view's parents not to intercept its touches.
        recyclerView.requestDisallowInterceptTouchEvent(true)
        if (recyclerView.adapter is TimeSlotAdapter) {
            timelineView =  recyclerView
        }
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView)
            recyclerView.addOnScrollListener(this)
        }
    }

    fun dispatchTouchEvent(event: MotionEvent) {
        for (r in recyclerViews) {
            r.onTouchEvent(event)
        }
    }

    /**
     * Locking turns off nested scrolling and suppresses layout on every registered view; unlocking
     * restores both.
     */
    fun setLocked(locked: Boolean) {
        for (r in recyclerViews) {
            r.isNestedScrollingEnabled = !locked
            r.suppressLayout(locked)
        }
    }

    // Time at the left edge of the timeline, taken from the first visible time slot
    val timeOffset: Long
        get() {
            // Stays 0 when there is no header, the first visible position is 0, or its holder is
            // not laid out. Otherwise it is the slot start minus its left edge as time: a slot
            // starting at T whose left edge is 20 px off screen, at 10 px per minute, gives T +
            // 120000 ms.
            var viewPosition = 0L
            var firstKnownTime = 0L
            timelineView?.let { guideView ->
                val firstVisiblePosition =
                    (guideView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                val timeView: RecyclerView.ViewHolder? =
                    guideView.findViewHolderForAdapterPosition(firstVisiblePosition)
                if (firstVisiblePosition > 0 && timeView != null) {
                    firstKnownTime = (guideView.adapter as TimeSlotAdapter)
                            .getSlotStart(firstVisiblePosition)
                    viewPosition = with(DeviceInfo) { timeView.itemView.left.pxToMillis() }
                }
            }
            return firstKnownTime - viewPosition
        }

    fun getScrollState(): Int {
        return scrollState
    }

    val isScrolling: Boolean get() {
        return getScrollState() != RecyclerView.SCROLL_STATE_IDLE
    }

    private var timelineView: RecyclerView? = null
    fun scrollOthers(scrolledView: RecyclerView?, dx: Int, dy: Int) {
        // NOTE: Creating a new list so that we do not modify the original one.
        val secondaryGrids = ArrayList<RecyclerView>()
        for (grid in recyclerViews) {
            if (grid != scrolledView) secondaryGrids.add(grid)
        }
        for (grid in secondaryGrids) {
            scrollWithoutListener(grid, dx, dy)
        }
    }

    /**
     * Without the removal, the grid's own onScrolled would call scrollOthers and relay the scroll
     * back endlessly.
     */
    fun scrollWithoutListener(grid: RecyclerView, x: Int, y: Int) {
        grid.removeOnScrollListener(this)
        grid.scrollBy(x, y)
        grid.addOnScrollListener(this)
    }

    /**
     * Views are handled in registration order. The header's result replaces the target time for
     * every later view, so rows align to the header only if the header was registered first.
     */
    fun scrollToTime(time: Long) {
        var scrollToTime = time
        for (recyclerView in recyclerViews) {
            if (!(recyclerView.layoutManager is LinearLayoutManager)) continue
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // Every registered view with a LinearLayoutManager must have a TimeAwareAdapter.
            val adapter = recyclerView.adapter as TimeAwareAdapter
            val positionWithOffset  = adapter.findPositionForTime(scrollToTime)
            when (positionWithOffset.first) {
                -1 -> {
                    // Returning here leaves views later in the list unscrolled.
                    Log.e(TAG, "scrollToPosition: Position is -1. Not scrolling.")
                    return
                }

                else -> {
                    when (recyclerView.adapter) {
                        is TimeSlotAdapter -> {
                            scrollToTime = positionWithOffset.second
                            layoutManager.scrollToPositionWithOffset(positionWithOffset.first, 0)
                        }

                        is GuideRowAdapter -> {
                            // For rows, the second value is a pixel offset from the matched
                            // position.
                            layoutManager.scrollToPositionWithOffset(
                                positionWithOffset.first,
                                positionWithOffset.second.toInt(),
                            )
                        }
                    }
                }
            }
        }
    }
    fun attachTo(parent: RecyclerView?) {
        if (parent == null) {
            Log.d(TAG, "NPE parent == null")
            return;
        }
        parentView = parent
        // The drag threshold, in pixels for this context.
        this.touchSlop = ViewConfiguration.get(parent.getContext()).scaledTouchSlop
        parentView?.addOnItemTouchListener(this)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /**
     * A down resets the drag flag and records its point, and a move past the slop marks a drag.
     * The copy is sent to all views and then recycled. Returning false leaves the original event
     * to the parent.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = false
                downX = e.x
                downY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                val distance = distance(downX, downY, e.x, e.y)
                if (distance > touchSlop) {
                    isDragging = true
                }
            }
        }
        val event = MotionEvent.obtain(e)
        event.setLocation(e.rawX, e.rawY)
        dispatchTouchEvent(event)
        event.recycle()
        return false
    }

    /**
     * Not reached, since onInterceptTouchEvent never returns true.
     */
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        scrollOthers(recyclerView, dx, dy)
    }

    private var timer = Timer()
    fun startPeriodicUpdate() {
        // Ticks run on the Timer's background thread, first after one minute and then every
        // minute.
        timer.schedule(object : TimerTask() {
            override fun run() {
                notifyTimeChanged()
            }
        }, TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(1))
    }

    fun stopPeriodicUpdate() {
        // A cancelled Timer cannot schedule again, so the next startPeriodicUpdate gets a new one.
        timer.cancel()
        timer = Timer()
    }

    /**
     * Does nothing until attachTo has set a parent. Otherwise, on the UI thread, passes the
     * current time to each registered TimeAwareAdapter.
     */
    fun notifyTimeChanged() {
        parentView?.context?.runOnUiThread {
            for (recyclerView in recyclerViews) {
                if (recyclerView.adapter is TimeAwareAdapter) {
                    (recyclerView.adapter as TimeAwareAdapter)
                        .notifyProgressChanged(System.currentTimeMillis())
                }
            }
        }
    }
    companion object {
        private val TAG = ScrollSyncListener::class.simpleName
    }
}
