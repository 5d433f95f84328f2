// Stand-in for Google Cast's cast API holder (a cast device can't be had here): only its nested
// cast listener is used. The stand-in's session calls onApplicationDisconnected(0) on its cast
// listeners when the session ends; the other methods are never called by the stand-in.
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    /** Cast listener. */
    public static class Listener {
        public void onActiveInputStateChanged(int status) {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationMetadataChanged(ApplicationMetadata metadata) {
        }

        public void onApplicationStatusChanged() {
        }

        public void onStandbyStateChanged(int status) {
        }

        public void onVolumeChanged() {
        }
    }
}
