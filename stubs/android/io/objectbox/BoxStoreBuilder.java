// Stand-in for ObjectBox's store builder (its native library isn't served for Linux Arm): builds an
// in-memory BoxStore of the given name ("objectbox" when none is given).
package io.objectbox;

public class BoxStoreBuilder {
    private String name = "objectbox";

    /** The context is not needed: nothing is written to disk. */
    public BoxStoreBuilder androidContext(Object context) {
        if (context == null) throw new IllegalArgumentException("context is null");
        return this;
    }

    public BoxStoreBuilder name(String name) {
        this.name = name;
        return this;
    }

    public BoxStore build() {
        return new BoxStore(name);
    }
}
