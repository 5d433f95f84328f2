// Stand-in for Google Cast's session manager (a cast device can't be had here): keeps the session
// listeners and the current session. Its control hooks startSession / endSession act as the
// device and the user would (tests and the app's start command use them); call them on
// the main thread, where listeners are then called.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    /** Add a session listener. */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /** Remove a session listener. */
    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.remove(listener);
    }

    /**
     * Control hook: connect to a device of this name. Ends the current session first, if any;
     * then listeners hear onSessionStarting(session) and onSessionStarted(session, sessionId), and
     * the cast state is CONNECTED.
     */
    public CastSession startSession(String deviceName) {
        endSession();
        CastSession session = new CastSession(new CastDevice(deviceName), UUID.randomUUID().toString());
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
        session.connect();
        currentSession = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarted(session, session.getSessionId());
        castContext.setCastState(CastState.CONNECTED);
        return session;
    }

    /**
     * Control hook: end the current session (nothing happens without one). Listeners hear
     * onSessionEnding(session), the session disconnects, listeners hear onSessionEnded(session, 0),
     * and the cast state is NOT_CONNECTED.
     */
    public void endSession() {
        CastSession session = currentSession;
        if (session == null) return;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnding(session);
        session.disconnect();
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
        castContext.setCastState(CastState.NOT_CONNECTED);
    }

    /** Control hook: the connected session, or null. */
    public CastSession getCurrentSession() {
        return currentSession;
    }

    /** Used by CastContext.reset(): disconnect without telling anyone. */
    void drop() {
        if (currentSession != null) currentSession.disconnect();
        currentSession = null;
        listeners.clear();
    }
}
