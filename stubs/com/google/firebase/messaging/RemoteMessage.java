// Stand-in for Firebase Messaging's RemoteMessage (not served by a registry): a push's data pairs.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new LinkedHashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) data.put(key, String.valueOf(bundle.get(key)));
    }

    public Map<String, String> getData() { return data; }
}
