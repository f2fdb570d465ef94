/*
 * Builds the outer list of the channel guide, where each row shows one channel's logo and number
 * beside a horizontal child list of that channel's programs. A program row adapter is created for
 * every channel up front and registered with the base class by channel id, then attached to
 * whichever row view a position binds to. One focused-row index subject is handed to every row
 * adapter and watched by every row holder, so focusing a program cell in any row re-highlights row
 * backgrounds across the guide.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guide.ScrollSyncListener
import app.guide.adapters.ChannelGuideAdapter
import app.guide.adapters.GuideRowAdapter
import app.images.loadChannelLogo
import app.utils.setBackgroundDrawableRes
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.ui.customViews.TouchControlRecyclerView
import com.obsatec.tv.kuali.R
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class GuideChannelAdapter(
    channels: ArrayList<VmxChannel>,
    syncScrollManager: ScrollSyncListener,
    onItemClickListener: GuideRowAdapter.OnProgramClickListener,
    private var onRowListener: GuideProgramAdapter.GuideKeyListener,
) : ChannelGuideAdapter(channels, syncScrollManager) {

    // Index of the row that currently holds focus, shared with every row adapter
    private val focusedRowSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    init {
        // Each channel keeps one adapter for the life of this adapter, and its rowIndex is the
        // channel's index in the list as passed in.
        channels.forEachIndexed { index, channel ->
            val rowAdapter = GuideProgramAdapter(onItemClickListener, index, focusedRowSubject, onRowListener)
            setRowAdapter(channel.id, rowAdapter)
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RowViewHolder {
        return LayoutInflater.from(container.context)
            .inflate(R.layout.guide_parent_item, container, false)
            .let {
                // The child list is tied to the scroll manager once, when the row view is created,
                // rather than on every bind.
                it.findViewById<TouchControlRecyclerView>(R.id.mGuideChild).also { view ->
                    attachScrollManager(view)
                    view.apply {
                        layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false).apply {
                            // Lets the nested horizontal list prefetch five cells when its row is
                            // about to come into view.
                            initialPrefetchItemCount = 5
                        }
                    }
                }
                RowViewHolder(it, this)
            }
    }

    override fun onBindViewHolder(itemHolder: RecyclerView.ViewHolder, position: Int) {
        // Row views are reused across channels, so each bind swaps in the adapter owned by this
        // position's channel and then scrolls the child list to the current time.
        val rowAdapter = getRowAdapter(position)
        val holder = itemHolder as RowViewHolder
        with(holder.childRecycler) {
            adapter = rowAdapter
            scrollToCurrentTime(this)
        }
        holder.logoView.loadChannelLogo(getChannel(position).iconUrl)
        // A null channel number shows as "--".
        holder.numberView.text = getChannel(position).number?.toInt()?.toString() ?: "--"
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        with(holder as RowViewHolder) { recycleSignal.onNext(Unit) }
    }

    class RowViewHolder(
        itemView: View,
        private val parentAdapter: GuideChannelAdapter,
    ) : RecyclerView.ViewHolder(itemView) {
        val recycleSignal: PublishSubject<Unit> = PublishSubject.create()
        private val backgroundView: View = itemView.findViewById(R.id.mGuideChannelBackgroundImage)
        val logoView: ImageView = itemView.findViewById<AppCompatImageView>(R.id.mGuideChannelLogo)
        val numberView: TextView = itemView.findViewById(R.id.mGuideChannelNumber)
        val childRecycler: RecyclerView = itemView.findViewById<TouchControlRecyclerView>(R.id.mGuideChild)

        init {
            // The position is read on each emission, not at subscription. The BehaviorSubject
            // replays its value at once, before the holder is bound, so that first comparison
            // yields false and shows the normal background. distinctUntilChanged stops the
            // drawable from being reset while focus moves within one row.
            parentAdapter.focusedRowSubject
                .map { it == bindingAdapterPosition }
                .distinctUntilChanged()
                .doOnNext { updateFocusBackground(it) }
                .subscribe()
        }

        private fun updateFocusBackground(hasFocus: Boolean) {
            backgroundView.setBackgroundDrawableRes(
                if (hasFocus) {
                    R.drawable.guide_item_background_row_selected
                } else {
                    R.drawable.guide_item_background_normal
                }
            )
        }
    }
}
