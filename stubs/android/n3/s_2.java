// Stand-in for Google Cast's session manager listener (a cast device can't be had here): the
// session lifecycle callbacks the stand-in's session manager calls. Which ones it calls:
// b = starting, c = started, h = ending, d = ended, f = resuming, g = resumed. e (suspended),
// i (start failed) and j (resume failed) are part of the listener but nothing here calls them.
package n3;

public interface s_2<T> {
    void b(T session);

    void c(T session, String sessionId);

    void d(T session, int error);

    void e(T session, int reason);

    void f(T session, String sessionId);

    void g(T session, boolean wasSuspended);

    void h(T session);

    void i(T session, int error);

    void j(T session, int error);
}
