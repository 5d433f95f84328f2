// Stand-in for Google Cast's cast button factory (a cast device can't be had here): the real one
// wires a media route button to device discovery; with no discovery here there is nothing to set
// up, so the button is left as it is.
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        // Nothing to discover: the button keeps its state and visibility.
    }
}
