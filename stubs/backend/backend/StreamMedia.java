/*
 * The stand-in's test streams (see BackendServer), computed per request: static DASH (one video, two
 * audio in fragmented MP4, two WebVTT text sets; video segment bodies are never loaded here), audio-only HLS of real ADTS
 * frames, a progressive file, and PNGs. Stream roots: "<channel key>",
 * "lookback/<channelId>/<startTime>" and "dvr/<recordingId>".
 */
package backend;

import backend.BackendServer.Program;
import backend.BackendServer.Rec;
import backend.BackendServer.Reply;
import backend.BackendServer.SeedChannel;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

final class StreamMedia {
    private static final Pattern DASH_SEGMENT = Pattern.compile("(video|audio-en|audio-es)/(init\\.mp4|seg-(\\d{1,9})\\.m4s)");
    private static final Pattern AAC_SEGMENT = Pattern.compile("audio/seg-(\\d{1,9})\\.aac");
    private static final Pattern VTT = Pattern.compile("subs/(en|es)\\.vtt");
    private static final String M3U8 = "application/vnd.apple.mpegurl";
    private static final int RATE = 48_000, FRAME = 1024;   // AAC: samples per second, samples per frame
    /** A small raw AAC block for the frames (never decoded here). */
    private static final byte[] AAC = {0x21, 0x00, 0x49, (byte) 0x90, 0x02, 0x19, 0x00, 0x23, (byte) 0x80};

    private StreamMedia() {}

    /** path: what follows "/streams/". Called with the server's lock held. */
    static Reply serve(BackendServer server, String path) throws IOException {
        // The progressive file may be any small body: 10 s of ADTS audio, which the player's extractors sniff.
        if (path.equals("files/clip.mp4")) return Reply.of("audio/aac", adts(0, frameAt(10_000)));
        String[] s = path.split("/");
        long now = server.now(), duration, segment;
        String title;
        int root;
        try {
            if (s[0].equals("lookback") && s.length > 3) {
                SeedChannel ch = server.channel(s[1]);
                Program p = ch == null ? null : server.programAt(ch, Long.parseLong(s[2]));
                if (p == null || p.start != Long.parseLong(s[2]) || !p.t.hasLookback || p.start >= now) return BackendServer.NOT_FOUND;
                duration = Math.min(p.end, now) - p.start; segment = ch.segmentSize; title = p.t.title; root = 3;
            } else if (s[0].equals("dvr") && s.length > 2) {
                Rec r = server.recById(s[1]);
                Program p = r == null ? null : r.p();
                if (p == null || p.start >= now) return BackendServer.NOT_FOUND;
                duration = Math.min(p.end, now) - p.start; segment = p.ch.segmentSize; title = p.t.title; root = 2;
            } else {
                SeedChannel ch = server.channelByKey(s[0]);
                if (ch == null || s.length < 2) return BackendServer.NOT_FOUND;
                duration = ch.durationMs; segment = ch.segmentSize; title = ch.name; root = 1;
            }
        } catch (NumberFormatException e) {
            return BackendServer.NOT_FOUND;
        }
        String rest = String.join("/", Arrays.asList(s).subList(root, s.length));
        Matcher m;
        if (rest.equals("manifest.mpd") || rest.equals("index.mpd")) return Reply.text("application/dash+xml", mpd(duration, segment));
        if (rest.equals("index.m3u8"))
            return Reply.text(M3U8, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-STREAM-INF:BANDWIDTH=" + (7 + AAC.length) * 8 * RATE / FRAME
                    + ",CODECS=\"mp4a.40.2\"\naudio.m3u8\n");
        if (rest.equals("audio.m3u8")) return Reply.text(M3U8, mediaPlaylist(duration, segment));
        if ((m = VTT.matcher(rest)).matches()) return Reply.text("text/vtt", vtt(m.group(1), title));
        if ((m = DASH_SEGMENT.matcher(rest)).matches()) {
            long n = m.group(3) == null ? 1 : Long.parseLong(m.group(3));
            if (n < 1 || (n - 1) * segment >= duration) return BackendServer.NOT_FOUND;
            if (m.group(1).equals("video")) return Reply.of("video/mp4", BackendServer.sha256(path).getBytes(UTF_8));   // never loaded here
            if (m.group(3) == null) return Reply.of("audio/mp4", mp4Init());
            long first = frameAt((n - 1) * segment);
            return Reply.of("audio/mp4", mp4Segment(n, first, frameAt(Math.min(n * segment, duration)) - first));
        }
        if ((m = AAC_SEGMENT.matcher(rest)).matches()) {
            long n = Long.parseLong(m.group(1));
            if (n * segment >= duration) return BackendServer.NOT_FOUND;
            long first = frameAt(n * segment);
            return Reply.of("audio/aac", adts(first, frameAt(Math.min((n + 1) * segment, duration)) - first));
        }
        return BackendServer.NOT_FOUND;
    }

