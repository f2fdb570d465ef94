package display

import com.obsatec.streaming.BaseApplication
import com.obsatec.tv.kuali.R

object DisplayUtils {
    /** The overlay menu's height, in pixels. */
    fun menuHeight(): Int = BaseApplication.instance.resources.getDimensionPixelSize(R.dimen.main_menu_height)
}
