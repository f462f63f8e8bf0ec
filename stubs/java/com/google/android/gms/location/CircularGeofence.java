/*
 * Stand-in helper for Google Play services location
 * (com.google.android.gms:play-services-location), which needs the Play services app that this
 * machine lacks. Not a class of that library: the circular geofence that Geofence.Builder builds
 * and GeofencingEvent rebuilds from its Intent.
 */
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence {
    private final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    private final long expirationDuration;

    CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
            long expirationDuration) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location position) {
        float[] distance = new float[1];
        Location.distanceBetween(position.getLatitude(), position.getLongitude(), latitude, longitude, distance);
        return distance[0] <= radius;
    }

    boolean isExpired(long addedAtMillis, long nowMillis) {
        return expirationDuration >= 0 && nowMillis - addedAtMillis >= expirationDuration;
    }

    @Override
    public String toString() {
        return String.format("Geofence[CIRCLE id:%s transitions:%d %.6f, %.6f %.0fm]",
                requestId, transitionTypes, latitude, longitude, radius);
    }
}
