package com.obsatec.streaming.player

import com.google.android.exoplayer2.Player
import com.google.gson.JsonParser
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.DnsExt
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import repository.ServiceLocator
import testing.AppTest
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL

class StreamKindsTest : AppTest() {
    private val exo get() = StreamingSdk.getExoPlayer()!!
    private val controller
        get() = StreamingSdk::class.java.getDeclaredField("player").apply { isAccessible = true }.get(null) as StreamPlayerController
    private val playing get() = exo.currentMediaItem!!.localConfiguration!!.uri.toString()

    private fun channel(id: Long) = ServiceLocator.getInstance().getChannel(id)!!

    private fun waitReady(uri: String) =
        waitFor("$uri READY", 60000) { playing == uri && exo.playbackState == Player.STATE_READY }

    @Test
    fun dashAndHlsChannelsPlayTheirStreams() {
        startLoggedIn()
        StreamingSdk.playChannel(channel(101))
        waitReady(server.baseUrl() + "/streams/metro-news/manifest.mpd")
        StreamingSdk.playChannel(channel(104))
        waitReady(server.baseUrl() + "/streams/sports-arena/index.m3u8")
        assertTrue(server.playStarts().map { it.channelId }.containsAll(listOf(101L, 104L)))
    }

    @Test
    fun fileAndProgressiveSourcesLoad() {
        startLoggedIn()
        val clipUrl = server.baseUrl() + "/streams/files/clip.mp4"
        val file = File.createTempFile("clip", ".aac").apply { writeBytes(URL(clipUrl).readBytes()); deleteOnExit() }
        for ((type, uri, expected) in listOf(Triple(91, clipUrl, clipUrl), Triple(90, file.path, "file://" + file.path))) {
            controller.startStream(StreamPlayerController.StreamSource().also { it.uri = uri; it.sourceType = type; it.streamKind = 1 })
            waitReady(expected)
        }
    }

    @Test
    fun multicastPlaysThroughTheProxyOnTheNextFreePortAndTransportZeroFallsBackToUnicast() {
        val busy = runCatching { ServerSocket(27454, 50, InetAddress.getLoopbackAddress()) }.getOrNull()
        try {
            startLoggedIn()
            StreamingSdk.playChannel(channel(106))
            waitFor("the proxy's manifest READY", 60000) {
                playing.matches(Regex("http://localhost:\\d+/index.mpd")) && exo.playbackState == Player.STATE_READY
            }
            assertTrue(exo.currentMediaItem!!.localConfiguration!!.uri.port > 27454)
            val stats = controller.streamingAnalytics
            assertTrue(stats.unicastFiles >= 2 && stats.unicastBytes > 0)
        } finally {
            busy?.close()
        }
        val unicast = VmxChannel().apply { id = 106; videoSrc = channel(106).videoSrc; videoType = 104; strategy = 0; streamId = 5106 }
        StreamingSdk.playChannel(unicast)
        waitReady(server.baseUrl() + "/streams/city-mc/index.mpd")
    }

    @Test
    fun connectionFailureMovesToAnotherHostAndShortRetriesStopAfterFour() {
        val main = startLoggedIn()
        val dead = ServerSocket(0).use { it.localPort }
        val live = server.baseUrl().removePrefix("http://")
        StreamingSdk.setDnsExtMap(mapOf("127.0.0.1:$dead" to DnsExt("127.0.0.1:$dead", listOf(live))))
        StreamingSdk.playChannel(VmxChannel().apply {
            id = 101; videoSrc = "http://127.0.0.1:$dead/streams/metro-news/manifest.mpd"; videoType = 0; strategy = 0; streamId = 5101
        })
        waitReady(server.baseUrl() + "/streams/metro-news/manifest.mpd")

        // A program whose stream is no manifest fails at each start: four retries, each 2000 ms further on.
        StreamingSdk.playProgram(ProgramDetails(channelId = 101, startTime = 0, streamUrl = server.baseUrl() + "/streams/files/clip.mp4"), 0)
        waitFor("the playback-stopped dialog", 60000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(main.getString(R.string.restart_dvr_on_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(8000L, exo.contentPosition)
    }

    @Test
    fun playContinueSendsThePlayersAnalytics() {
        startLoggedIn()
        StreamingSdk.playChannel(channel(106))
        waitFor("the proxy's manifest READY", 60000) { exo.playbackState == Player.STATE_READY }
        waitFor("a play continue", 60000) { server.playContinues().isNotEmpty() }
        val sent = server.playContinues().last()
        val analytics = JsonParser.parseString(sent.analyticsJson).asJsonObject
        val record = controller.streamingAnalytics
        assertEquals(106L, sent.channelId)
        val keys = listOf("stream_id", "source_type", "transport_type", "connection_type", "memory_usage", "player_buffering", "player_seeks", "startup_time")
        assertEquals(listOf(5106L, 104L, 1L, record.connectionType, 75, record.playerBuffering, record.playerSeeks, record.startupTime).map { it.toLong() },
            keys.map { analytics[it].asLong })
        assertTrue(analytics["unicast_files"].asInt in 2..record.unicastFiles && analytics["unicast_bytes"].asLong > 0)
    }
}
