/*
 * Drives a settings list where each row is a (label, view type, value) triple. The view type picks
 * one of three layouts: a details row with an optional arrow, a switch, or a seek bar. Rows are
 * bound from the triple's value, cast to Boolean or Int, with false or 0 as the fallback. User
 * input flows back through onSettingChanged, which sends the row's label and the new value to the
 * listener. updateSettingValue writes a new value back into a row and rebinds it. Focus handling
 * swaps row backgrounds and, for seek bar rows, moves focus onto the bar.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import android.widget.TextView
import com.obsatec.tv.kuali.R
import storage.AppPreferences

class SettingsAdapter(tag: String, items: ArrayList<Triple<String, Int, Any>>, onItemClickListener: OnSettingClickListener) : BaseSettingsAdapter() {

    val settings: ArrayList<Triple<String, Int, Any>>
        get() = items

    private var selectedPosition = -1

    init {
        this.items = items
        this.onItemClickListener = onItemClickListener
        this.tag = tag
    }

    private fun bindSetting(holder: BaseSettingsViewHolder, position: Int) {
        val setting = items[position]
        val vh = holder as SettingsViewHolder

        when (vh.itemViewType) {
            TYPE_DETAILS -> {
                vh.setName(setting.first)
                // A missing or non-Boolean value hides the arrow; for example, a value of "x"
                // shows no arrow.
                val arrowVisible = setting.third as? Boolean ?: false
                vh.setArrowVisible(arrowVisible)
                // The username row is found by comparing its label with the localised string. Its
                // value comes from AppPreferences, not from the item; other rows show no value.
                if (setting.first == holder.itemView.context.getString(R.string.username)) {
                    vh.setValue(AppPreferences.userName)
                } else {
                    vh.setValue("")
                }
            }
            TYPE_TOGGLE -> {
                vh.setName(setting.first)
                // A toggle row's value must be a Boolean; anything else shows the switch
                // unchecked.
                val toggleState = setting.third as? Boolean ?: false
                vh.setToggle(toggleState)
            }
            TYPE_SCRUB -> {
                vh.setName(setting.first)
                // A non-Int value puts the bar at 0.
                val progress = setting.third as? Int ?: 0
                vh.setProgress(progress)
            }
        }
    }

    private fun createViewHolderForType(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        val res = when (viewType) {
            TYPE_TOGGLE -> R.layout.setting_switch_item
            TYPE_SCRUB -> R.layout.setting_scrub_item
            else -> R.layout.settings_item
        }
        val view = LayoutInflater.from(parent.context).inflate(res, parent, false)
        return SettingsViewHolder(view, this, viewType)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type comes straight from the triple's second field, so it must be one of the TYPE_
     * constants.
     */
    override fun getItemViewType(position: Int): Int = settings[position].second

    override fun onBindViewHolder(holder: BaseSettingsViewHolder, i: Int) {
        bindSetting(holder, i)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        return createViewHolderForType(parent, viewType)
    }

    fun onSettingChanged(position: Int, extra: Any?) {
        // The label, not the position, identifies the setting to the listener, so two rows with
        // the same label report alike.
        onItemClickListener.onValueChanged(items[position].first, extra)
    }

    fun setFocusedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

    fun updateSettingValue(position: Int, value: Any) {
        val setting = items[position]
        // Triple is immutable, so the row is replaced with a copy that carries the new value;
        // notifyItemChanged then rebinds only that row.
        items[position] = Triple(setting.first, setting.second, value)
        notifyItemChanged(position)
    }

    class SettingsViewHolder(itemView: View, private val adapter: SettingsAdapter, viewType: Int) : BaseSettingsViewHolder(itemView), View.OnClickListener {
        private var nameText: TextView? = null
        private var valueText: TextView? = null
        private var toggle: SwitchCompat? = null
        private var seekBar: AppCompatSeekBar? = null

        init {
            itemView.setOnClickListener(this)
            when (viewType) {
                TYPE_DETAILS -> {
                    nameText = itemView.findViewById(R.id.mItemName)
                    valueText = itemView.findViewById(R.id.mItemValue)
                }
                TYPE_TOGGLE -> {
                    nameText = itemView.findViewById(R.id.switchName)
                    toggle = itemView.findViewById(R.id.switchToggle)
                }
                TYPE_SCRUB -> {
                    nameText = itemView.findViewById(R.id.scrubName)
                    seekBar = itemView.findViewById(R.id.seekBar)
                    val sb = seekBar!!
                    // Raises the main and secondary progress by 10 each; setProgress at bind time
                    // then overwrites the main one.
                    sb.incrementProgressBy(10)
                    sb.incrementSecondaryProgressBy(10)
                    sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                            // Only user moves are reported, so setProgress during binding does not
                            // send a change back to the listener.
                            if (fromUser) adapter.onSettingChanged(bindingAdapterPosition, progress)
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    })
                    // When focus leaves the bar, the row goes back to the normal background that
                    // was swapped out when focus arrived.
                    sb.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                        if (!hasFocus) itemView.setBackgroundResource(R.drawable.settings_selector)
                    }
                }
            }
            itemView.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    adapter.setFocusedPosition(bindingAdapterPosition)
                    if (viewType == TYPE_SCRUB) {
                        // Hand focus to the seek bar so the D-pad adjusts it directly
                        seekBar?.requestFocus()
                        itemView.setBackgroundResource(R.drawable.settings_item_focused)
                        return@OnFocusChangeListener
                    }
                }
                // Reached when any row loses focus and when a non-scrub row gains it, so both
                // cases get the normal background.
                itemView.setBackgroundResource(R.drawable.settings_selector)
            }
        }

        fun setName(name: String) {
            nameText?.text = name
        }

        fun setValue(value: String) {
            valueText?.text = value
        }

        fun setToggle(checked: Boolean) {
            toggle?.isChecked = checked
        }

        fun setProgress(progress: Int) {
            // Only called for scrub rows, which are the only ones whose init finds a seek bar.
            seekBar!!.progress = progress
        }

        fun setArrowVisible(visible: Boolean) {
            // Puts the arrow at the end of the value text. Passing false takes away the arrow a
            // recycled row had.
            valueText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (visible) R.drawable.ic_arrow_right_grey else 0, 0)
        }

        override fun onClick(view: View?) {
            // A switch row flips its switch on click and reports the new state; rows without a
            // switch report null.
            if (toggle != null) toggle!!.isChecked = !toggle!!.isChecked
            adapter.onSettingChanged(bindingAdapterPosition, toggle?.isChecked)
        }
    }

    companion object {
        /**
         * These values serve both as the triple's second field and as the RecyclerView view type.
         */
        const val TYPE_DETAILS: Int = 0
        const val TYPE_TOGGLE: Int = 1
        const val TYPE_SCRUB: Int = 2
    }
}
