/*
 * Holds the state shared by settings adapters: rows as triples, a tag, and a lateinit value-change
 * listener that must be assigned before any row reports a change.
 */
package app.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseSettingsAdapter : RecyclerView.Adapter<BaseSettingsAdapter.BaseSettingsViewHolder>() {

    interface OnSettingClickListener {
        fun onValueChanged(tag: String?, extra: Any?)
    }

    var items: ArrayList<Triple<String, Int, Any>> = ArrayList()
    lateinit var onItemClickListener: OnSettingClickListener
    var tag: String = ""

    open class BaseSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
