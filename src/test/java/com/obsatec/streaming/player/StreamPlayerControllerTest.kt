package com.obsatec.streaming.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StreamPlayerControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The URI the player is given for a multicast source on the given network. */
    private fun played(sourceType: Int, transportType: Int, network: Int): String {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(network) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val controller = StreamPlayerController(app, true)
        try {
            controller.startStream(StreamPlayerController.StreamSource().also {
                it.uri = "udp://239.1.1.9:5000@http://cdn.test/streams/mc"
                it.sourceType = sourceType
                it.transportType = transportType
            })
            return controller.getPlayer().currentMediaItem!!.localConfiguration!!.uri.toString().replace(Regex(":\\d+/"), ":PORT/")
        } finally {
            controller.release()
        }
    }

    @Test
    fun multicastFallsBackToUnicastOnTransportZeroAndOnTransportTwoOffEthernet() {
        val unicast = "http://cdn.test/streams/mc/index.mpd"
        val proxy = "http://localhost:PORT/index.mpd"
        assertEquals(unicast, played(104, 0, TRANSPORT_ETHERNET))
        assertEquals(unicast, played(105, 2, TRANSPORT_WIFI))
        assertEquals(proxy, played(105, 2, TRANSPORT_ETHERNET))
        assertEquals(proxy, played(104, 1, TRANSPORT_WIFI))
    }

    @Test
    fun formatSecondsPrintsTwoDecimalsAndTheUnsetTimeAsAQuestionMark() {
        val controller = StreamPlayerController(app, false)
        val format = StreamPlayerController::class.java.getDeclaredMethod("formatSeconds", Long::class.java).apply { isAccessible = true }
        val printed = listOf(-9223372036854775807L, 1500L, 1_733_000_000_000L).map { format.invoke(controller, it) }
        controller.release()
        assertEquals(listOf("?", "1.50", "1733000000.00"), printed)
    }

    private fun field(controller: StreamPlayerController, name: String) =
        StreamPlayerController::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun aLongRetryRestartsAtTheLastPositionAndASingleVariantAtTheDefault() {
        val controller = StreamPlayerController(app, false)
        for ((variants, expected) in listOf(2 to 60_000L, 1 to 0L)) {
            controller.startStream(StreamPlayerController.StreamSource().also { it.uri = "http://cdn.test/a.mpd"; it.streamKind = variants; it.retryOffset = 2000L })
            field(controller, "lastPosition").setLong(controller, 60_000L)
            field(controller, "retryCount").setInt(controller, 3)
            controller.retryStreamWithDelay(false)
            assertEquals(expected, controller.getPlayer().currentPosition)
            assertEquals(0, field(controller, "retryCount").getInt(controller))
        }
        controller.release()
    }

    @Test
    fun theBitrateMapAddsTheRunningTimeToTheCurrentPeriodOnly() {
        val controller = StreamPlayerController(app, false)
        @Suppress("UNCHECKED_CAST")
        val map = field(controller, "bitrateMap").get(controller) as MutableMap<Int, android.util.Pair<Int, Long>>
        map[1] = android.util.Pair(1, 4000L)
        map[2] = android.util.Pair(2, 1000L)
        field(controller, "currentBitrate").setInt(controller, 2)
        field(controller, "bitrateStartTime").set(controller, System.currentTimeMillis() - 1500)
        val build = StreamPlayerController::class.java.getDeclaredMethod("buildBitrateMap").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val built = build.invoke(controller) as Map<Int, android.util.Pair<Int, Long>>
        assertEquals(4000L, built[1]!!.second)
        assertEquals(2, built[2]!!.first)
        assertEquals(2500.0, built[2]!!.second.toDouble(), 200.0)
        assertEquals(1000L, map[2]!!.second)
        controller.release()
    }
}
