/*
 * Groups a program's DVR episodes into one horizontal row per season, and each row is backed by
 * its own DvrEpisodeAdapter. The constructor builds two parallel lists: seasons in ascending
 * order, and adapters at the same indexes. Binding a row pairs the season title with its adapter.
 * removeEpisode routes a deletion to the season's adapter and drops the row when that adapter runs
 * empty, removing from both lists so their indexes stay aligned.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.streaming.model.DvrEpisode
import com.obsatec.streaming.model.DvrItem
import com.obsatec.tv.kuali.R

class DvrSeasonRowAdapter(
    program: DvrItem,
    private val context: Context?,
    private val selectListener: DvrEpisodeAdapter.OnEpisodeSelectListener,
    private val focusListener: DvrEpisodeAdapter.OnEpisodeFocusListener) : RecyclerView.Adapter<DvrSeasonRowAdapter.DvrRowViewHolder>() {

    class DvrRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val seasonTitle = itemView.findViewById<TextView>(R.id.mTitle)
        private val episodesList = itemView.findViewById<HorizontalGridView>(R.id.mDvrRecycler)

        fun setEpisodesAdapter(adapter: DvrEpisodeAdapter) {
            episodesList.adapter = adapter
        }

        fun setSeasonTitle(text: String) {
            seasonTitle.text = text
        }

    }

    // One episode adapter per season, kept in the same order as seasons
    private val adapters = arrayListOf<DvrEpisodeAdapter>()
    private val seasons = arrayListOf<Int>()

    fun removeEpisode(episode: DvrEpisode) {
        val index = seasons.indexOfFirst { it == episode.seasonNumber }
        if (index != -1) {
            val adapter = adapters[index]

            // The inner adapter animates the episode out itself; this outer row is removed only
            // when nothing is left in it.
            adapter.removeEpisode(episode)
            // Drop the whole season row once its last episode is gone
            if (adapter.itemCount == 0) {
                adapters.remove(adapter)
                seasons.find { it == episode.seasonNumber }
                    ?.let { elem -> seasons.remove(elem) }
                notifyItemRemoved(index)
            }

        }
    }

    /**
     * Uses compareValues, so episodes with a null number sort before numbered ones.
     */
    class EpisodeNumberComparator : Comparator<DvrEpisode> {
        override fun compare(o1: DvrEpisode, o2: DvrEpisode): Int {
            return compareValues(
                o1.episodeNumber,
                o2.episodeNumber
            )
        }
    }

    /**
     * Example: episodes in seasons 2, 1, 2 give seasons [1, 2]. Season 1 gets a one-episode
     * adapter, and season 2 gets its two episodes sorted by number, with ties keeping their order
     * in program.episodes. program.episodes must be non-null here.
     */
    init {
        for (episode in program.episodes!!) {
            val seasonNumber = episode.seasonNumber
            if (!seasons.contains(seasonNumber)) {
                seasons.add(seasonNumber)
            }
        }

        seasons.sort()
        var i = 0
        for (season in seasons) {
            val episodesBySeason = arrayListOf<DvrEpisode>()

            for (episode in program.episodes!!) {
                if (season == episode.seasonNumber) {
                    episodesBySeason.add(episode)
                }
            }

            if (episodesBySeason.size > 1) {
                episodesBySeason.sortWith(EpisodeNumberComparator())
            }
            adapters.add(DvrEpisodeAdapter(context, episodesBySeason, selectListener, focusListener))
            notifyItemInserted(i)
            i++
        }
    }

    override fun onBindViewHolder(holder: DvrRowViewHolder, i: Int) {
        // Season 0 gets no title
        if (seasons[i] != 0) {
            // Numbered seasons get a fixed English prefix, so season 3 shows Season 3.
            holder.setSeasonTitle("Season " + seasons[i].toString())
        } else {
            holder.setSeasonTitle("")
        }
        holder.setEpisodesAdapter(adapters[i])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DvrRowViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dvr_row, parent, false)
        return DvrRowViewHolder(view)
    }

    override fun getItemCount(): Int {
        return seasons.size
    }

}
