// Stand-in for Google Cast's cast state constants (a cast device can't be had here): the values the
// stand-in's cast context reports to its cast-state listeners.
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTED = 4;

    private CastState() {
    }
}
