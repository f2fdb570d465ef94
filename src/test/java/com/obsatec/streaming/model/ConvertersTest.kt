/*
 * Checks that the Gson from the API factory reads backend JSON into the app's models, and that
 * programme details convert into a DVR programme.
 */
package com.obsatec.streaming.model

import app.network.ApiServiceFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConvertersTest {
    /**
     * The base URL only satisfies the factory's constructor. These tests use just the Gson it
     * builds.
     */
    private val gson = ApiServiceFactory("http://backend/live/").createGsonBuilder().create()

    @Test
    fun channelListIsReadWithTheAppsChannelParser() {
        val response = gson.fromJson(
            """{"success":true,"data":[{"id":7,"name":"News","number":12,"videoSrc":"http://b/7.mpd","videoType":0,"segmentSize":4000,"mimeType":"x"}]}""",
            VmxChannelsResponse::class.java
        )
        assertTrue(response.success)
        val channel = response.channels.single()
        assertEquals(7L, channel.id)
        assertEquals(12, channel.number)
        assertEquals("http://b/7.mpd", channel.videoSrc)
        assertEquals(4000L, channel.segmentSize)
        // The JSON says "x", but the parser is expected to put the app's own stream MIME type in
        // its place.
        assertEquals("vnd.android.cursor.item/vnd.obsatec.tvinput.stream", channel.mimeType)
    }

    @Test
    fun recordingAnswerKeepsItsStorageAndTheRecordingIdInItsData() {
        val response = gson.fromJson(
            """{"success":false,"error_code":12,"msg":"full","storage":{"quota":10,"used":9}}""",
            RecordResponse::class.java
        )
        // The snake-case error_code maps to errorCode, and storage is read as a nested object.
        assertEquals(12, response.errorCode)
        assertEquals("full", response.msg)
        assertEquals(9L, response.storage.used)

        val recorded = gson.fromJson("""{"success":true,"data":{"id":"rec-7"}}""", RecordResponse::class.java)
        assertEquals("rec-7", recorded.recordData!!.id)
        // A null id inside data still gives a recordData object; only its id is null.
        assertNull(gson.fromJson("""{"success":true,"data":{"id":null}}""", RecordResponse::class.java).recordData!!.id)
    }

    @Test
    fun aProgrammeForTheDvrKeepsItsGenreAndRatings() {
        val details = ProgramDetails(broadcastGenre = "Documentary", contentRatings = listOf("TV-G"))
        val program = details.toDvrProgram()
        // The single genre string becomes a one-item list. The last check shows the conversion
        // leaves the details' own ratings list as it was.
        assertEquals(listOf("Documentary"), program.broadcastGenre)
        assertEquals(listOf("TV-G"), program.contentRating)
        assertEquals(listOf("TV-G"), details.contentRatings)
    }
}
