// Stand-in for Google Cast's cast state listener (a cast device can't be had here): told the new
// cast state (a CastState constant) by the stand-in's cast context.
package n3;

public interface f_2 {
    void a(int state);
}
