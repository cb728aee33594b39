// Stand-in for androidx.enterprise.feedback.KeyedAppState (not served by a registry): one keyed state
// that the app reports to its device management.
package androidx.enterprise.feedback;

public class KeyedAppState {
    public static final int SEVERITY_INFO = 1;
    public final String key, message, data;
    public final int severity;

    KeyedAppState(String key, int severity, String message, String data) {
        this.key = key; this.severity = severity; this.message = message; this.data = data;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String key, message, data;
        private int severity = SEVERITY_INFO;

        public Builder setKey(String key) { this.key = key; return this; }
        public Builder setSeverity(int severity) { this.severity = severity; return this; }
        public Builder setMessage(String message) { this.message = message; return this; }
        public Builder setData(String data) { this.data = data; return this; }
        /**
         * This stub builds without any checks; the library's build throws IllegalStateException
         * when the key is unset or the severity is not INFO or ERROR.
         */
        public KeyedAppState build() { return new KeyedAppState(key, severity, message, data); }
    }
}
