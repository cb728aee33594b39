// Stand-in for Firebase Crashlytics (not served by a registry): keeps the custom keys the app sets, sends nothing.
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    final Map<String, String> customKeys = new ConcurrentHashMap<>();
    boolean bCollection;

    public static FirebaseCrashlytics getInstance() { return instance; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { bCollection = enabled; }

    public void setCustomKey(String key, String value) { customKeys.put(key, String.valueOf(value)); }
}
