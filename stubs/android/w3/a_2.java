// Stand-in for Google Cast's web image (a cast device can't be had here): an image URL in media
// metadata.
package w3;

import android.net.Uri;

public class a_2 {
    private final Uri url;

    public a_2(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
