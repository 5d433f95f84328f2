// Stand-in for Google Cast's cast session (a cast device can't be had here): a connection to one
// device, created by the stand-in's session manager, with its remote media client, cast listeners
// and the volume the app sets.
package n3;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.h_2;
import java.util.ArrayList;
import java.util.List;
import m3.c_2;

public class e_2 {
    private final CastDevice device;
    private final String sessionId;
    private final h_2 remoteMediaClient = new h_2();
    private final List<c_2.d_2> castListeners = new ArrayList<>();
    private double volume = 1.0;
    private boolean connected;

    e_2(CastDevice device, String sessionId) {
        this.device = device;
        this.sessionId = sessionId;
    }

    /** The remote media client while connected, else null. */
    public h_2 q() {
        return connected ? remoteMediaClient : null;
    }

    /** Add a cast listener. */
    public void o(c_2.d_2 listener) {
        if (listener != null && !castListeners.contains(listener)) castListeners.add(listener);
    }

    /** Remove a cast listener. */
    public void r(c_2.d_2 listener) {
        castListeners.remove(listener);
    }

    /** Set the device volume, 0.0 to 1.0 (clamped); ignored while not connected. */
    public void s(double volume) {
        if (!connected || Double.isNaN(volume)) return;
        this.volume = Math.max(0.0, Math.min(1.0, volume));
    }

    /** Test hook: the volume last set (1.0 at start). */
    public double getVolume() {
        return volume;
    }

    /** The device. */
    public CastDevice p() {
        return device;
    }

    /** Is it connected. */
    public boolean c() {
        return connected;
    }

    public String getSessionId() {
        return sessionId;
    }

    void connect() {
        connected = true;
    }

    /** Playback stops, progress reports end, and cast listeners hear b(0): application disconnected. */
    void disconnect() {
        if (!connected) return;
        connected = false;
        remoteMediaClient.release();
        for (c_2.d_2 listener : new ArrayList<>(castListeners)) listener.b(0);
    }
}
