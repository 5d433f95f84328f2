// Stand-in for Google Cast's cast device (a cast device can't be had here): a named device that
// the stand-in's session manager attaches to each session it starts.
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** The device's friendly name, e.g. "Living Room TV". */
    public String getFriendlyName() {
        return friendlyName;
    }
}
