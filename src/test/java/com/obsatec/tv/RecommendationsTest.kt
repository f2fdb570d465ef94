/*
 * Tests the Android TV home-screen integration against an in-memory TvProvider, which is
 * registered under the TV contract's authority before each test. On Android TV, a boot broadcast
 * starts the splash screen and schedules a repeating alarm. Sending that alarm's pending intent
 * runs the sync, whose writes land in the provider's maps, where the tests read them. Off Android
 * TV the launcher alias stays disabled and a boot sets no alarm.
 */
package com.obsatec.tv

import android.app.AlarmManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import com.obsatec.tv.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Android TV's home screen: the recommendation alarm, the preview channel the sync writes, and the start on boot. */
@RunWith(RobolectricTestRunner::class)
class RecommendationsTest : SignedInTest() {
    private lateinit var tv: TvProvider

    /** The system's TV provider, in its place: channels and preview programmes kept in memory. */
    class TvProvider : ContentProvider() {
        /**
         * Rows are kept sorted and keyed by _id, so tests can fetch a programme by id and compare
         * key sets.
         */
        val channels = sortedMapOf<Long, ContentValues>()
        val programs = sortedMapOf<Long, ContentValues>()

        /**
         * Any URI whose first path segment is not "channel" goes to the programme table.
         */
        private fun table(uri: Uri) = if (uri.pathSegments[0] == "channel") channels else programs

        /**
         * A one-segment URI means the whole table, narrowed by a "channel" query parameter when
         * one is given. A two-segment URI means the single row whose id is the last segment. For
         * example, preview_program?channel=7 keeps the rows with channel_id 7, and channel/3 keeps
         * only row 3.
         */
        private fun rows(uri: Uri) = table(uri).filter { (id, row) ->
            uri.pathSegments.size == 1 && uri.getQueryParameter("channel").let { it == null || it.toLong() == row.getAsLong("channel_id") } ||
                uri.pathSegments.size == 2 && uri.lastPathSegment!!.toLong() == id
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // A caller-given _id is kept. Otherwise the id is one past the highest key, which is 1
            // in an empty table.
            val id = values!!.getAsLong("_id") ?: (table(uri).keys.maxOrNull() ?: 0) + 1
            // Stores a copy with _id filled in, so later changes to the caller's values do not
            // reach the stored row.
            table(uri)[id] = ContentValues(values).apply { put("_id", id) }
            return ContentUris.withAppendedId(uri, id)
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val rows = rows(uri).values
            // The columns are the union of the keys over the matched rows, so a row lacking a
            // column gives null there. No match gives a cursor with no columns and no rows.
            val columns = rows.flatMap { it.keySet() }.distinct()
            return MatrixCursor(columns.toTypedArray()).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
        }

        /**
         * Merges the values into each matched row in place and returns how many rows matched.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
            rows(uri).values.onEach { it.putAll(values) }.size

        /**
         * The matched keys belong to a new map built by filter, so removing entries from the table
         * does not disturb the walk over them.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = rows(uri).keys.onEach { table(uri).remove(it) }.size
    }

    @Before fun provider() {
        tv = Robolectric.setupContentProvider(TvProvider::class.java, TvContract.AUTHORITY)
    }

    private fun titles() = tv.programs.values.map { it.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) }

    /** What the app's alarm does when it goes off. */
    private fun alarm() = shadowOf(Harness.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!

    @Test
    fun offAndroidTvTheLauncherAliasIsSetAndNoAlarmIsScheduled() {
        val alias = ComponentName(Harness.app.packageName, "com.obsatec.tv.SplashActivityAlias")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Harness.app.packageManager.getComponentEnabledSetting(alias))
        Harness.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Harness.settle(100)
        assertEquals(null, shadowOf(Harness.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun onAndroidTvABootSchedulesTheSyncThatPublishesThePreferredChannelsProgrammes() {
        // This feature is what marks the device as Android TV for the app.
        shadowOf(Harness.app.packageManager).setSystemFeature("com.google.android.tv.installed", true)
        Harness.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Harness.settle(100)
        assertEquals(SplashActivity::class.java.name, shadowOf(Harness.app).nextStartedActivity.component!!.className)
        // Repeats every five minutes: 5 × 60 × 1000 = 300,000 ms.
        assertEquals(5 * 60 * 1000L, alarm().interval)

        alarm().operation!!.send()
        // One preview channel and five programmes, one per preferred channel. Each title matches
        // that channel's current programme.
        Harness.waitFor("the preview programmes") { tv.programs.size == 5 }
        val channel = tv.channels.values.single()
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getAsString(TvContract.Channels.COLUMN_TYPE))
        val api = Harness.app.playerComponent!!.programApi
        val now = listOf(2L, 4L, 1L, 5L, 3L).map { api.getProgramDetails(it).blockingFirst().programDetails!!.title }
        assertEquals(now.toSet(), titles().toSet())
        // Programme keys line up with channel ids: key 2 links to playback/2, and dropping channel
        // 3 below removes key 3.
        val first = tv.programs.getValue(2)
        assertEquals(channel.getAsLong("_id"), first.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))
        assertEquals("tv://com.obsatec.tv.kuali/playback/2", first.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI))
        assertEquals(TvContract.PreviewPrograms.TYPE_MOVIE, first.getAsInteger(TvContract.PreviewPrograms.COLUMN_TYPE))
        assertEquals(TvContract.PreviewPrograms.TYPE_TV_EPISODE, tv.programs.getValue(3).getAsInteger(TvContract.PreviewPrograms.COLUMN_TYPE))

        Harness.app.playerComponent!!.channelRepository.togglePreferred(3)!!.blockingGet()      // the family channel is no favourite any more
        alarm().operation!!.send()
        // A second sync removes the programme of the channel that is no longer preferred, and it
        // reuses the one preview channel without adding another.
        Harness.waitFor("the stale programme gone") { tv.programs.keys == setOf(1L, 2L, 4L, 5L) }
        assertEquals(1, tv.channels.size)
    }
}
