// Stand-in for Google Cast's media seek options (a cast device can't be had here): where to seek,
// read by the stand-in's remote media client.
package m3;

public class h_2 {
    private long positionMs;

    private h_2() {
    }

    public long getPosition() {
        return positionMs;
    }

    /** Builder. */
    public static class a_2 {
        private final h_2 options = new h_2();

        /** Position in ms. */
        public a_2 d(long positionMs) {
            options.positionMs = positionMs;
            return this;
        }

        /** Resume state; not kept: the app always passes 0, leave play/pause as it is. */
        public a_2 e(int resumeState) {
            return this;
        }

        /** Seek to the live edge; not kept: the app always passes false, seek to the position. */
        public a_2 c(boolean seekToInfinite) {
            return this;
        }

        /** Build. */
        public h_2 a() {
            return options;
        }
    }
}
