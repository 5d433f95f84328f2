// Stand-in for Google Cast's cast context (a cast device can't be had here): one per process,
// holding the cast-state listeners, the current cast state (NO_DEVICES_AVAILABLE until a session
// starts) and the session manager. reset() is a test hook that drops it between tests.
package com.google.android.gms.cast.framework;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> stateListeners = new ArrayList<>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext() {
    }

    /** The process's cast context. */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext();
        return instance;
    }

    /** Test hook: forget the process's cast context (its session is dropped without callbacks). */
    public static synchronized void reset() {
        if (instance != null) instance.sessionManager.drop();
        instance = null;
    }

    /** Add a cast-state listener (it hears changes from now on). */
    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) stateListeners.add(listener);
    }

    /** Remove a cast-state listener. */
    public void removeCastStateListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    /** The session manager. */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    void setCastState(int state) {
        if (state == castState) return;
        castState = state;
        for (CastStateListener listener : new ArrayList<>(stateListeners)) listener.onCastStateChanged(state);
    }
}
