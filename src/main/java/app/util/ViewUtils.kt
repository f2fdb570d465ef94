package app.util

import android.graphics.drawable.Drawable
import android.view.View

object ViewUtils {
    /**
     * A null drawable clears the view's background.
     */
    fun setBackgroundDrawable(view: View, drawable: Drawable?) {
        view.background = drawable
    }
}
