package com.obsatec.streaming.model.converter

import com.google.gson.GsonBuilder
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEventResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConvertersTest {
    private val gson = GsonBuilder()
        .registerTypeAdapter(VmxChannel::class.java, VmxChannelParser())
        .registerTypeAdapter(VmxProgramEventResponse::class.java, VmxProgramEventResponseParser())
        .create()
    private val mime = "vnd.android.cursor.item/vnd.streamvendor.tvinput.stream"

    @Test
    fun aChannelRoundTripsButItsMimeTypeIsAlwaysTheFixedOne() {
        val channel = gson.fromJson("""{"id":102,"name":"Harbor Drama","number":2,"videoSrc":"http://h/harbor/manifest.mpd",
            "videoType":0,"drmScheme":"widevine","streamId":5102,"strategy":null,"duration":3600000,"segmentSize":2000}""",
            VmxChannel::class.java)
        assertNull(channel.strategy)
        assertEquals(mime, channel.mimeType)
        channel.mimeType = "video/mp4"
        val json = gson.toJsonTree(channel).asJsonObject
        assertEquals("video/mp4", json.get("mimeType").asString)
        val back = gson.fromJson(json, VmxChannel::class.java)
        assertEquals(listOf<Any?>(102L, "Harbor Drama", 2, "http://h/harbor/manifest.mpd", 0, "widevine", 5102, null, 3600000L, 2000L, mime),
            listOf(back.id, back.name, back.number, back.videoSrc, back.videoType, back.drmScheme, back.streamId, back.strategy,
                back.duration, back.segmentSize, back.mimeType))
    }

    @Test
    fun anEpgAnswerReadsItsEventsAndChannelThroughTheContextAndWritesThemBack() {
        val answer = gson.fromJson("""{"success":true,"error_code":0,"data":[{"title":"Pilot"}],"channel":{"id":102}}""",
            VmxProgramEventResponse::class.java)
        assertEquals("Pilot", answer.events.single().title)
        assertEquals(mime, answer.channel!!.mimeType)
        val back = gson.fromJson(gson.toJson(answer), VmxProgramEventResponse::class.java)
        assertTrue(back.success)
        assertEquals(listOf("Pilot"), back.events.map { it.title })
        assertEquals(102L, back.channel!!.id)
        assertEquals("""{"error_code":0,"success":true}""", VmxProgramEventResponseParser().serialize(answer, null, null).toString())

        val refused = gson.fromJson("""{"success":false,"error_code":1004,"msg":"Unknown channel"}""", VmxProgramEventResponse::class.java)
        assertFalse(refused.success)
        assertEquals(1004, refused.errorCode)
        assertTrue(refused.events.isEmpty())
        assertNull(refused.channel)
    }

    @Test
    fun aProgramBecomesADvrProgramWithItsGenresAndRatingsAndKeepsThem() {
        val program = ProgramDetails(broadcastGenre = "Drama, Crime", contentRatings = listOf("TV-14"))
        val dvr = program.toDvrProgram()
        assertEquals(listOf("Drama", "Crime"), dvr.broadcastGenre)
        assertEquals(listOf("TV-14"), dvr.contentRating)
        assertEquals(listOf("TV-14"), program.contentRatings)
    }
}
