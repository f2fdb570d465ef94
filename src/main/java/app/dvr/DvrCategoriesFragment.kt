/*
 * Shows DVR recordings as category rows in a vertical grid and passes the user's clicks and focus
 * changes to the host DvrActivity. The DvrViewModel is taken from the host activity's ViewModel
 * store, so every fragment of that activity shares the same one. Observers on dvrItems and storage
 * feed the grid and the activity's storage display. The row adapter is built once in onCreateView,
 * attached to the grid when the first data arrives, and detached in onDestroyView.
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
import app.adapters.DvrItemAdapter
import app.adapters.DvrRowAdapter
import app.viewmodel.DvrViewModel
import com.obsatec.streaming.model.DvrItem
import com.obsatec.tv.activities.DvrActivity
import com.obsatec.tv.kuali.R

/**
 * Displays all categories of streams
 *
 */
class DvrCategoriesFragment : Fragment(), DvrItemAdapter.OnItemClickListener, DvrItemAdapter.OnItemFocusListener {

    private lateinit var mDvrViewModel: DvrViewModel
    /**
     * Built only while null, so when the view is destroyed and recreated the same adapter and its
     * data are reused.
     */
    private var adapter: DvrRowAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the activity lets sibling fragments see the same items. A fragment that is
        // not attached throws here.
        activity?.let {
            mDvrViewModel = ViewModelProvider(
                it,
                ViewModelProvider.NewInstanceFactory()
            ).get(DvrViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (adapter == null) {
            adapter = DvrRowAdapter(
                context,
                this,
                this)
        }

        return inflater.inflate(R.layout.dvr_categories_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to viewLifecycleOwner, so updates stop once the view is gone. Updates that arrive
        // while the fragment is hidden, or that are null, are dropped.
        mDvrViewModel.dvrItems.observe(viewLifecycleOwner, Observer {
            if (isVisible && it != null) {
                showCategories(it)
            }
        })

        mDvrViewModel.storage.observe(viewLifecycleOwner, Observer {
            if (isVisible && it != null) {
                showDurations(it)
            }
        })
    }

    override fun onDestroyView() {
        // Detaches the retained adapter so it is not left on a grid that is being discarded.
        view!!.findViewById<VerticalGridView>(R.id.category_grid)!!.adapter = null
        super.onDestroyView()
    }

    /**
     * Requires episodes to be non-null and non-empty, otherwise this throws.
     */
    fun deleteFirstEpisode(dvrItem: DvrItem) {
        mDvrViewModel.deleteEpisode(dvrItem, dvrItem.episodes!![0])
    }

    private fun showCategories(dvrItemList: ArrayList<DvrItem>) {
        (activity as DvrActivity).showLoading(dvrItemList.isEmpty())

        // The three fixed labels are removed from the list object held by programTypes itself, and
        // the rest are passed on as row categories.
        val categories: ArrayList<String> = mDvrViewModel.programTypes.value!!
        categories.remove(getString(R.string.dvr_all_categories))
        categories.remove(getString(R.string.dvr_recorded))
        categories.remove(getString(R.string.dvr_scheduled))

        adapter?.updateData(dvrItemList, categories)

        val grid = view!!.findViewById<VerticalGridView>(R.id.category_grid)
        // Attached only once. Later calls only refresh the adapter's data.
        if (grid!!.adapter == null) {
            grid.adapter = adapter
        }
    }

    private fun showDurations(storage: HashMap<String, Long>) {
        (activity as DvrActivity).updateStorage(storage)
    }

    override fun onItemClicked(dvrItem: DvrItem) {
        // More than one episode opens the episode list. One or zero episodes go straight to the
        // item options, and a null list throws.
        if (dvrItem.episodes!!.size > 1) {
            (activity as DvrActivity).showEpisodes(dvrItem)
        } else {
            (activity as DvrActivity).showItemOptions(dvrItem)
        }
    }

    override fun onItemFocused(dvrItem: DvrItem) {
        (activity as DvrActivity).bindDvrItem(dvrItem)
    }
}
