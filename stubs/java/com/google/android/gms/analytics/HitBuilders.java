// Stand-in for Google Analytics v4's HitBuilders (an analytics service that needs Google Play services).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Only event hits can be built here, and with fewer setters; the library also builds screen-view,
 * exception, timing and social hits.
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> values = new HashMap<>();

        public EventBuilder() {
            values.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            values.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            values.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            values.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            values.put("&ev", Long.toString(value));
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            values.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(values);
        }
    }
}
