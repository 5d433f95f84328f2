/*
 * The stand-in's test streams (see BackendServer), computed per request: static DASH (one video, two
 * audio, two WebVTT text sets; segment bodies are never decoded here), audio-only HLS of real ADTS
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
            return Reply.of("video/mp4", BackendServer.sha256(path).getBytes(UTF_8));   // never decoded here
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
