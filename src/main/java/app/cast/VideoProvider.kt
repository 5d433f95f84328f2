/*
 * Builds the Cast MediaInfo that CastManager loads on the receiver. Title, subtitle and poster go
 * into standard metadata, while program ids, source type, host, an auth cookie string and a live
 * flag go into a JSON customData object for the receiver. Local audio and text track lists become
 * MediaTracks with consecutive ids. getAuthCookie joins the first two stored cookies into one
 * header-style string.
 */
package app.cast

import android.net.Uri
import android.util.Log
import app.lantevan.CookieProvider
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.common.images.WebImage
import com.obsatec.streaming.player.StreamPlayerController
import okhttp3.Cookie
import org.json.JSONObject

object VideoProvider {
    private const val TAG = "VideoProvider"
    fun buildMediaInfo(
        programTitle: String,
        programSubtitle: String,
        position: Long,
        duration: Long,
        url: String,
        mimeType: String,
        imgUrl: String,
        streamId: Int,
        channelId: Long?,
        srcType: Int,
        startTime: Long,
        dvrRecordingId: String?,
        isLive: Boolean,
        audioTracks: List<StreamPlayerController.AudioTrackInfo>?,
        textTracks: List<StreamPlayerController.TextTrackInfo>?

    ): MediaInfo {
        val movieMetadata = MediaMetadata(
            0
        )
        movieMetadata.putString("com.google.android.gms.cast.metadata.TITLE", programTitle)
        movieMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", programSubtitle)
        // An empty imgUrl still adds an image entry.
        movieMetadata.addImage(WebImage(Uri.parse(imgUrl)))
        val customData = JSONObject().apply {
            put("description", programTitle)
            put("src_type", srcType)
            // Only host and port are sent; the scheme prefix is stripped.
            put("host", "https://cast.example:4886".replace("https://", ""))
            put("streamId", streamId)
            put("authCookie", getAuthCookie())
            if (channelId != null) put("channelId", channelId)
            put("position", 0)
            // programStartTime is left out for srcType 1, and channelId and dvrRecordingId only
            // when present.
            if (srcType != 1) put("programStartTime", startTime)
            if (dvrRecordingId != null) put("dvrRecordingId", dvrRecordingId)
            put("isLive", isLive)
        }
        // One counter covers both lists, so ids stay unique: two audio tracks and one text track
        // get ids 0, 1 and 2.
        var index:Long = 0
        val tracks = ArrayList<MediaTrack>()
// create media track objects, media track is a subsample of media it can be audio stream or
// subtitle or thumbnails
        audioTracks?.forEach {audioTrackInfo ->
            val audioTrack = MediaTrack.Builder(index, MediaTrack.TYPE_AUDIO)
                .setName(audioTrackInfo.language)
                .setLanguage(audioTrackInfo.language)
                .build()
            tracks.add(audioTrack)
            index++
        }

        textTracks?.forEach{textTrackInfo ->
            val subtitle = MediaTrack.Builder(index, MediaTrack.TYPE_TEXT)
                .setName(textTrackInfo.language)
                .setLanguage(textTrackInfo.language)
                .build()
            tracks.add(subtitle)
            index++
        }
        // Log a copy without the auth cookie
        val loggedObj = JSONObject(customData.toString()).apply { remove("authCookie") }
        Log.d("castLog", "in buildMediaInfo jsonObj =" +loggedObj )
        // The URL serves as both content id and content URL, and srcType 1 picks a different
        // stream type from all other types.
        return MediaInfo.Builder(url)
            .setStreamType(if (srcType == 1) 2 else 0)
            .setContentType(mimeType)
            .setMetadata(movieMetadata)
            .setContentUrl(url)
            .setMediaTracks(tracks)
            .setCustomData(customData)
            .build()
    }

    fun getAuthCookie(): String {
        val cookies: List<Cookie>? = CookieProvider.cookies
        // At least two cookies are needed: names a and b with values 1 and 2 give "a=1; b=2",
        // later cookies are ignored, and fewer than two yield an empty string.
        if (cookies != null && cookies.size > 1) {
            return cookies[0].name() + "=" + cookies[0]
                .value() + "; " + cookies[1].name() + "=" + cookies[1]
                .value()
        }
        return ""
    }


}
