package testing

import android.media.MediaFormat
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Robolectric has no media decoders: this adds an AAC one that gives one frame of silence (1024
 * stereo 16-bit samples) for each input frame, so the player can enable the audio track it selects.
 * Video stays without a decoder.
 */
object Decoders {
    fun installAudio() {
        val name = "robolectric.aac.decoder"
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build()
            ).build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(4096))
        })
        MediaCodecUtil.clearDecoderInfoCache()
    }
}
