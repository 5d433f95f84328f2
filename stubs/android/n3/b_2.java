// Stand-in for Google Cast's cast context (a cast device can't be had here): one per process,
// holding the cast-state listeners, the current cast state (NO_DEVICES_AVAILABLE until a session
// starts) and the session manager. reset() is a test hook that drops it between tests.
package n3;

import android.content.Context;
import com.google.android.gms.cast.framework.CastState;
import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static b_2 instance;

    private final CastSessionManager sessionManager = new CastSessionManager(this);
    private final List<f_2> stateListeners = new ArrayList<>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private b_2() {
    }

    /** The process's cast context. */
    public static synchronized b_2 f(Context context) {
        if (instance == null) instance = new b_2();
        return instance;
    }

    /** Test hook: forget the process's cast context (its session is dropped without callbacks). */
    public static synchronized void reset() {
        if (instance != null) instance.sessionManager.drop();
        instance = null;
    }

    /** Add a cast-state listener (it hears changes from now on). */
    public void a(f_2 listener) {
        if (listener != null && !stateListeners.contains(listener)) stateListeners.add(listener);
    }

    /** Remove a cast-state listener. */
    public void g(f_2 listener) {
        stateListeners.remove(listener);
    }

    /** The session manager. */
    public CastSessionManager d() {
        return sessionManager;
    }

    void setCastState(int state) {
        if (state == castState) return;
        castState = state;
        for (f_2 listener : new ArrayList<>(stateListeners)) listener.a(state);
    }
}
