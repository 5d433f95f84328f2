/*
 * The stand-in's test streams (see BackendServer), computed per request: static DASH (one video, two
 * audio in fragmented MP4, two WebVTT text sets; the video's segments are not served, the player never
 * loads them here), audio-only HLS of real ADTS frames, a progressive file, and PNGs. Stream roots:
 * "<channel key>", "lookback/<channelId>/<startTime>" and "dvr/<recordingId>".
 */
package backend;

import backend.BackendServer.Program;
import backend.BackendServer.Reply;
import backend.BackendServer.SeedChannel;
import backend.BackendServer.StoredRecording;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

final class StreamMedia {
    private static final Pattern DASH_AUDIO = Pattern.compile("audio-(en|es)/(init\\.mp4|seg-(\\d{1,9})\\.m4s)");
    private static final Pattern AAC_SEGMENT = Pattern.compile("audio/seg-(\\d{1,9})\\.aac");
    private static final Pattern VTT = Pattern.compile("subs/(en|es)\\.vtt");
    private static final String M3U8 = "application/vnd.apple.mpegurl";
    private static final int RATE = 48_000;   // AAC samples per second
    private static final int FRAME = 1024;    // AAC samples per frame
    /** A small raw AAC block for the frames (never decoded here). */
    private static final byte[] AAC = {0x21, 0x00, 0x49, (byte) 0x90, 0x02, 0x19, 0x00, 0x23, (byte) 0x80};

    /** A stream root: its length, segment length and title, and how many path parts name it. */
    private record StreamRoot(long durationMs, long segmentMs, String title, int depth) {
    }

    private StreamMedia() {
    }

    /** path: what follows "/streams/". Called with the server's lock held. */
    static Reply serve(BackendServer server, String path) throws IOException {
        // The progressive file may be any small body: 10 s of ADTS audio, which the player's extractors sniff.
        if (path.equals("files/clip.mp4")) {
            return Reply.of("audio/aac", adts(0, frameAt(10_000)));
        }
        String[] parts = path.split("/");
        StreamRoot stream;
        try {
            stream = findStreamRoot(server, parts);
        } catch (NumberFormatException e) {
            return BackendServer.NOT_FOUND;
        }
        if (stream == null) {
            return BackendServer.NOT_FOUND;
        }
        String rest = String.join("/", Arrays.asList(parts).subList(stream.depth(), parts.length));
        long duration = stream.durationMs();
        long segment = stream.segmentMs();
        if (rest.equals("manifest.mpd") || rest.equals("index.mpd")) {
            return Reply.text("application/dash+xml", mpd(duration, segment));
        }
        if (rest.equals("index.m3u8")) {
            return Reply.text(M3U8, masterPlaylist());
        }
        if (rest.equals("audio.m3u8")) {
            return Reply.text(M3U8, mediaPlaylist(duration, segment));
        }
        Matcher subtitles = VTT.matcher(rest);
        if (subtitles.matches()) {
            return Reply.text("text/vtt", vtt(subtitles.group(1), stream.title()));
        }
        Matcher dashAudio = DASH_AUDIO.matcher(rest);
        if (dashAudio.matches()) {
            return dashAudio(dashAudio.group(3), duration, segment);
        }
        Matcher hlsAudio = AAC_SEGMENT.matcher(rest);
        if (hlsAudio.matches()) {
            return hlsAudio(Long.parseLong(hlsAudio.group(1)), duration, segment);
        }
        return BackendServer.NOT_FOUND;
    }

    /** The stream that the path's first parts name, or null. */
    private static StreamRoot findStreamRoot(BackendServer server, String[] parts) {
        long now = server.now();
        if (parts[0].equals("lookback") && parts.length > 3) {
            SeedChannel channel = server.channel(parts[1]);
            long start = Long.parseLong(parts[2]);
            Program program = channel == null ? null : server.programAt(channel, start);
            if (program == null || program.start != start || !program.template.hasLookback || program.start >= now) {
                return null;
            }
            long duration = Math.min(program.end, now) - program.start;
            return new StreamRoot(duration, channel.segmentSize, program.template.title, 3);
        }
        if (parts[0].equals("dvr") && parts.length > 2) {
            StoredRecording recording = server.recordingById(parts[1]);
            Program program = recording == null ? null : recording.program();
            if (program == null || program.start >= now) {
                return null;
            }
            long duration = Math.min(program.end, now) - program.start;
            return new StreamRoot(duration, program.channel.segmentSize, program.template.title, 2);
        }
        SeedChannel channel = server.channelByKey(parts[0]);
        if (channel == null || parts.length < 2) {
            return null;
        }
        return new StreamRoot(channel.durationMs, channel.segmentSize, channel.name, 1);
    }

