// Stand-in for the class ObjectBox's build tooling would generate for the app's entities (its
// native library isn't served for Linux Arm): hands out the in-memory store builder.
package com.obsatec.streaming.model;

import io.objectbox.BoxStoreBuilder;

public class MyObjectBox {
    private MyObjectBox() {
    }

    public static BoxStoreBuilder builder() {
        return new BoxStoreBuilder();
    }
}
