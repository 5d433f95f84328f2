// Stand-in for Google Cast's session manager (a cast device can't be had here): keeps the session
// listeners and the current session. Its control hooks startSession / endSession act as the
// device and the user would (tests and the app's start command use them); call them on
// the main thread, where listeners are then called.
package n3;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastState;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CastSessionManager {
    private final b_2 castContext;
    private final List<s_2<e_2>> listeners = new ArrayList<>();
    private e_2 currentSession;

    CastSessionManager(b_2 castContext) {
        this.castContext = castContext;
    }

    /** Add a session listener. */
    public void a(s_2<e_2> listener, Class<e_2> sessionClass) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /** Remove a session listener. */
    public void e(s_2<e_2> listener, Class<e_2> sessionClass) {
        listeners.remove(listener);
    }

    /**
     * Control hook: connect to a device of this name. Ends the current session first, if any;
     * then listeners hear b(session) and c(session, sessionId), and the cast state is CONNECTED.
     */
    public e_2 startSession(String deviceName) {
        endSession();
        e_2 session = new e_2(new CastDevice(deviceName), UUID.randomUUID().toString());
        for (s_2<e_2> listener : new ArrayList<>(listeners)) listener.b(session);
        session.connect();
        currentSession = session;
        for (s_2<e_2> listener : new ArrayList<>(listeners)) listener.c(session, session.getSessionId());
        castContext.setCastState(CastState.CONNECTED);
        return session;
    }

    /**
     * Control hook: end the current session (nothing happens without one). Listeners hear
     * h(session), the session disconnects, listeners hear d(session, 0), and the cast state is
     * NOT_CONNECTED.
     */
    public void endSession() {
        e_2 session = currentSession;
        if (session == null) return;
        for (s_2<e_2> listener : new ArrayList<>(listeners)) listener.h(session);
        session.disconnect();
        currentSession = null;
        for (s_2<e_2> listener : new ArrayList<>(listeners)) listener.d(session, 0);
        castContext.setCastState(CastState.NOT_CONNECTED);
    }

    /** Control hook: the connected session, or null. */
    public e_2 getCurrentSession() {
        return currentSession;
    }

    /** Used by b_2.reset(): disconnect without telling anyone. */
    void drop() {
        if (currentSession != null) currentSession.disconnect();
        currentSession = null;
        listeners.clear();
    }
}
