// Stand-in for Google Cast's media info (a cast device can't be had here): the description of a
// media the app loads on the device, built with the nested builder and read back by the app
// (custom data) and by tests (the plain getters).
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

public class MediaInfo {
    private int streamType = -1; // -1: not set
    private m3.g_2 metadata;
    private String contentUrl;
    private List<MediaTrack> mediaTracks;
    private JSONObject customData;

    private MediaInfo() {
    }

    /** 0 = buffered (on demand), 2 = live; -1 when the builder was not told. */
    public int getStreamType() {
        return streamType;
    }

    public m3.g_2 getMetadata() {
        return metadata;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public List<MediaTrack> getMediaTracks() {
        return mediaTracks;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /** Builder. */
    public static class a_2 {
        private final MediaInfo info;

        /** The content id is not kept: the content URL names the media. */
        public a_2(String contentId) {
            info = new MediaInfo();
        }

        /** Stream type. */
        public a_2 g(int streamType) {
            info.streamType = streamType;
            return this;
        }

        /** Content (MIME) type; not kept, nothing reads it. */
        public a_2 b(String contentType) {
            return this;
        }

        /** Metadata. */
        public a_2 f(m3.g_2 metadata) {
            info.metadata = metadata;
            return this;
        }

        /** Content URL. */
        public a_2 c(String contentUrl) {
            info.contentUrl = contentUrl;
            return this;
        }

        /** Tracks (copied). */
        public a_2 e(List<MediaTrack> tracks) {
            info.mediaTracks = tracks == null ? null : Collections.unmodifiableList(new ArrayList<>(tracks));
            return this;
        }

        /** Custom data. */
        public a_2 d(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        /** Build. */
        public MediaInfo a() {
            return info;
        }
    }
}
