// Stand-in for Firebase Crashlytics (the Firebase service can't be had here): one instance per
// process that reports nothing; it keeps the custom keys and the user id in memory.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new HashMap<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** Test hook: a custom key's value, or null. */
    public synchronized String getCustomKey(String key) {
        return customKeys.get(key);
    }

    /** Test hook: the user id last set. */
    public synchronized String getUserId() {
        return userId;
    }
}
