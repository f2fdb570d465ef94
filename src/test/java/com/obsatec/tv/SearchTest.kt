/*
 * Queries the app's search suggestion provider the way the system search does, and reads each
 * cursor row into a map of column name to string. Results come from the test backend: matches for
 * a known word, none for an unknown one, and a null cursor when the backend call fails or there is
 * no session. The last test feeds a chosen suggestion's extra data through the splash screen into
 * the player.
 */
package com.obsatec.tv

import android.app.SearchManager
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import com.obsatec.tv.activities.SplashActivity
import app.connection.CookieJarHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Android TV's global search: the app's suggestions for a query, and a chosen one played. */
@RunWith(RobolectricTestRunner::class)
class SearchTest : SignedInTest() {
    /** The provider's answer for [query], asked as the system's search asks the searchable's provider. */
    private fun ask(query: String): Cursor? = Harness.app.contentResolver.query(
        Uri.parse("content://com.obsatec.tv.kuali/search/search_suggest_query?limit=50"), null, " ?", arrayOf(query), null)

    /** The suggestions for [query]. */
    private fun suggestions(query: String): List<Map<String, String?>> =
        ask(query)!!.use { c: Cursor ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
        }

    @Test
    fun aQueryGivesTheBackendsMatchesAsSuggestions() {
        val found = suggestions("harbor")
        assertTrue(found.isNotEmpty())
        assertEquals(setOf("Cinema One", "Family Series"), found.map { it[SearchManager.SUGGEST_COLUMN_TEXT_1] }.toSet())
        // The second line is the programme title, a bullet, then further text.
        found.forEach { assertTrue(it[SearchManager.SUGGEST_COLUMN_TEXT_2]!!.matches(Regex("Harbor (Street|Lights) • .+"))) }
        val street = found.first { it[SearchManager.SUGGEST_COLUMN_TEXT_2]!!.startsWith("Harbor Street") }
        // The extra data is JSON holding the channel id and a type, both as strings. It is channel
        // 3 here.
        assertEquals("""{"id":"3","type":"0"}""", street[SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA])
        assertTrue(street[SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE]!!.startsWith("https://tv-portal.example"))
        assertTrue(backend.requests().any { it.path == "/config" })

        assertEquals(emptyList<Any>(), suggestions("zeppelin"))
        backend.failNext("/live/search")         // an error status has no body: no suggestions
        // A failed search call gives a null cursor, not an empty one.
        assertNull(ask("harbor"))
    }

    @Test
    fun withoutASessionTheSearchGivesNoSuggestions() {
        CookieJarHolder.clear()                  // the portal lookup fails, before any has succeeded
        assertNull(ask("harbor"))
    }

    @Test
    fun aChosenSuggestionPlaysItsChannel() {
        Harness.assumeObjectBox()
        val extra = suggestions("sports").first()[SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA]
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, extra)).setup().get()
        Harness.openPlayer(shadowOf(splash).nextStartedActivity)
        Harness.waitForStream(backend, 5)
    }
}
