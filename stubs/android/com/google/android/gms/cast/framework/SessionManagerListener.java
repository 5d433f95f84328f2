// Stand-in for Google Cast's session manager listener (a cast device can't be had here): the
// session lifecycle callbacks. The stand-in's session manager calls onSessionStarting,
// onSessionStarted, onSessionEnding and onSessionEnded; nothing here calls the others.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionEnded(T session, int error);

    void onSessionSuspended(T session, int reason);

    void onSessionResuming(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionEnding(T session);

    void onSessionStartFailed(T session, int error);

    void onSessionResumeFailed(T session, int error);
}
