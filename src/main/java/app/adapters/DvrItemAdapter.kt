/*
 * Shows one category's recordings as a horizontal list of cards and reports clicks and focus back
 * to the caller by item. The adapter creates a DvrItemViewHolder for each card and, on bind, gives
 * it the item's image URL, its title and a state label picked from the recording state. Each
 * holder listens on its highlight view and passes its current position back to the adapter, which
 * turns it into the DvrItem for the listeners. setItems swaps the whole list and redraws every
 * card.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obsatec.streaming.model.DvrItem
import com.obsatec.streaming.model.RecordingState
import com.obsatec.tv.kuali.R
import util.TextColorUtils

/**
 * `category` is public so a parent adapter can match this list to a category name; `data` is kept
 * as the list itself, not a copy.
 */
class DvrItemAdapter(private val context: Context?, data: ArrayList<DvrItem>, val category: String, private val clickListener: OnItemClickListener,
                     private val focusListener: OnItemFocusListener) : RecyclerView.Adapter<DvrItemAdapter.DvrItemViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(item: DvrItem)
    }

    interface OnItemFocusListener {
        fun onItemFocused(item: DvrItem)
    }

    private var items: ArrayList<DvrItem> = data

    private fun notifyFocus(position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            focusListener.onItemFocused(items[position])
        }
    }

    private fun notifyClick(position: Int) {
        clickListener.onItemClicked(items[position])
    }

    override fun onBindViewHolder(holder: DvrItemViewHolder, position: Int) {
        val item = items[position]

        holder.loadImage(item.programUrl)
        holder.setName(item.programTitle)
        // Only SCHEDULED shows the scheduled label; any other value falls to the recorded label.
        holder.setState(
            if (RecordingState.SCHEDULED == item.scheduled) {
                context!!.getString(R.string.dvr_recording_scheduled)
            } else {
                context!!.getString(R.string.dvr_recorded)
            }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DvrItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dvr_item, parent, false)
        return DvrItemViewHolder(view, this)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class DvrItemViewHolder(itemView: View, private val adapter: DvrItemAdapter) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnFocusChangeListener {
        private val image: ImageView = itemView.findViewById(R.id.mItemImage)
        private val name: TextView = itemView.findViewById(R.id.mItemName)
        private val state: TextView = itemView.findViewById(R.id.mItemState)
        private val highlight: View = itemView.findViewById(R.id.mItemHighlight)

        /**
         * Clicks and focus come from the highlight view, not the whole card, so that view is the
         * one that must take focus.
         */
        init {
            highlight.setOnClickListener(this)
            highlight.onFocusChangeListener = this
        }

        fun loadImage(url: String?) {
            Glide.with(adapter.context!!)
                .load(url)
                .centerCrop()
                .into(image)
        }

        fun setName(text: String?) {
            name.text = text
        }

        fun setState(text: String) {
            state.text = text
        }

        override fun onClick(view: View?) {
            adapter.notifyClick(adapterPosition)
        }

        /**
         * Focus is read from the view's own isFocused, not from hasFocus. A focused card turns its
         * title to the main color and notifies the focus listener. A card that loses focus goes
         * back to white with no callback.
         */
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if (view!!.isFocused) {
                TextColorUtils.setTextColor(name, ContextCompat.getColor(adapter.context!!, R.color.main))
                adapter.notifyFocus(adapterPosition)
            } else {
                TextColorUtils.setTextColor(name, ContextCompat.getColor(adapter.context!!, R.color.white))
            }
        }
    }

    fun setItems(newData: ArrayList<DvrItem>) {
        items = newData
        notifyDataSetChanged()
    }
}
