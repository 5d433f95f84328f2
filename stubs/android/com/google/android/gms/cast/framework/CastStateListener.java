// Stand-in for Google Cast's cast state listener (a cast device can't be had here): told the new
// cast state (a CastState constant) by the stand-in's cast context.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int state);
}
