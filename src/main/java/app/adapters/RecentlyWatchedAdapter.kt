/*
 * Shows recently watched programs as cards with an image and a title, loading each graphicUrl with
 * Glide. A click hands the program at that position to the listener, then rebinds all rows. Left
 * or right D-pad presses ask the listener to go back. The menu key is passed to the hosting
 * MainActivity. setPrograms replaces the whole list and also rebinds all rows.
 */
package app.adapters

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.kuali.R

class RecentlyWatchedAdapter(data: ArrayList<ProgramDetails>, private val listener: OnRecentlyWatchedListener) : RecyclerView.Adapter<RecentlyWatchedAdapter.RecentlyWatchedViewHolder>() {

    private var programs: ArrayList<ProgramDetails> = ArrayList()

    init {
        // The caller's list is held by reference, not copied, so changes the caller makes to it
        // appear at the next rebind.
        programs = data
    }

    interface OnRecentlyWatchedListener {
        fun onProgramSelected(program: ProgramDetails)

        fun onBackRequested()
    }

    private fun onItemClicked(position: Int) {
        listener.onProgramSelected(programs[position])
        // The listener runs before every row is rebound, so changes it makes to the list this
        // adapter holds are shown.
        notifyDataSetChanged()
    }

    private fun requestBack() {
        listener.onBackRequested()
    }

    override fun onBindViewHolder(holder: RecentlyWatchedViewHolder, i: Int) {
        val program = programs[i]
        holder.loadImage(program.graphicUrl)
        // The program's title goes into the view named for the channel name.
        holder.setChannelName(program.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentlyWatchedViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.recently_watched_item, parent, false)
        return RecentlyWatchedViewHolder(v, this)
    }

    fun setPrograms(programs: ArrayList<ProgramDetails>) {
        this.programs = programs
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = programs.size

    class RecentlyWatchedViewHolder(itemView: View, private val adapter: RecentlyWatchedAdapter) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnKeyListener {

        private val imageView = itemView.findViewById<ImageView>(R.id.mRecentlyWatchedImage)
        private val channelNameText = itemView.findViewById<TextView>(R.id.mRecentlyWatchedChannelName)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnKeyListener(this)
        }

        fun setChannelName(name: String?) {
            channelNameText.text = name.toString()
        }

        fun loadImage(url: String?) {
            // A null url clears what a recycled ImageView showed.
            Glide.with(itemView.context).load(url).into(imageView)
        }

        override fun onClick(view: View?) {
            adapter.onItemClicked(adapterPosition)
        }

        /**
         * Called for both key-down and key-up; left and right ask for back on key-down only, once a
         * press. They return false, so focus still moves after the back request. Menu is consumed.
         */
        override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (event.action == KeyEvent.ACTION_DOWN) adapter.requestBack()
                }

                KeyEvent.KEYCODE_MENU -> {
                    // The cast requires the card to sit in a MainActivity context; any other
                    // context throws ClassCastException here.
                    val activity: MainActivity = itemView.context as MainActivity
                    activity.handleKey(keyCode, event)
                    return true
                }
            }
            // Other keys, such as centre, are not consumed, so the view's default handling,
            // including the click, still runs.
            return false
        }
    }

    companion object {
        private val TAG = RecentlyWatchedAdapter::class.simpleName
    }
}
