/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of Google Analytics v4 for Android
 * (com.google.android.gms:play-services-analytics), which the registry does not serve. Builds the
 * hit parameters that Tracker.send keeps: &t (hit type), &ec, &ea, &el (event category, action,
 * label).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    public static class AppViewBuilder {

        public AppViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /**
     * Only category, action and label can be set here; the real builder also offers setValue and
     * the custom dimension and metric setters.
     */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        private EventBuilder set(String key, String value) {
            if (value == null) {
                hit.remove(key);
            } else {
                hit.put(key, value);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