    static String mpd(long durationMs, long segmentMs) {
        String template = "<SegmentTemplate timescale=\"1000\" duration=\"" + segmentMs + "\" startNumber=\"1\""
                + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>";
        StringBuilder sets = new StringBuilder();
        for (String lang : new String[] {"en", "es"}) sets.append("""
                <AdaptationSet contentType="audio" mimeType="audio/mp4" lang="%1$s" segmentAlignment="true">
                <AudioChannelConfiguration schemeIdUri="urn:mpeg:dash:23003:3:audio_channel_configuration:2011" value="2"/>
                %2$s
                <Representation id="audio-%1$s" codecs="mp4a.40.2" audioSamplingRate="48000" bandwidth="128000"/>
                </AdaptationSet>
                <AdaptationSet contentType="text" mimeType="text/vtt" lang="%1$s">
                <Role schemeIdUri="urn:mpeg:dash:role:2011" value="subtitle"/>
                <Representation id="text-%1$s" bandwidth="256"><BaseURL>subs/%1$s.vtt</BaseURL></Representation>
                </AdaptationSet>
                """.formatted(lang, template));
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" profiles="urn:mpeg:dash:profile:isoff-live:2011"
                     minBufferTime="PT2S" mediaPresentationDuration="PT%d.%03dS">
                <Period id="0" start="PT0S">
                <AdaptationSet contentType="video" mimeType="video/mp4" segmentAlignment="true" startWithSAP="1">
                %s
                <Representation id="video" codecs="avc1.4d401f" width="1280" height="720" frameRate="25" bandwidth="2000000"/>
                </AdaptationSet>
                %s</Period>
                </MPD>
                """.formatted(durationMs / 1000, durationMs % 1000, template, sets);
    }

    static String vtt(String lang, String title) {
        StringBuilder b = new StringBuilder("WEBVTT\n");
        for (int i = 0; i < 3; i++)
            b.append(String.format(Locale.ROOT, "%n00:00:%02d.000 --> 00:00:%02d.500%n%s %d %s %s%n", i * 4 + 1, i * 4 + 4,
                    lang.equals("es") ? "Subtítulo" : "Subtitle", i + 1, lang.equals("es") ? "de" : "of", title));
        return b.toString();
    }

    /** The AAC frame playing at ms: HLS segment n holds the frames from frameAt(n * segment) to frameAt((n + 1) * segment). */
    private static long frameAt(long ms) { return ms * RATE / 1000 / FRAME; }

    static String mediaPlaylist(long durationMs, long segmentMs) {
        StringBuilder b = new StringBuilder();
        long longest = 0;
        for (long start = 0, n = 0; start < durationMs; start += segmentMs, n++) {
            long frames = frameAt(Math.min(start + segmentMs, durationMs)) - frameAt(start);
            longest = Math.max(longest, frames);
            b.append(String.format(Locale.ROOT, "#EXTINF:%.5f,%naudio/seg-%d.aac%n", frames * (double) FRAME / RATE, n));
        }
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (longest * FRAME + RATE - 1) / RATE
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n" + b + "#EXT-X-ENDLIST\n";
    }

    /** Packed audio: an ID3 PRIV tag with the 90 kHz timestamp of the first frame, then ADTS frames. */
    static byte[] adts(long firstFrame, long frames) throws IOException {
        byte[] owner = "com.apple.streaming.transportStreamTimestamp\0".getBytes(UTF_8);
        int length = 7 + AAC.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeBytes("ID3"); d.write(new byte[] {4, 0, 0}); d.writeInt(owner.length + 18);   // v2.4; sizes below 128 are sync-safe
        d.writeBytes("PRIV"); d.writeInt(owner.length + 8); d.writeShort(0); d.write(owner);
        d.writeLong(firstFrame * FRAME * 90_000L / RATE & 0x1FFFFFFFFL);
        for (long i = 0; i < frames; i++) {
            d.write(new byte[] {(byte) 0xFF, (byte) 0xF1,     // sync word, MPEG-4, no CRC
                    (byte) (1 << 6 | 3 << 2), (byte) (2 << 6 | length >> 11),   // AAC LC, 48 kHz, 2 channels, frame length...
                    (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});   // ...buffer fullness 0x7FF, 1 block
            d.write(AAC);
        }
        return out.toByteArray();
    }

    /** The init segment of the DASH audio: one fragmented MP4 track of AAC LC, 48 kHz, stereo. */
    static byte[] mp4Init() {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] esds = cat(ints(0), descriptor(3, cat(new byte[] {0, 1, 0},
                descriptor(4, cat(new byte[] {0x40, 0x15, 0, 0, 0}, ints(128_000, 128_000), descriptor(5, new byte[] {0x11, (byte) 0x90}))),
                descriptor(6, new byte[] {2}))));
        byte[] mp4a = cat(new byte[6], shorts(1), new byte[8], shorts(2, 16, 0, 0), ints(RATE << 16), box("esds", esds));
        byte[] stbl = box("stbl", cat(box("stsd", cat(ints(0, 1), box("mp4a", mp4a))),
                box("stts", ints(0, 0)), box("stsc", ints(0, 0)), box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0))));
        byte[] minf = box("minf", cat(box("smhd", ints(0, 0)), box("dinf", box("dref", cat(ints(0, 1), box("url ", ints(1))))), stbl));
        byte[] mdia = box("mdia", cat(box("mdhd", cat(ints(0, 0, 0, RATE, 0), shorts(0x55C4, 0))),
                box("hdlr", cat(ints(0, 0), "soun".getBytes(UTF_8), ints(0, 0, 0), "audio\0".getBytes(UTF_8))), minf));
        byte[] tkhd = box("tkhd", cat(ints(7, 0, 0, 1, 0, 0, 0, 0), shorts(0, 0, 0x100, 0), matrix, ints(0, 0)));
        byte[] mvhd = box("mvhd", cat(ints(0, 0, 0, 1000, 0, 0x10000), shorts(0x100, 0), ints(0, 0), matrix, new byte[24], ints(2)));
        return cat(box("ftyp", cat("iso6".getBytes(UTF_8), ints(0), "iso6dash".getBytes(UTF_8))),
                box("moov", cat(mvhd, box("trak", cat(tkhd, mdia)), box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))))));
    }

    /** DASH audio segment n: the AAC frames from firstFrame, in one movie fragment. */
    static byte[] mp4Segment(long n, long firstFrame, long frames) {
        int[] entries = new int[(int) frames * 2];
        for (int i = 0; i < entries.length; i += 2) { entries[i] = FRAME; entries[i + 1] = AAC.length; }
        byte[] moof = null;
        for (int dataOffset = 0; moof == null || dataOffset != moof.length + 8; ) {
            if (moof != null) dataOffset = moof.length + 8;
            byte[] trun = box("trun", cat(ints(0x301, (int) frames, dataOffset), ints(entries)));
            byte[] tfdt = box("tfdt", cat(ints(0x01000000, (int) (firstFrame * FRAME >>> 32), (int) (firstFrame * FRAME))));
            moof = box("moof", cat(box("mfhd", ints(0, (int) n)), box("traf", cat(box("tfhd", ints(0x20000, 1)), tfdt, trun))));
        }
        byte[] samples = new byte[(int) frames * AAC.length];
        for (int i = 0; i < frames; i++) System.arraycopy(AAC, 0, samples, i * AAC.length, AAC.length);
        return cat(moof, box("mdat", samples));
    }

    private static byte[] box(String type, byte[] payload) { return cat(ints(payload.length + 8), type.getBytes(UTF_8), payload); }

    private static byte[] descriptor(int tag, byte[] payload) { return cat(new byte[] {(byte) tag, (byte) payload.length}, payload); }

    private static byte[] ints(int... values) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] shorts(int... values) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(values.length * 2);
        for (int v : values) b.putShort((short) v);
        return b.array();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** A small square PNG whose colour comes from the path. */
    static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
