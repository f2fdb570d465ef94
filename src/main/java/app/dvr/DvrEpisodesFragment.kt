/*
 * Lists the episodes of a single DVR item in a grid, using DvrSeasonRowAdapter, and sends focus
 * and selection to DvrActivity. setProgram must be called before the view is created, because the
 * adapter is only built in onViewCreated and only when an item is set. The fragment shares the
 * activity-scoped DvrViewModel with the categories screen. removeEpisode keeps the ViewModel and
 * the adapter in step and leaves the screen once no episodes remain.
 */
package app.dvr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.adapters.DvrEpisodeAdapter
import app.adapters.DvrSeasonRowAdapter
import app.viewmodel.DvrViewModel
import com.obsatec.streaming.model.DvrEpisode
import com.obsatec.streaming.model.DvrItem
import com.obsatec.tv.activities.DvrActivity
import com.obsatec.tv.kuali.R

/**
 * Fragment containing the episodes of a DVR item
 *
 */
class DvrEpisodesFragment : Fragment(), DvrEpisodeAdapter.OnEpisodeSelectListener, DvrEpisodeAdapter.OnEpisodeFocusListener {

    private lateinit var mDvrViewModel: DvrViewModel

    private var adapter: DvrSeasonRowAdapter? = null
    /**
     * Set by setProgram and read by onViewCreated and removeEpisode.
     */
    private var selectedItem: DvrItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            mDvrViewModel = ViewModelProvider(
                it,
                ViewModelProvider.NewInstanceFactory()
            ).get(DvrViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dvr_episodes_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Unlike the categories screen, this applies updates whether or not the fragment is
        // visible.
        mDvrViewModel.storage.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                showDurations(it)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new adapter is built from the item each time the view is created. With no item set,
        // the grid stays empty.
        selectedItem?.let {
            adapter = DvrSeasonRowAdapter(it, context, this, this)
            view.findViewById<VerticalGridView>(R.id.episode_grid)!!.adapter = adapter
        }
    }

    override fun onDestroyView() {
        // Detaches the adapter from the grid before the view is torn down.
        view!!.findViewById<VerticalGridView>(R.id.episode_grid)!!.adapter = null
        super.onDestroyView()
    }

    private fun showDurations(storage: HashMap<String, Long>) {
        (activity as DvrActivity).updateStorage(storage)
    }

    /**
     * Calling this after the view exists does not rebuild the adapter.
     */
    fun setProgram(program: DvrItem) {
        this.selectedItem = program
    }

    override fun onEpisodeFocused(dvrEpisode: DvrEpisode) {
        (activity as DvrActivity).bindEpisode(dvrEpisode)
    }

    override fun onEpisodeSelected(dvrEpisode: DvrEpisode) {
        (activity as DvrActivity).showEpisodeOptions(dvrEpisode)
    }

    /**
     * Deletes through the ViewModel first, then from the adapter. Without a selected item, only
     * the adapter changes.
     */
    fun removeEpisode(episode: DvrEpisode) {
        selectedItem?.let {
            mDvrViewModel.deleteEpisode(it, episode)
        }

        adapter?.removeEpisode(episode)

        // A null adapter compares as not equal to 0, so the screen stays open.
        if (adapter?.itemCount == 0) {
            (activity as DvrActivity).onBackPressed()
        }
    }
}
