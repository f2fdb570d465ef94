/*
 * Keeps the program guide in two places: a local object store of program events, and a live list
 * of guide days that observers read through days. Day data arrives through addDay, which queues an
 * upsert onto the main thread keyed by day start. The delete methods change the store, and
 * deleteRecording also changes the in-memory list. One shared instance is handed out by get.
 */
package guide

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.guide.DeviceInfo
import app.guide.postValueSafely
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.VmxProgramEventResponse
import com.obsatec.streaming.model.VmxProgramEvent_
import com.obsatec.streaming.model.converter.GuideDay
import storage.StoreHolder
import sync.GuideSync

class GuideRepository(private val appContext: Context) {

    /**
     * Holds the list of guide days, or null after deleteExpired clears it; upsertDay and
     * deleteRecording change the list in place and then repost it.
     */
    private val liveData by lazy { MutableLiveData<ArrayList<GuideDay>?>() }
    private val cache = ContextHolder[appContext]

    fun deleteExpired() {
        // Clears the observed days and stops any running download before rows are removed.
        liveData.postValueSafely(null)
        GuideSync.cancelDownload()

        val boxStore = StoreHolder.store
        val box = boxStore.boxFor(VmxProgramEvent::class.java)
        // Selects every event whose endTime is strictly less than the range start reported by
        // DeviceInfo.
        val query = box.query().less(
            VmxProgramEvent_.endTime,
            DeviceInfo.getStartOfRangeMillis()
        ).build()
        val ids = query.findIds()

        Log.d(TAG, "Deleting expired guide data from the database: ${ids.size}")

        for(id in ids) {
            box.remove(id)
        }
    }

    @Synchronized
    private fun upsertDay(newDay: GuideDay) {
        // Works on the current list itself when there is one, so the posted value is the same list
        // object with one day added or replaced.
        val days = liveData.value ?: arrayListOf()
        // Days are matched by dayStart alone, so a second addDay for the same start replaces the
        // first instead of adding a duplicate.
        var idx = days.indexOfFirst { it.dayStart == newDay.dayStart }

        if (idx == -1)
            days.add(newDay)
        else
            days[idx] = newDay

        liveData.postValueSafely(days)
    }

    fun deleteAll() {
        Log.d(TAG, "Deleting guide data from the database")

        // Clears the live list, cancels downloading and drops expired rows before every remaining
        // row is removed below.
        deleteExpired()
        val boxStore = StoreHolder.store
        val box = boxStore.boxFor(VmxProgramEvent::class.java)
        box.removeAll()
    }

    fun deleteRecording(channelId: Long, date: Long) {
        // Delete from database
        var deleteDatabase = false

        val boxStore = StoreHolder.store
        val box = boxStore.boxFor(VmxProgramEvent::class.java)
        // Only the first event matching both the channel and the exact start time has its flag
        // cleared in the store.
        val evt = box.query().equal(
            VmxProgramEvent_.channelId,
            channelId
        ).equal(
            VmxProgramEvent_.startTime,
            date
        ).build().findFirst()
        if (evt != null) {
            evt.hasDvr = false
            box.put(evt)
            deleteDatabase = true
        }

        if (deleteDatabase) {
            Log.d(TAG, "Delete recording from the database successful.")
        } else {
            Log.e(TAG, "Delete recording from the database failed. Item not found.")
        }

        // Delete from cache
        var deleteCache = false
        val days = liveData.value

        if (days != null) {
            // Picks the latest day starting at or before date; with days starting at 0 and
            // 86_400_000, a date of 90_000_000 picks the second.
            val day = days.filter { it.dayStart <= date }.maxByOrNull { it.dayStart }

            if (day != null) {
                val channelProgram =
                    day.data.firstOrNull { channelId == it.channelId }

                if (channelProgram != null) {
                    val eventsToModify = channelProgram.events

                    if (eventsToModify != null) {
                        var vmxProgramEvent: VmxProgramEvent? = null

                        for (event in eventsToModify) {
                            if (date == event.startTime) {
                                vmxProgramEvent = event
                                break
                            }
                        }

                        if (vmxProgramEvent != null) {
                            vmxProgramEvent.hasDvr = false
                            deleteCache = true

                            // Reposts the same list so observers see the changed flag.
                            liveData.postValueSafely(days)
                        }
                    }
                }
            }
        }

        if (deleteCache) {
            Log.d(TAG, "Delete recording from the cache successful.")
        } else {
            Log.e(TAG, "Delete recording from the cache failed. Item not found.")
        }
    }

    fun findEvent(channelId: Long, time: Long): VmxProgramEvent? {
        val boxStore = StoreHolder.store
        val box = boxStore.boxFor(VmxProgramEvent::class.java)
        val query = box.query(VmxProgramEvent_.channelId.equal(channelId)).build()

        val events = query.find()
        // Both ends are inclusive, so when one event ends at the time another starts, whichever
        // comes first in the query result is returned.
        return events.find { time in it.startTime..it.endTime }
    }

    val days: LiveData<ArrayList<GuideDay>?>
        get() = liveData

    fun getEvents(start: Long, end: Long): List<VmxProgramEvent> {
        val boxStore = StoreHolder.store
        val box = boxStore.boxFor(VmxProgramEvent::class.java)
        // Keeps events that overlap the window: with start 100 and end 200, an event from 50 to
        // 100 is left out and one from 150 to 250 is kept.
        val query = box.query().less(
            VmxProgramEvent_.startTime,
            end
        ).and().greater(
            VmxProgramEvent_.endTime,
            start
        ).build()
        return query.find()
    }

    fun checkGuideData() {
        Log.d(TAG, "Checking guide Data...")
        GuideSync.refresh()
    }

    fun addDay(data: ArrayList<VmxProgramEventResponse>, day: Long) {
        val item = GuideDay(
            dayStart = day,
            data = data,
            update = true
        )

        // Runs the upsert on the main thread, in the order the calls were posted.
        Handler(Looper.getMainLooper()).post {
            upsertDay(item)
        }
    }

    fun markStale() {
        // Only flags the cached days; the list is not reposted.
        liveData.value?.let {
            for (day in it)
                day.isUpdate = true
        }
    }

    fun saveEvents(events: List<VmxProgramEvent>) {
        StoreHolder.store
            .boxFor(VmxProgramEvent::class.java).put(events)
    }

    fun deleteEvent(event: VmxProgramEvent) {
        val box = StoreHolder.store.boxFor(VmxProgramEvent::class.java)
        val events = box.query().equal(VmxProgramEvent_.channelId,
            event.channelId)
            .build().find()

        if (events.isNotEmpty()) {
            // Removes every event of that channel with the same start time, not just the first.
            box.remove(events.filter { it.startTime == event.startTime })
        }
    }

    companion object {
        val TAG = GuideRepository::class.simpleName

        private const val ONE_DAY_MS = 86_400_000
        private const val ENABLED = true
        val SEPARATOR = " "

        private var instance: GuideRepository? = null

        private fun create(context: Context): GuideRepository = GuideRepository(context)

        fun getInstance(context: Context) = get(context)

        /**
         * Creates the shared instance once; later calls return it and ignore their context.
         */
        operator fun get(context: Context): GuideRepository =
            instance ?: synchronized(this) {
                instance ?: create(context).also { instance = it }
            }
    }
}
