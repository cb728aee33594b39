// Stand-in for androidx.enterprise.feedback.KeyedAppStatesReporter (not served by a registry): keeps the
// states last reported, where a device policy controller would receive them.
package androidx.enterprise.feedback;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

public class KeyedAppStatesReporter {
    private final Collection<KeyedAppState> states = new ArrayList<>();

    public static KeyedAppStatesReporter create(Context context) { return new KeyedAppStatesReporter(); }

    public void setStates(Collection<KeyedAppState> newStates) {
        synchronized (states) { states.clear(); states.addAll(newStates); }
    }

    public Collection<KeyedAppState> getStates() {
        synchronized (states) { return new ArrayList<>(states); }
    }
}
