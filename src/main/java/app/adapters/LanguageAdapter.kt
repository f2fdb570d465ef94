/*
 * Lists the available languages as settings rows, marks the preferred one with the "active" label,
 * and reports clicks to a listener. preferredShortName decides which row shows the label by
 * comparing it with each language's short_name. A click first passes the language to the listener,
 * then makes it the preferred one and rebinds every row. selectedPosition stays -1 until the first
 * click, so until then binding never moves focus; after that, the clicked row asks for focus on
 * each rebind.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.streaming.model.Language
import com.obsatec.tv.kuali.R
import text.formatName

class LanguageAdapter(
    languages: ArrayList<Language>,
    preferredLanguage: String?,
    private var context: Context?,
    private val listener: OnLanguageSelectedListener
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    private var languages: ArrayList<Language>
    private var selectedPosition = -1
    private var preferredShortName: String?

    init {
        this.languages = languages
        preferredShortName = preferredLanguage
    }

    interface OnLanguageSelectedListener {
        fun onLanguageSelected(language: Language)
    }

    private fun selectItem(position: Int) {
        listener.onLanguageSelected(languages[position])
        selectedPosition = position
        preferredShortName = languages[position].short_name
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, i: Int) {
        val item = languages[i]
        holder.setName(item.name?.formatName())
        // Only the selected row calls requestFocus; passing false does nothing, so the other rows
        // leave focus where it is.
        if (selectedPosition != -1) holder.setFocused(i == selectedPosition)
        holder.setValueVisible(item.short_name == preferredShortName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.settings_item, parent, false)
        val value = v.findViewById<TextView>(R.id.mItemValue)
        // The label text is the same on every row, so it is set once when the row is inflated;
        // binding only shows or hides it.
        value.text = context!!.getString(R.string.active)
        return LanguageViewHolder(v, this)
    }

    fun setLanguages(languages: ArrayList<Language>) {
        this.languages = languages
        notifyDataSetChanged()
    }

    fun setPreferredShortName(preferredShortName: String) {
        this.preferredShortName = preferredShortName
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = languages.size

    class LanguageViewHolder(itemView: View, private val adapter: LanguageAdapter) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val nameText = itemView.findViewById<TextView>(R.id.mItemName)
        private val valueText = itemView.findViewById<TextView>(R.id.mItemValue)

        init {
            itemView.setOnClickListener(this)
        }

        fun setValueVisible(active: Boolean) {
            // INVISIBLE rather than GONE keeps each row's layout the same whether or not the label
            // shows.
            valueText.visibility = if (active) View.VISIBLE else View.INVISIBLE
        }

        fun setFocused(focus: Boolean) {
            if (focus) itemView.requestFocus()
        }

        fun setName(name: String?) {
            nameText.text = name.toString()
        }

        override fun onClick(view: View?) {
            adapter.selectItem(adapterPosition)
        }
    }

    companion object {
        private val TAG = LanguageAdapter::class.simpleName
    }
}
