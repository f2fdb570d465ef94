/*
 * Lists channels for parental blocking. Row 0 is a block all / unblock all header, and every later
 * row shows one channel's name, number, logo and lock state. Each holder sends row clicks to
 * handleClick. That method either flips one channel's isBlocked flag or sets it on every entry,
 * refreshes the affected rows and reports the change through OnBlockChangeListener. The header
 * label comes from AppPreferences.blockedChannels on each bind, and on click that label text is
 * read back to decide which way to go.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.guide.setInvisible
import app.guide.setVisible
import com.bumptech.glide.Glide
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.tv.kuali.R
import storage.AppPreferences

/**
 * Binding and click handling treat index 0 of channels as the header, whatever entry it holds;
 * setChannels puts a placeholder there for that purpose.
 */
class ChannelBlockAdapter(
    private var channels: ArrayList<VmxChannel>,
    private var listener: OnBlockChangeListener
) :
    RecyclerView.Adapter<ChannelBlockAdapter.ChannelViewHolder>() {

    class ChannelViewHolder(itemView: View, private val adapter: ChannelBlockAdapter) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val name = itemView.findViewById<TextView>(R.id.mItemName)
        private val number = itemView.findViewById<TextView>(R.id.mChannelNumber)
        private val logo = itemView.findViewById<ImageView>(R.id.mChannelLogo)
        private val icon = itemView.findViewById<ImageView>(R.id.mLock)
        private val row = itemView.findViewById<ConstraintLayout>(R.id.mItemContainer)

        init {
            row.setOnClickListener(this)
        }

        fun requestRowFocus() {
            row.requestFocus()
        }

        /**
         * Holders are recycled between the header and channel rows, so this hides the icon, logo
         * and name, and setName, loadLogo and setLockIcon make them visible again. The label goes
         * into the number view, which is where handleClick later reads it back.
         */
        fun setBlockAllLabel(blocked: Boolean) {
            icon.setInvisible()
            logo.setInvisible()
            name.setInvisible()

            val label = if (blocked) {
                itemView.context.getString(R.string.parental_control_block_all)
            } else {
                itemView.context.getString(R.string.parental_control_unblock_all)
            }
            number.text = label
        }

        fun setLockIcon(blocked: Boolean) {
            icon.setVisible()
            if (blocked) {
                icon.setImageDrawable(
                    itemView.context?.getDrawable(R.drawable.ic_lock))
            } else {
                icon.setImageDrawable(
                    itemView.context.getDrawable(R.drawable.ic_lock_open))
            }
        }

        fun loadLogo(url: String?) {
            logo.setVisible()
            Glide.with(itemView.context).load(url).into(logo)
        }

        fun setName(name: String?) {
            this.name.setVisible()
            this.name.text = name.toString()
        }

        fun setNumber(number: String) {
            this.number.text = number
        }

        /**
         * Looks up the number view inside the clicked row; on the header row this view carries the
         * block all or unblock all label.
         */
        override fun onClick(view: View?) {
            adapter.handleClick(view?.findViewById<TextView>(R.id.mChannelNumber), adapterPosition)
        }
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // Row 0 is the block all / unblock all header
        if (position == 0) {
            // An empty preference list shows the block all label; any stored blocked channel shows
            // unblock all instead.
            holder.setBlockAllLabel(AppPreferences.blockedChannels.isEmpty())
        } else {
            holder.setName(channels[position].name)
            holder.setNumber(channels[position].number.toString())
            holder.loadLogo(channels[position].iconUrl)
            holder.setLockIcon(channels[position].isBlocked)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.channel_block_item, parent, false)
        return ChannelViewHolder(view, this)
    }

    fun setChannels(channels: ArrayList<VmxChannel>) {
        this.channels = ArrayList()
        // Placeholder entry backing the header row
        this.channels.add(VmxChannel())
        this.channels.addAll(channels)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    interface OnBlockChangeListener {
        fun onChannelBlockChanged(channel: VmxChannel)
        fun onBlockAllChanged(blocked: Boolean)
    }

    private fun handleClick(view: View?, position: Int) {
        if (position == 0) {
            // The header label tells whether this click blocks or unblocks everything
            val tv =  view as TextView
            // Example: with no channels stored as blocked the label reads block all, so block is
            // true and every entry, the placeholder included, becomes blocked.
            val block = tv.text == tv.context.getString(R.string.parental_control_block_all)
            channels.forEach { it.isBlocked = block }
            notifyDataSetChanged()
            listener.onBlockAllChanged(block)
        } else {
            val channel = channels[position]
            // A single toggle only rebinds this row; the header label is recomputed from
            // preferences only when the header itself is rebound.
            channel.isBlocked = !channel.isBlocked
            channels[position] = channel

            notifyItemChanged(position)
            listener.onChannelBlockChanged(channel)
        }
    }

    companion object {

        private val TAG = ChannelBlockAdapter::class.java.simpleName

    }

}
