// Stand-in for Google Cast's media metadata (a cast device can't be had here): string values by
// key and a list of images.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    private final Map<String, String> values = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    /** The media type is not kept: nothing reads it. */
    public MediaMetadata(int mediaType) {
    }

    /** Put a string value. */
    public void putString(String key, String value) {
        values.put(key, value);
    }

    /** Add an image. */
    public void addImage(WebImage image) {
        images.add(image);
    }

    public String getString(String key) {
        return values.get(key);
    }

    public List<WebImage> getImages() {
        return Collections.unmodifiableList(images);
    }
}
