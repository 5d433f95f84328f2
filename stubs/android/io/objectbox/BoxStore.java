// Stand-in for ObjectBox's BoxStore (its native library isn't served for Linux Arm): a named store
// in memory. Stores are kept per name for the process, so building the same name again gives the
// same data; deleteAllFiles(dir) drops them all, as deleting the store files would.
package io.objectbox;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BoxStore {
    /** Per store name: the boxes by entity class. */
    private static final Map<String, Map<Class<?>, Box<?>>> STORES = new HashMap<>();

    private final Map<Class<?>, Box<?>> boxes;
    private volatile boolean closed;

    BoxStore(String name) {
        synchronized (STORES) {
            boxes = STORES.computeIfAbsent(name, n -> new HashMap<>());
        }
    }

    /**
     * Deletes the stored data: every in-memory store, whatever the folder (all of them live in
     * memory). Stores already open keep what they hold; the next build starts empty.
     */
    public static boolean deleteAllFiles(File directory) {
        synchronized (STORES) {
            STORES.clear();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        if (closed) throw new IllegalStateException("store is closed");
        synchronized (boxes) {
            return (Box<T>) boxes.computeIfAbsent(entityClass, c -> new Box<>(entityClass));
        }
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
