/*
 * Ignores touch input in a RecyclerView while a flag is set; the flag starts true, is set true
 * again on construction and by resetTouchState, and both touch entry points check it before
 * deferring to RecyclerView.
 */
package com.obsatec.streaming.ui.customViews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class TouchControlRecyclerView(context: Context, attrs: AttributeSet) :
    RecyclerView(context, attrs) {
    // While set, touch events are not handled by the list
    private var touchDisabled = true

    init {
        resetTouchState()
    }

    private fun setTouchDisabled(disabled: Boolean) {
        touchDisabled = disabled
    }

    fun resetTouchState() {
        setTouchDisabled(true)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Returning false without calling super means the list never intercepts, so touches go to
        // its children instead of starting a scroll.
        if (touchDisabled) {
            return false
        }
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (touchDisabled) {
            return false
        }
        return super.onTouchEvent(e)
    }
}
