// Stand-in for Google Cast's media load request data (a cast device can't be had here): what the
// app asks the device to load, where to start and whether to play at once.
package com.google.android.gms.cast;

public class d_2 {
    private MediaInfo mediaInfo;
    private boolean autoplay = true;
    private long currentTimeMs;

    private d_2() {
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
    public static class a_2 {
        private final d_2 request = new d_2();

        /** Media to load. */
        public a_2 j(MediaInfo mediaInfo) {
            request.mediaInfo = mediaInfo;
            return this;
        }

        /** Play as soon as loaded. */
        public a_2 e(boolean autoplay) {
            request.autoplay = autoplay;
            return this;
        }

        /** Start position in ms. */
        public a_2 h(long currentTimeMs) {
            request.currentTimeMs = currentTimeMs;
            return this;
        }

        /** Build. */
        public d_2 a() {
            return request;
        }
    }
}
