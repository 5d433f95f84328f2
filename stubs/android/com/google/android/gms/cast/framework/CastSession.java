// Stand-in for Google Cast's cast session (a cast device can't be had here): a connection to one
// device, created by the stand-in's session manager, with its remote media client, cast listeners
// and the volume the app sets.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.util.ArrayList;
import java.util.List;

public class CastSession {
    private final CastDevice device;
    private final String sessionId;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private final List<Cast.Listener> castListeners = new ArrayList<>();
    private double volume = 1.0;
    private boolean connected;

    CastSession(CastDevice device, String sessionId) {
        this.device = device;
        this.sessionId = sessionId;
    }

    /** The remote media client while connected, else null. */
    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }

    /** Add a cast listener. */
    public void addCastListener(Cast.Listener listener) {
        if (listener != null && !castListeners.contains(listener)) castListeners.add(listener);
    }

    /** Remove a cast listener. */
    public void removeCastListener(Cast.Listener listener) {
        castListeners.remove(listener);
    }

    /** Set the device volume, 0.0 to 1.0 (clamped); ignored while not connected. */
    public void setVolume(double volume) {
        if (!connected || Double.isNaN(volume)) return;
        this.volume = Math.max(0.0, Math.min(1.0, volume));
    }

    /** Test hook: the volume last set (1.0 at start). */
    public double getVolume() {
        return volume;
    }

    /** The device. */
    public CastDevice getCastDevice() {
        return device;
    }

    /** Is it connected. */
    public boolean isConnected() {
        return connected;
    }

    public String getSessionId() {
        return sessionId;
    }

    void connect() {
        connected = true;
    }

    /** Playback stops, progress reports end, and cast listeners hear onApplicationDisconnected(0). */
    void disconnect() {
        if (!connected) return;
        connected = false;
        remoteMediaClient.release();
        for (Cast.Listener listener : new ArrayList<>(castListeners)) listener.onApplicationDisconnected(0);
    }
}
