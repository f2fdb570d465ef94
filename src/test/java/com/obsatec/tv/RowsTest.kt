/*
 * Builds adapters and view holders directly on a themed context and a bare RecyclerView parent,
 * with no activity. Positions are bound by hand to check what a row shows after rebinding. One
 * holder is bound in turn to different items, as recycling would do, so any value or layout change
 * left over from the previous item shows up. The key and timer tests call a holder's key handler
 * and the guide helpers directly. The listener objects at the end do nothing and only fill
 * constructor arguments.
 */
package com.obsatec.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.BaseSettingsAdapter
import app.adapters.DvrItemAdapter
import app.adapters.DvrRowAdapter
import app.adapters.GuideProgramAdapter
import app.adapters.RecentlyWatchedAdapter
import app.adapters.SettingsAdapter
import app.guide.ScrollSyncListener
import app.guide.adapters.GuideRowAdapter
import app.guide.runOnMainThread
import com.obsatec.streaming.model.DvrItem
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.tv.kuali.R
import io.reactivex.subjects.BehaviorSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.AppPreferences
import kotlin.concurrent.thread

/** What the screens' lists rest on: a recycled row shows only its own item, rows follow new data, keys and timers. */
@RunWith(RobolectricTestRunner::class)
class RowsTest {
    /**
     * The app theme is applied so that inflated rows can resolve its attributes.
     */
    private val context = ContextThemeWrapper(Harness.app, R.style.AppTheme)
    /**
     * The layout manager is needed because RecyclerView throws when asked to generate layout
     * params without one, which inflating into it does.
     */
    private val parent = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }

    @Test
    fun aRecycledRowShowsOnlyWhatItsNewItemHas() {
        // The stored credentials give the username row its value.
        AppPreferences.saveCredentials(Harness.USER, Harness.PASSWORD)
        val settings = SettingsAdapter("", arrayListOf(Triple(context.getString(R.string.username), SettingsAdapter.TYPE_DETAILS, false),
            Triple(context.getString(R.string.about), SettingsAdapter.TYPE_DETAILS, true)), SettingsListener)
        val row = settings.createViewHolder(parent, SettingsAdapter.TYPE_DETAILS)
        settings.bindViewHolder(row, 0)
        assertEquals(Harness.USER, row.itemView.findViewById<TextView>(R.id.mItemValue).text.toString())
        settings.bindViewHolder(row, 1)
        // About has no value, so the text the username row left behind must be cleared.
        assertEquals("", row.itemView.findViewById<TextView>(R.id.mItemValue).text.toString())
        settings.bindViewHolder(row, 0)
        assertNull(row.itemView.findViewById<TextView>(R.id.mItemValue).compoundDrawablesRelative[2])   // About's arrow is gone

        // A guide cell first bound to a programme wider than the row caps its image; a shorter one gives it back its width
        val keys = object : GuideRowAdapter.OnProgramClickListener, GuideProgramAdapter.GuideKeyListener {
            override fun onProgramClick(event: VmxProgramEvent, holder: RecyclerView.ViewHolder) {}
            override fun onScrolledTo(time: Long) {}
            override fun onProgramSelected(program: VmxProgramEvent) {}
            override fun onKeyAction(keyCode: Int, time: Long, rowIndex: Int) {}
        }
        // The same object serves as the click listener and the key listener. Its callbacks do
        // nothing here.
        val cells = GuideProgramAdapter(keys, 0, BehaviorSubject.create(), keys)
        // The first programme runs from 0 to 21,600,000 ms, which is six hours. The second runs
        // from there to 25,200,000 ms, which is one hour.
        cells.setPrograms(listOf(VmxProgramEvent(startTime = 0, endTime = 21_600_000, length = 3600), VmxProgramEvent(startTime = 21_600_000, endTime = 25_200_000, length = 600)))
        val cell = cells.createViewHolder(parent, 0)
        cells.bindViewHolder(cell, 0)
        cells.bindViewHolder(cell, 1)
        // After the short programme the image is back at MATCH_PARENT, not the width the long one
        // set.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cell.itemView.findViewById<View>(R.id.mProgramBackgroundImage).layoutParams.width)
    }

    @Test
    fun dvrRowsTakeNewListsAndKeepTitlesWithTheirRowsWhenCategoriesMove() {
        // Each row holds a nested item list, and the helpers read that list's adapter after each
        // bind.
        val rows = DvrRowAdapter(context, DvrListener, DvrListener)
        rows.updateData(arrayListOf(DvrItem("Last Orbit", programType = "Feature Film"), DvrItem("Harbor Street", programType = "Series")), arrayListOf("Feature Film", "Series"))
        val row = rows.createViewHolder(parent, 0)
        val items = row.itemView.findViewById<RecyclerView>(R.id.mDvrRecycler)
        // Binding a position sets the nested list's adapter for that row's category. The helper
        // returns it for inspection.
        fun bound(position: Int) = rows.bindViewHolder(row, position).let { items.adapter as DvrItemAdapter }
        // Pairs the title shown with the category the nested adapter holds, so a row whose title
        // and items disagree shows up.
        fun shown(position: Int) = bound(position).category.let { row.itemView.findViewById<TextView>(R.id.mTitle).text.toString() to it }
        val films = bound(0)
        var redrawn = 0
        // Counts full data-change notices on the adapter first bound to the films row.
        films.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { redrawn++ } })

        // The categories now come in the other order, so position 0 is Series and position 1 is
        // Feature Film.
        rows.updateData(arrayListOf(DvrItem("Wild Coasts", programType = "Series"), DvrItem("Desert Signal", programType = "Feature Film")), arrayListOf("Series", "Feature Film"))
        assertEquals(listOf("Series" to "Series", "Feature Film" to "Feature Film"), (0 until rows.itemCount).map(::shown))
        assertEquals(1, redrawn)                                  // the films row's one item is now another
    }

    @Test
    fun oneSidePressOnARecentChannelAsksForBackOnce() {
        var backs = 0
        val recent = RecentlyWatchedAdapter(arrayListOf(ProgramDetails(title = "News")), object : RecentlyWatchedAdapter.OnRecentlyWatchedListener {
            override fun onProgramSelected(program: ProgramDetails) {}
            override fun onBackRequested() { backs++ }
        })
        val item = recent.createViewHolder(parent, 0)
        recent.bindViewHolder(item, 0)
        // A full press is a down followed by an up. Back must be asked for on only one of them, so
        // the count is 1.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) item.onKey(item.itemView, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(action, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(1, backs)
    }

    @Test
    fun theGuidesMinuteUpdateRestartsAndWorkOffTheMainThreadReachesIt() {
        // Starting again after a stop, twice over, must work without failing.
        ScrollSyncListener().apply { startPeriodicUpdate(); stopPeriodicUpdate(); startPeriodicUpdate(); stopPeriodicUpdate() }

        var ranOn: Looper? = null
        // Posts from a worker thread. The join waits until the post is made, and idle then runs it
        // on the main looper.
        thread { runOnMainThread { ranOn = Looper.myLooper() } }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper(), ranOn)
    }

    private object SettingsListener : BaseSettingsAdapter.OnSettingClickListener {
        override fun onValueChanged(tag: String?, extra: Any?) {}
    }

    private object DvrListener : DvrItemAdapter.OnItemClickListener, DvrItemAdapter.OnItemFocusListener {
        override fun onItemClicked(item: DvrItem) {}
        override fun onItemFocused(item: DvrItem) {}
    }
}
