// Stand-in for Google Cast's cast API holder (a cast device can't be had here): only its nested
// cast listener d_2 is used. The stand-in's session calls b(0) ("application disconnected") on its
// cast listeners when the session ends; the other methods are never called by the stand-in.
package m3;

public final class c_2 {
    private c_2() {
    }

    /** Cast listener; b(statusCode) = the receiver application disconnected. */
    public static class d_2 {
        public void a(int status) {
        }

        public void b(int statusCode) {
        }

        public void c(b_2 metadata) {
        }

        public void d() {
        }

        public void e(int status) {
        }

        public void f() {
        }
    }
}
