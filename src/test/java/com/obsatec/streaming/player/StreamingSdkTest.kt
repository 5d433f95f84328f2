package com.obsatec.streaming.player

import android.util.Base64
import app.data.AppPreferences
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.drm.MediaDrmCallbackException
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.streaming.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import repository.ServiceLocator
import testing.AppTest
import java.util.Locale

class StreamingSdkTest : AppTest() {
    private val exo get() = StreamingSdk.getExoPlayer()!!
    private val controller
        get() = StreamingSdk::class.java.getDeclaredField("player").apply { isAccessible = true }.get(null) as StreamPlayerController

    private fun selected(type: Int) = exo.currentTracks.groups.firstOrNull { it.type == type && it.isSelected }?.getTrackFormat(0)?.language

    private fun waitReady(channelId: Long) = waitFor("channel $channelId READY") {
        controller.currentStream?.uri?.contains(ServiceLocator.getInstance().getChannel(channelId)!!.videoSrc!!.substringAfterLast("/streams/")) == true &&
            exo.playbackState == Player.STATE_READY
    }

    @Test
    fun theSavedLanguagesChooseTheTracksThenTheDeviceLanguageThenTheFirst() {
        val device = Locale.getDefault()
        try {
            AppPreferences.setSapPreferredLang("es")
            AppPreferences.setCcPreferredLang("es")
            startLoggedIn()
            waitReady(101)
            waitFor("the saved languages") { selected(C.TRACK_TYPE_AUDIO) == "es" && selected(C.TRACK_TYPE_TEXT) == "es" }
            Locale.setDefault(Locale("es"))
            StreamingSdk.saveAudioLanguage("en")
            StreamingSdk.saveSubtitleLanguage("de")
            waitFor("the device language for captions") { selected(C.TRACK_TYPE_AUDIO) == "en" && selected(C.TRACK_TYPE_TEXT) == "es" }
            Locale.setDefault(Locale.FRENCH)
            StreamingSdk.saveAudioLanguage("de")
            waitFor("the first audio track") { selected(C.TRACK_TYPE_AUDIO) == "en" && selected(C.TRACK_TYPE_TEXT) == "es" }
            assertEquals("de", AppPreferences.getSapPreferredLang())
        } finally {
            Locale.setDefault(device)
        }
    }

    @Test
    fun startingAgainResumesTheSavedChannelAndBackgroundResumesTheProgram() {
        val first = startLoggedIn()
        // Nothing was saved, so the first channel plays and is saved.
        waitReady(101)
        assertEquals(101L, AppPreferences.getLastPlayedChannel())
        StreamingSdk.playChannel(ServiceLocator.getInstance().getChannel(103)!!)
        waitReady(103)
        assertEquals(listOf(103L, 101L), AppPreferences.getRecentlyWatchedChannels().channels.take(2))

        // A new main screen plays the saved channel.
        track(Robolectric.buildActivity(MainActivity::class.java)).setup()
        first.finish()
        BaseApplication.getSession().setState(app.data.SessionManager.SessionState.SUCCESS)
        StreamingSdk.fetchChannelsIfNeeded()
        waitReady(103)

        // A program watched before the app went to the background restarts its look-back session.
        val start = System.currentTimeMillis() - 26 * 3600_000L
        val program = BaseApplication.getInstance().getServiceComponent().epgRepository.getProgramDetailsAt(102, start).blockingGet().programDetails!!
        StreamingSdk.playProgram(program, 0)
        val before = server.playStarts().count { it.kind == "lookback" }
        StreamingSdk.onStateChanged(first, androidx.lifecycle.Lifecycle.Event.ON_STOP)
        StreamingSdk.onStateChanged(first, androidx.lifecycle.Lifecycle.Event.ON_START)
        waitFor("the look-back session again") { server.playStarts().count { it.kind == "lookback" && it.channelId == 102L } > before }
    }

