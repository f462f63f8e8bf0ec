/*
 * Stand-in for com.google.android.gms.location.Geofence of Google Play services location
 * (com.google.android.gms:play-services-location), which needs the Play services app that this
 * machine lacks. A circular region that GeofencingClient watches (built as a CircularGeofence).
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius = Float.NaN;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * Unlike the real builder, zero transition types and an unset expiration are accepted
         * here; an unset expiration stays NEVER_EXPIRE.
         */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (Float.isNaN(radius)) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            return new CircularGeofence(requestId, transitionTypes, latitude, longitude, radius, expirationDuration);
        }
    }
}
