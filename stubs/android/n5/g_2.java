// Stand-in for the device root check of a library listed with the Firebase stand-ins (not served
// here): a plain check for a su binary in the usual places, or a build signed with test keys.
package n5;

import android.content.Context;
import android.os.Build;
import java.io.File;

public final class g_2 {
    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/su/bin/su"
    };

    private g_2() {
    }

    /** Is the device rooted. */
    public static boolean z(Context context) {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