    @Test
    fun aKeyRequestGoesThroughTheControllerToTheServerAndComesBackDecoded() {
        startLoggedIn()
        StreamingSdk.playChannel(ServiceLocator.getInstance().getChannel(102)!!)
        waitReady(102)
        val callback = StreamPlayerController::class.java.getDeclaredField("eventListener").apply { isAccessible = true }.get(controller) as MediaDrmCallback
        val request = byteArrayOf(1, 2, 3, 4)
        val key = callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest(request, ""))
        val sent = server.licenseRequests().last()
        assertEquals(5102, sent.streamId)
        assertEquals(Base64.encodeToString(request, Base64.NO_WRAP), sent.payload)
        assertTrue(sent.success)
        assertEquals(32, key.size)
        assertFalse(key.contentEquals(request))
        // A failed provisioning request is a DRM error.
        try {
            callback.executeProvisionRequest(C.WIDEVINE_UUID, ExoMediaDrm.ProvisionRequest("signed".toByteArray(), server.baseUrl() + "/provision?device=1"))
            fail("a provisioning answer from a 404")
        } catch (expected: MediaDrmCallbackException) {
        }

        // Without a player callback the request fails.
        controller.clearCallback(StreamingSdk)
        try {
            callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest(request, ""))
            fail("a key without a callback")
        } catch (expected: MediaDrmCallbackException) {
        } finally {
            controller.setCallback(StreamingSdk)
        }
    }

    @Test
    fun withoutAPlayerCallbackPausingAndAPlayerErrorPassQuietly() {
        startLoggedIn()
        waitReady(101)
        waitFor("playing") { exo.isPlaying }
        val errors = mutableListOf<Int>()
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors += error.errorCode }
        })
        controller.clearCallback(StreamingSdk)
        try {
            controller.pausePlayback()
            assertFalse(exo.isPlaying)
            controller.startStream(StreamPlayerController.StreamSource().also { it.uri = server.baseUrl() + "/streams/none/manifest.mpd" })
            waitFor("the player error") { errors.isNotEmpty() }
            assertEquals(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, errors[0])
        } finally {
            controller.setCallback(StreamingSdk)
        }
    }

    @Test
    fun theChannelIndexFollowsRecordingThenProgramThenSavedChannel() {
        startLoggedIn()
        assertEquals(0, StreamingSdk.getChannelIndex())
        AppPreferences.setLastPlayedChannel(104)
        assertEquals(3, StreamingSdk.getChannelIndex())
        ServiceLocator.getInstance().setProgramDetails(com.obsatec.streaming.model.ProgramDetails(channelId = 102))
        assertEquals(1, StreamingSdk.getChannelIndex())
        ServiceLocator.getInstance().setDvrProgram(com.obsatec.streaming.model.DvrProgram().apply { channelId = 105 })
        assertEquals(4, StreamingSdk.getChannelIndex())
        // An unknown channel counts as the first.
        ServiceLocator.getInstance().setDvrProgram(com.obsatec.streaming.model.DvrProgram().apply { channelId = 999 })
        assertNotEquals(-1, StreamingSdk.getChannelIndex())
        assertEquals(0, StreamingSdk.getChannelIndex())
    }

    @Test
    fun theLastStreamsKindAndLabelTellWhatToResume() {
        startLoggedIn()
        val recording = server.recordings(USER).first { it.state == "recorded" }
        val resumed = listOf(3 to recording.id, 2 to "not a channel", 1 to "").map { (kind, label) ->
            controller.startStream(StreamPlayerController.StreamSource().also { it.uri = server.baseUrl() + "/streams/dvr/${recording.id}/manifest.mpd"; it.streamKind = kind; it.label = label })
            StreamingSdk.resumePlayerLastStream()
        }
        assertEquals(listOf(true, false, false), resumed)
        waitFor("the recording's play session") { server.playStarts().any { it.kind == "recording" } }
    }
}
