// Stand-in for Google Cast's media metadata (a cast device can't be had here): string values by
// key and a list of images.
package m3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class g_2 {
    private final Map<String, String> values = new HashMap<>();
    private final List<w3.a_2> images = new ArrayList<>();

    /** The media type is not kept: nothing reads it. */
    public g_2(int mediaType) {
    }

    /** Put a string value. */
    public void Q(String key, String value) {
        values.put(key, value);
    }

    /** Add an image. */
    public void u(w3.a_2 image) {
        images.add(image);
    }

    public String getString(String key) {
        return values.get(key);
    }

    public List<w3.a_2> getImages() {
        return Collections.unmodifiableList(images);
    }
}
