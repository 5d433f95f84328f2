// Stand-in for Google Cast's media track (a cast device can't be had here): one audio or text
// track offered with a media, built with the nested builder.
package com.google.android.gms.cast;

public class MediaTrack {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_AUDIO = 2;

    private final long id;
    private final int type;
    private String name;
    private String language;

    private MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    /** Builder. */
    public static class a_2 {
        private final MediaTrack track;

        public a_2(long id, int type) {
            track = new MediaTrack(id, type);
        }

        /** Name. */
        public a_2 b(String name) {
            track.name = name;
            return this;
        }

        /** Language. */
        public a_2 c(String language) {
            track.language = language;
            return this;
        }

        /** Build. */
        public MediaTrack a() {
            return track;
        }
    }
}
