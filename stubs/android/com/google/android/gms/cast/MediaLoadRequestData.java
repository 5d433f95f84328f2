// Stand-in for Google Cast's media load request data (a cast device can't be had here): what the
// app asks the device to load, where to start and whether to play at once.
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private boolean autoplay = true;
    private long currentTimeMs;

    private MediaLoadRequestData() {
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** True unless the builder was told otherwise. */
    public boolean getAutoplay() {
        return autoplay;
    }

    /** Start position in ms (0 unless set). */
    public long getCurrentTime() {
        return currentTimeMs;
    }

    /** Builder. */
    public static class Builder {
        private final MediaLoadRequestData request = new MediaLoadRequestData();

        /** Media to load. */
        public Builder setMediaInfo(MediaInfo mediaInfo) {
            request.mediaInfo = mediaInfo;
            return this;
        }

        /** Play as soon as loaded. */
        public Builder setAutoplay(boolean autoplay) {
            request.autoplay = autoplay;
            return this;
        }

        /** Start position in ms. */
        public Builder setCurrentTime(long currentTimeMs) {
            request.currentTimeMs = currentTimeMs;
            return this;
        }

        /** Build. */
        public MediaLoadRequestData build() {
            return request;
        }
    }
}