    /** The DASH audio's init segment (number null) or segment number 1, 2... */
    private static Reply dashAudio(String number, long durationMs, long segmentMs) {
        long index = number == null ? 1 : Long.parseLong(number);
        if (index < 1 || (index - 1) * segmentMs >= durationMs) {
            return BackendServer.NOT_FOUND;
        }
        if (number == null) {
            return Reply.of("audio/mp4", mp4Init());
        }
        long first = frameAt((index - 1) * segmentMs);
        long frames = frameAt(Math.min(index * segmentMs, durationMs)) - first;
        return Reply.of("audio/mp4", mp4Segment(index, first, frames));
    }

    /** The HLS audio's segment number 0, 1... */
    private static Reply hlsAudio(long index, long durationMs, long segmentMs) throws IOException {
        if (index * segmentMs >= durationMs) {
            return BackendServer.NOT_FOUND;
        }
        long first = frameAt(index * segmentMs);
        return Reply.of("audio/aac", adts(first, frameAt(Math.min((index + 1) * segmentMs, durationMs)) - first));
    }

    static String mpd(long durationMs, long segmentMs) {
        String template = "<SegmentTemplate timescale=\"1000\" duration=\"" + segmentMs + "\" startNumber=\"1\""
                + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>";
        StringBuilder sets = new StringBuilder();
        for (String language : new String[] {"en", "es"}) {
            sets.append("""
                    <AdaptationSet contentType="audio" mimeType="audio/mp4" lang="%1$s" segmentAlignment="true">
                    <AudioChannelConfiguration
                        schemeIdUri="urn:mpeg:dash:23003:3:audio_channel_configuration:2011" value="2"/>
                    %2$s
                    <Representation id="audio-%1$s" codecs="mp4a.40.2" audioSamplingRate="48000" bandwidth="128000"/>
                    </AdaptationSet>
                    <AdaptationSet contentType="text" mimeType="text/vtt" lang="%1$s">
                    <Role schemeIdUri="urn:mpeg:dash:role:2011" value="subtitle"/>
                    <Representation id="text-%1$s" bandwidth="256"><BaseURL>subs/%1$s.vtt</BaseURL></Representation>
                    </AdaptationSet>
                    """.formatted(language, template));
        }
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static"
                     profiles="urn:mpeg:dash:profile:isoff-live:2011"
                     minBufferTime="PT2S" mediaPresentationDuration="PT%d.%03dS">
                <Period id="0" start="PT0S">
                <AdaptationSet contentType="video" mimeType="video/mp4" segmentAlignment="true" startWithSAP="1">
                %s
                <Representation id="video" codecs="avc1.4d401f" width="1280" height="720" frameRate="25"
                    bandwidth="2000000"/>
                </AdaptationSet>
                %s</Period>
                </MPD>
                """.formatted(durationMs / 1000, durationMs % 1000, template, sets);
    }

    static String vtt(String language, String title) {
        boolean spanish = language.equals("es");
        StringBuilder text = new StringBuilder("WEBVTT\n");
        for (int i = 0; i < 3; i++) {
            text.append(String.format(Locale.ROOT, "%n00:00:%02d.000 --> 00:00:%02d.500%n%s %d %s %s%n",
                    i * 4 + 1, i * 4 + 4, spanish ? "Subtítulo" : "Subtitle", i + 1, spanish ? "de" : "of", title));
        }
        return text.toString();
    }

    /**
     * The AAC frame playing at ms: HLS segment n holds the frames from frameAt(n * segment) to
     * frameAt((n + 1) * segment).
     */
    private static long frameAt(long ms) {
        return ms * RATE / 1000 / FRAME;
    }

    private static String masterPlaylist() {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-STREAM-INF:BANDWIDTH=" + (7 + AAC.length) * 8 * RATE / FRAME
                + ",CODECS=\"mp4a.40.2\"\naudio.m3u8\n";
    }

    static String mediaPlaylist(long durationMs, long segmentMs) {
        StringBuilder entries = new StringBuilder();
        long longest = 0;
        long index = 0;
        for (long start = 0; start < durationMs; start += segmentMs) {
            long frames = frameAt(Math.min(start + segmentMs, durationMs)) - frameAt(start);
            longest = Math.max(longest, frames);
            entries.append(String.format(Locale.ROOT, "#EXTINF:%.5f,%naudio/seg-%d.aac%n",
                    frames * (double) FRAME / RATE, index));
            index++;
        }
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (longest * FRAME + RATE - 1) / RATE
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n" + entries + "#EXT-X-ENDLIST\n";
    }

    /** Packed audio: an ID3 PRIV tag with the 90 kHz timestamp of the first frame, then ADTS frames. */
    static byte[] adts(long firstFrame, long frames) throws IOException {
        byte[] owner = "com.apple.streaming.transportStreamTimestamp\0".getBytes(UTF_8);
        int length = 7 + AAC.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBytes("ID3");
        data.write(new byte[] {4, 0, 0});   // v2.4; sizes below 128 are sync-safe
        data.writeInt(owner.length + 18);
        data.writeBytes("PRIV");
        data.writeInt(owner.length + 8);
        data.writeShort(0);
        data.write(owner);
        data.writeLong(firstFrame * FRAME * 90_000L / RATE & 0x1FFFFFFFFL);
        byte[] header = {
            (byte) 0xFF, (byte) 0xF1,                                   // sync word, MPEG-4, no CRC
            (byte) (1 << 6 | 3 << 2), (byte) (2 << 6 | length >> 11),   // AAC LC, 48 kHz, 2 channels, frame length...
            (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC   // ...buffer fullness 0x7FF, 1 block
        };
        for (long i = 0; i < frames; i++) {
            data.write(header);
            data.write(AAC);
        }
        return out.toByteArray();
    }

    /** The init segment of the DASH audio: one fragmented MP4 track of AAC LC, 48 kHz, stereo. */
    static byte[] mp4Init() {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] decoderConfig = descriptor(4, concat(new byte[] {0x40, 0x15, 0, 0, 0}, ints(128_000, 128_000),
                descriptor(5, new byte[] {0x11, (byte) 0x90})));
        byte[] esds = concat(ints(0), descriptor(3, concat(new byte[] {0, 1, 0}, decoderConfig,
                descriptor(6, new byte[] {2}))));
        byte[] mp4a = concat(new byte[6], shorts(1), new byte[8], shorts(2, 16, 0, 0), ints(RATE << 16),
                box("esds", esds));
        byte[] stbl = box("stbl", concat(box("stsd", concat(ints(0, 1), box("mp4a", mp4a))),
                box("stts", ints(0, 0)), box("stsc", ints(0, 0)), box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0))));
        byte[] dinf = box("dinf", box("dref", concat(ints(0, 1), box("url ", ints(1)))));
        byte[] minf = box("minf", concat(box("smhd", ints(0, 0)), dinf, stbl));
        byte[] hdlr = box("hdlr", concat(ints(0, 0), "soun".getBytes(UTF_8), ints(0, 0, 0), "audio\0".getBytes(UTF_8)));
        byte[] mdia = box("mdia", concat(box("mdhd", concat(ints(0, 0, 0, RATE, 0), shorts(0x55C4, 0))), hdlr, minf));
        byte[] tkhd = box("tkhd", concat(ints(7, 0, 0, 1, 0, 0, 0, 0), shorts(0, 0, 0x100, 0), matrix, ints(0, 0)));
        byte[] mvhd = box("mvhd", concat(ints(0, 0, 0, 1000, 0, 0x10000), shorts(0x100, 0), ints(0, 0), matrix,
                new byte[24], ints(2)));
        byte[] ftyp = box("ftyp", concat("iso6".getBytes(UTF_8), ints(0), "iso6dash".getBytes(UTF_8)));
        byte[] mvex = box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0)));
        return concat(ftyp, box("moov", concat(mvhd, box("trak", concat(tkhd, mdia)), mvex)));
    }

    /** DASH audio segment number sequence: the AAC frames from firstFrame, in one movie fragment. */
    static byte[] mp4Segment(long sequence, long firstFrame, long frames) {
        int[] entries = new int[(int) frames * 2];
        for (int i = 0; i < entries.length; i += 2) {
            entries[i] = FRAME;
            entries[i + 1] = AAC.length;
        }
        // The run's data offset counts from the start of moof to the samples after mdat's 8-byte header; moof's
        // size doesn't depend on the offset's value, so a first build gives it.
        byte[] moof = movieFragment(sequence, firstFrame, frames, entries, 0);
        moof = movieFragment(sequence, firstFrame, frames, entries, moof.length + 8);
        byte[] samples = new byte[(int) frames * AAC.length];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(AAC, 0, samples, i * AAC.length, AAC.length);
        }
        return concat(moof, box("mdat", samples));
    }

    private static byte[] movieFragment(long sequence, long firstFrame, long frames, int[] entries, int dataOffset) {
        byte[] trun = box("trun", concat(ints(0x301, (int) frames, dataOffset), ints(entries)));
        long firstSample = firstFrame * FRAME;
        byte[] tfdt = box("tfdt", ints(0x01000000, (int) (firstSample >>> 32), (int) firstSample));
        byte[] traf = box("traf", concat(box("tfhd", ints(0x20000, 1)), tfdt, trun));
        return box("moof", concat(box("mfhd", ints(0, (int) sequence)), traf));
    }

    private static byte[] box(String type, byte[] payload) {
        return concat(ints(payload.length + 8), type.getBytes(UTF_8), payload);
    }

    private static byte[] descriptor(int tag, byte[] payload) {
        return concat(new byte[] {(byte) tag, (byte) payload.length}, payload);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** A small square PNG whose colour comes from the path. */
    static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(path.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
