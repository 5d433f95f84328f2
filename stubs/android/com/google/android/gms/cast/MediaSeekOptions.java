// Stand-in for Google Cast's media seek options (a cast device can't be had here): where to seek,
// read by the stand-in's remote media client.
package com.google.android.gms.cast;

public class MediaSeekOptions {
    private long positionMs;

    private MediaSeekOptions() {
    }

    public long getPosition() {
        return positionMs;
    }

    /** Builder. */
    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        /** Position in ms. */
        public Builder setPosition(long positionMs) {
            options.positionMs = positionMs;
            return this;
        }

        /** Resume state; not kept: the app always passes 0, leave play/pause as it is. */
        public Builder setResumeState(int resumeState) {
            return this;
        }

        /** Seek to the live edge; not kept: the app always passes false, seek to the position. */
        public Builder setIsSeekToInfinite(boolean seekToInfinite) {
            return this;
        }

        /** Build. */
        public MediaSeekOptions build() {
            return options;
        }
    }
}
