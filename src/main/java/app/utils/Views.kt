/*
 * Sets a view's background from a drawable resource id.
 */
package app.utils

import android.view.View
import androidx.annotation.DrawableRes

fun View.setBackgroundDrawableRes(@DrawableRes resId: Int) = setBackgroundResource(resId)
