/*
 * Builds the vertical list of DVR rows, one titled row per category, and each row holds its own
 * DvrItemAdapter sharing this adapter's click and focus listeners. updateData takes a flat item
 * list plus ordered category names, splits the items by programType, and puts the row adapters
 * into that order with remove, insert and move notifications, so unchanged rows keep their
 * adapters. Row titles come from `categories` and row contents from `itemAdapters` at the same
 * index, so the two lists must stay aligned.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.streaming.model.DvrItem
import com.obsatec.tv.kuali.R

class DvrRowAdapter(
    private val context: Context?,
    private val clickListener: DvrItemAdapter.OnItemClickListener,
    private val focusListener: DvrItemAdapter.OnItemFocusListener
) : RecyclerView.Adapter<DvrRowAdapter.DvrRowViewHolder>() {

    companion object {
        private val TAG: String? = DvrRowAdapter::class.simpleName
    }

    private var itemAdapters = ArrayList<DvrItemAdapter>()
    private var categories = ArrayList<String>()

    override fun onBindViewHolder(holder: DvrRowViewHolder, position: Int) {
        holder.bindTitle(categories[position])
        holder.bindAdapter(itemAdapters[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DvrRowViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dvr_row, parent, false)
        return DvrRowViewHolder(view, this)
    }

    override fun getItemCount(): Int {
        return itemAdapters.size
    }

    /**
     * Example: rows [A, B, C] with categories [C, A, D]. B is removed, giving [A, C]. C moves from
     * 1 to 0, giving [C, A]. A already sits at 1, and D is inserted at 2, giving [C, A, D].
     */
    fun updateData(newData: ArrayList<DvrItem>, newCategories: ArrayList<String>) {
        // Update the categories list
        categories = newCategories

        // If no data, clear the row adapters and return
        if (newData.size == 0) {
            // With no items at all every row goes away, even when categories were given, because
            // the row count comes from itemAdapters.
            itemAdapters = ArrayList()
            notifyDataSetChanged()
            return
        }

        // Remove any category adapters that are no longer needed
        val removals = ArrayList<Int>()
        itemAdapters.forEachIndexed { index, itemAdapter ->
            if (categories.none { it == itemAdapter.category }) {
                removals.add(index)
            }
        }
        // Highest index first, so the remaining indices stay valid
        for (index in removals.asReversed()) {
            itemAdapters.removeAt(index)
            notifyItemRemoved(index)
        }

        // Update or place new adapters
        categories.forEachIndexed { index, category ->
            val categoryData = newData.filterTo(ArrayList()) { it.programType == category }
            val categoryAdapter = itemAdapters.firstOrNull { it.category == category }
            when (categoryAdapter) {
                null -> { // Place
                    itemAdapters.add(index, DvrItemAdapter(context, categoryData, category, clickListener, focusListener))
                    notifyItemInserted(index)
                }
                else -> {
                    // An existing row keeps its adapter, and only its item list is replaced. A
                    // category that changed place moves its row, so titles and rows stay paired.
                    categoryAdapter.setItems(categoryData)
                    val from = itemAdapters.indexOf(categoryAdapter)
                    if (from != index) {
                        itemAdapters.add(index, itemAdapters.removeAt(from))
                        notifyItemMoved(from, index)
                    }
                }
            }
        }
    }

    class DvrRowViewHolder(itemView: View, private val adapter: DvrRowAdapter) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.mTitle)
        private val list: RecyclerView = itemView.findViewById<HorizontalGridView>(R.id.mDvrRecycler)

        /**
         * A recycled row view drops its old list adapter and takes the adapter of the row now
         * bound to it.
         */
        fun bindAdapter(itemAdapter: DvrItemAdapter) {
            list.adapter = itemAdapter
        }

        fun bindTitle(text: String?) {
            title.text = text
        }
    }
}
