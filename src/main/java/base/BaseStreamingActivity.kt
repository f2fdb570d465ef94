package base

import android.view.View
import com.obsatec.tv.activities.BaseActivity
import storage.AppPreferences

/**
 * A screen that follows the appearance settings.
 */
open class BaseStreamingActivity : BaseActivity() {
    /** Insets the screen's content by the padding chosen in the appearance settings. */
    fun refreshSettings() {
        val horizontal = AppPreferences.appHorizontalPadding
        val vertical = AppPreferences.appVerticalPadding
        findViewById<View>(android.R.id.content).setPadding(horizontal, vertical, horizontal, vertical)
    }
}
