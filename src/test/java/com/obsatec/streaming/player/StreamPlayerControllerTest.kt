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
}
