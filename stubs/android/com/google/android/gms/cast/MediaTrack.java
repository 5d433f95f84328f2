// Stand-in for Google Cast's media track (a cast device can't be had here): one audio or text
// track offered with a media, built with the nested builder.
package com.google.android.gms.cast;

public class MediaTrack {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_AUDIO = 2;

    private final int type;
    private String language;

    private MediaTrack(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getLanguage() {
        return language;
    }

    /** Builder. */
    public static class Builder {
        private final MediaTrack track;

        /** The id is not kept: nothing reads it. */
        public Builder(long id, int type) {
            track = new MediaTrack(type);
        }

        /** Name; not kept, nothing reads it. */
        public Builder setName(String name) {
            return this;
        }

        /** Language. */
        public Builder setLanguage(String language) {
            track.language = language;
            return this;
        }

        /** Build. */
        public MediaTrack build() {
            return track;
        }
    }
}
