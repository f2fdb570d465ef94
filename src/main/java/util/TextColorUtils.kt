/*
 * Sets the given color on the TextView, unchanged.
 */
package util

import android.widget.TextView

object TextColorUtils {
    fun setTextColor(view: TextView, color: Int) {
        view.setTextColor(color)
    }
}
