/*
 * Reads the display's height in pixels from the system resources.
 */
package app.util

import android.content.res.Resources

object ScreenUtils {
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
