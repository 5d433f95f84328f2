// Stand-in for Google Cast's media seek options (a cast device can't be had here): where to seek
// and what to do after, read by the stand-in's remote media client.
package m3;

public class h_2 {
    private long positionMs;
    private int resumeState; // 0 unchanged, 1 play, 2 pause
    private boolean seekToInfinite;

    private h_2() {
    }

    public long getPosition() {
        return positionMs;
    }

    public int getResumeState() {
        return resumeState;
    }

    public boolean isSeekToInfinite() {
        return seekToInfinite;
    }

    /** Builder. */
    public static class a_2 {
        private final h_2 options = new h_2();

        /** Position in ms. */
        public a_2 d(long positionMs) {
            options.positionMs = positionMs;
            return this;
        }

        /** Resume state: 0 unchanged, 1 play, 2 pause. */
        public a_2 e(int resumeState) {
            options.resumeState = resumeState;
            return this;
        }

        /** Seek to the live edge instead of the position. */
        public a_2 c(boolean seekToInfinite) {
            options.seekToInfinite = seekToInfinite;
            return this;
        }

        /** Build. */
        public h_2 a() {
            return options;
        }
    }
}
