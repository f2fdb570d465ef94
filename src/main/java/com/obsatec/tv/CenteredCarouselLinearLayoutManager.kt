/*
 * Keeps the focused item of a linear list centered: when a child requests focus, it smooth-scrolls
 * to that child's adapter position with a scroller that aligns centers rather than scrolling the
 * minimal distance.
 */
package com.obsatec.tv

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class CenteredCarouselLinearLayoutManager : LinearLayoutManager( /* context = */null) {
    override fun onRequestChildFocus(
        parent: RecyclerView, state: RecyclerView.State,
        child: View, focused: View?,
    ): Boolean {
        // Starting the scroll first makes the default handling see a running smooth scroll and
        // return true, which stops RecyclerView from doing its own minimal scroll to show the
        // child.
        smoothScrollToPosition(parent, state, getPosition(child))
        return super.onRequestChildFocus(parent, state, child, focused)
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView, state: RecyclerView.State?,
        position: Int,
    ) {
        val context = recyclerView.context
        val smoothScroller: RecyclerView.SmoothScroller = CenteredSmoothScroller(context)
        smoothScroller.targetPosition = position
        try {
            // Starting with a target of RecyclerView.NO_POSITION throws IllegalArgumentException;
            // it is printed and the scroll is skipped.
            startSmoothScroll(smoothScroller)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    // Scrolls the focused child to the middle of the list at twice the default time per pixel
    private inner class CenteredSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        override fun calculateDtToFit(
            viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int,
            snapPreference: Int,
        ): Int {
            // Example: child 100..300 has center 200, box 0..1000 has center 500, so 300 is
            // returned and the child moves 300 pixels toward the end; snapPreference is ignored.
            val childCenter = viewStart + (viewEnd - viewStart) / 2
            val containerCenter = boxStart + (boxEnd - boxStart) / 2
            return containerCenter - childCenter
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            return super.calculateSpeedPerPixel(displayMetrics) * 2
        }

        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            return this@CenteredCarouselLinearLayoutManager.computeScrollVectorForPosition(
                targetPosition
            )
        }
    }
}
