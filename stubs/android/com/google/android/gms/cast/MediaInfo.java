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
    private MediaMetadata metadata;
    private String contentUrl;
    private List<MediaTrack> mediaTracks;
    private JSONObject customData;

    private MediaInfo() {
    }

    /** 0 = buffered (on demand), 2 = live; -1 when the builder was not told. */
    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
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
    public static class Builder {
        private final MediaInfo info;

        /** The content id is not kept: the content URL names the media. */
        public Builder(String contentId) {
            info = new MediaInfo();
        }

        /** Stream type. */
        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        /** Content (MIME) type; not kept, nothing reads it. */
        public Builder setContentType(String contentType) {
            return this;
        }

        /** Metadata. */
        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        /** Content URL. */
        public Builder setContentUrl(String contentUrl) {
            info.contentUrl = contentUrl;
            return this;
        }

        /** Tracks (copied). */
        public Builder setMediaTracks(List<MediaTrack> tracks) {
            info.mediaTracks = tracks == null ? null : Collections.unmodifiableList(new ArrayList<>(tracks));
            return this;
        }

        /** Custom data. */
        public Builder setCustomData(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        /** Build. */
        public MediaInfo build() {
            return info;
        }
    }
}
