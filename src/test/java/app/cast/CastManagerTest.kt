/*
 * Robolectric tests for CastManager against the shared CastContext session manager. connect()
 * attaches callbacks that do nothing, then starts a session on a named device and returns it. The
 * tests check the media info built for each source type, the volume mapping and the device name
 * fallback. CastManager is detached after each test.
 */
package app.cast

import com.google.android.gms.cast.MediaInfo
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.google.android.gms.cast.framework.CastContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import testing.AppTest

class CastManagerTest : AppTest() {
    /**
     * A getter, so each use asks CastContext again.
     */
    private val devices get() = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).sessionManager

    /**
     * Callbacks are attached before the session starts, so CastManager sees the session begin.
     */
    private fun connect(deviceName: String?) = devices.also {
        CastManager.attach(object : CastManager.CastCallbacks {
            override fun onPlayingChanged(isPlaying: Boolean) {}
            override fun onCastProgressChanged(position: Long, duration: Long) {}
            override fun onCastSessionStarted() {}
            override fun onCastSessionEnded() {}
            override fun onCastStateChanged(state: Int) {}
        })
    }.startSession(deviceName)

    @After
    fun detach() = CastManager.detach()

    /** The content URL, stream type and the custom data that depend on the source type. */
    private fun MediaInfo.summary() = listOf(contentUrl, streamType) +
        listOf("src_type", "streamId", "channelId", "programStartTime", "dvrRecordingId", "isLive").map { customData.opt(it)?.toString() }

    @Test
    fun buildMediaInfoTakesUrlIdsAndLivenessFromTheSourceType() {
        val device = connect("Den").remoteMediaClient!!
        val channel = VmxChannel().apply { id = 104; videoSrc = "http://tv/104.m3u8"; streamId = 5104 }
        val program = ProgramDetails(channelId = 101, startTime = 1000, endTime = Long.MAX_VALUE, streamUrl = "http://tv/p.mpd",
            recordingId = "rec-7", dvrRecordingId = "rec-8")
        // Loads the program on the session's client and returns the summary of what the device
        // received.
        fun cast(details: ProgramDetails, channel: VmxChannel?) = device.also { CastManager.loadProgram(details, channel) }.mediaInfo!!.summary()

        // srcType 1 with a channel takes the URL, stream id and channel id from the channel, has
        // no programStartTime and expects stream type 2.
        assertEquals(listOf("http://tv/104.m3u8", 2, "1", "5104", "104", null, "rec-8", "true"), cast(program.copy(srcType = 1), channel))
        // Without a channel the URL is empty, the stream id 0 and the channel id absent.
        assertEquals(listOf("", 2, "1", "0", null, null, "rec-8", "true"), cast(program.copy(srcType = 1), null))
        // A recording: its recordingId, live while it is still being recorded.
        assertEquals(listOf("http://tv/p.mpd", 0, "2", "0", "101", "1000", "rec-7", "true"), cast(program.copy(srcType = 2), channel))
        // Index 7 is isLive: an endTime of 2000 gives "false", where Long.MAX_VALUE gave "true".
        assertEquals("false", cast(program.copy(srcType = 2, endTime = 2000), channel)[7])
        // The default srcType gives "0", dvrRecordingId and not live.
        assertEquals(listOf("http://tv/p.mpd", 0, "0", "0", "101", "1000", "rec-8", "false"), cast(program, channel))
    }

    @Test
    fun setVolumeMapsFifteenStepsOntoTheDeviceVolume() {
        val session = connect("Den")
        // The ends of the range: step 0 is volume 0.0 and step 15 is 1.0.
        CastManager.setVolume(0)
        assertEquals(0.0, session.volume, 1e-9)
        CastManager.setVolume(15)
        assertEquals(1.0, session.volume, 1e-9)
    }

    @Test
    fun getDeviceNameFallsBackWithoutANamedDevice() {
        connect(null)
        // A session without a device name, and no session at all, both give the fallback name.
        assertEquals("Unknown Device", CastManager.deviceName)
        devices.endSession()
        assertEquals("Unknown Device", CastManager.deviceName)
    }
}
