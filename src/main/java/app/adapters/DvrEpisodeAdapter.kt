/*
 * Shows the recorded or scheduled episodes of one season as tiles with an image, title, state and
 * episode number. Each tile's highlight view takes both click and focus. A click hands the episode
 * to OnEpisodeSelectListener. Gaining focus turns the title and number to the main color and hands
 * the episode to OnEpisodeFocusListener; losing focus turns them back to white. The adapter keeps
 * a reference to the list passed in and removeEpisode mutates that same list.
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
import com.obsatec.streaming.model.DvrEpisode
import com.obsatec.streaming.model.RecordingState
import com.obsatec.tv.kuali.R
import util.TextColorUtils

/**
 * context must be non-null by the time rows are bound or focused, since every use dereferences it
 * with !!.
 */
class DvrEpisodeAdapter(
    private val context: Context?,
    private val episodes: ArrayList<DvrEpisode>,
    private val selectListener: OnEpisodeSelectListener,
    private val focusListener: OnEpisodeFocusListener
) : RecyclerView.Adapter<DvrEpisodeAdapter.EpisodeViewHolder>() {

    class EpisodeViewHolder(itemView: View, private val adapter: DvrEpisodeAdapter) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnFocusChangeListener {

        private val imageView = itemView.findViewById<ImageView>(R.id.mItemImage)
        private val titleView = itemView.findViewById<TextView>(R.id.mItemName)
        private val stateView = itemView.findViewById<TextView>(R.id.mItemState)
        private val episodeNumberView = itemView.findViewById<TextView>(R.id.mEpisodeNumber)
        private val highlightView = itemView.findViewById<View>(R.id.mItemHighlight)

        init {
            highlightView.setOnClickListener(this)
            highlightView.onFocusChangeListener = this
        }

        fun setEpisodeNumber(episodeNumber: String) {
            episodeNumberView.text = episodeNumber
        }

        fun loadImage(imageUrl: String?) {
            Glide.with(adapter.context!!).load(imageUrl).centerCrop().into(imageView)
        }

        fun setTitle(title: String?) {
            titleView.text = title
        }

        fun setState(state: String) {
            stateView.text = state
        }

        override fun onClick(view: View?) {
            adapter.notifySelected(adapterPosition)
        }

        /**
         * Reads the view's current focus state rather than the focused argument; only gaining
         * focus notifies the focus listener.
         */
        override fun onFocusChange(view: View?, focused: Boolean) {
            if (view!!.isFocused) {
                TextColorUtils.setTextColor(titleView, ContextCompat.getColor(adapter.context!!, R.color.main))
                TextColorUtils.setTextColor(episodeNumberView, ContextCompat.getColor(adapter.context!!, R.color.main))
                adapter.notifyFocused(adapterPosition)
            } else {
                TextColorUtils.setTextColor(titleView, ContextCompat.getColor(adapter.context!!, R.color.white))
                TextColorUtils.setTextColor(episodeNumberView, ContextCompat.getColor(adapter.context!!, R.color.white))
            }
        }

    }

    /**
     * position comes from adapterPosition, so it indexes the list as it stands after any removals.
     */
    private fun notifyFocused(position: Int) {
        focusListener.onEpisodeFocused(episodes[position])
    }

    private fun notifySelected(position: Int) {
        selectListener.onEpisodeSelected(episodes[position])
    }

    interface OnEpisodeSelectListener {
        fun onEpisodeSelected(episode: DvrEpisode)
    }

    interface OnEpisodeFocusListener {
        fun onEpisodeFocused(episode: DvrEpisode)
    }

    /**
     * Finds the episode by equality, removes it and animates out only that index; an episode not
     * in this list is ignored.
     */
    fun removeEpisode(episode: DvrEpisode) {
        val index = episodes.indexOf(episode)
        if (index != -1) {
            episodes.remove(episode)
            notifyItemRemoved(index)
        }
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        holder.setTitle(episodes[position].episodeTitle)
        holder.loadImage(episodes[position].episodeImageUrl)

        // Every state other than SCHEDULED is labeled as recorded.
        val state = if (episodes[position].scheduled == RecordingState.SCHEDULED) {
            context!!.getString(R.string.dvr_recording_scheduled)
        } else {
            context!!.getString(R.string.dvr_recorded)
        }
        holder.setState(state)

        // Example: episode number 4 gives the episode string followed by a space and 4; a null
        // number gives an empty label, so a recycled holder does not keep the previous text.
        val episodeNumber = episodes[position].episodeNumber?.let { context!!.getString(R.string.episode) + " " + it } ?: ""
        holder.setEpisodeNumber(episodeNumber)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dvr_item, parent, false)
        return EpisodeViewHolder(view, this)
    }

    override fun getItemCount(): Int {
        return episodes.size
    }

}
