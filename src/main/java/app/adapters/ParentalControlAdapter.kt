/*
 * Shows a fixed list of parental-control option labels and passes the clicked label to a listener.
 * Only the first row shows a value: the count of blocked channels, formatted through a string
 * resource. setNumBlockedChannels stores a new count and rebinds every row so that first row
 * updates.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.tv.kuali.R

class ParentalControlAdapter(items: ArrayList<String>, private val listener: OnItemSelectedListener) : RecyclerView.Adapter<ParentalControlAdapter.ParentalControlViewHolder>() {

    private var items: ArrayList<String> = ArrayList()
    private var numBlockedChannels = 0

    init {
        this.items = items
    }

    interface OnItemSelectedListener {
        fun onItemSelected(item: String)
    }

    private fun onItemClicked(position: Int) {
        // The label string itself, not its position, is passed out, so the listener tells options
        // apart by their text.
        listener.onItemSelected(items[position])
    }

    override fun onBindViewHolder(holder: ParentalControlViewHolder, i: Int) {
        holder.setName(items[i])
        // Only position 0 is given a value. With a count of 3, the resource string is formatted
        // with 3 as its argument.
        if (i == 0) holder.setValue(holder.itemView.context.resources.getString(R.string.parental_control_channels_blocked, numBlockedChannels))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentalControlViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.settings_item, parent, false)
        return ParentalControlViewHolder(v, this)
    }

    fun setNumBlockedChannels(i: Int) {
        numBlockedChannels = i
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    class ParentalControlViewHolder(itemView: View, private val adapter: ParentalControlAdapter) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val nameText = itemView.findViewById<TextView>(R.id.mItemName)
        private val valueText = itemView.findViewById<TextView>(R.id.mItemValue)

        init {
            itemView.setOnClickListener(this)
        }

        fun setValue(value: String) {
            valueText.text = value
        }

        fun setName(name: String) {
            nameText.text = name
        }

        override fun onClick(view: View?) {
            // The position is read when the click happens, so a reused holder reports the row it
            // currently shows.
            adapter.onItemClicked(adapterPosition)
        }
    }

    companion object {
        private val TAG = ParentalControlAdapter::class.simpleName
    }
}
