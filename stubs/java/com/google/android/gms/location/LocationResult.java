/*
 * Stand-in for com.google.android.gms.location.LocationResult of Google Play services location
 * (com.google.android.gms:play-services-location), which needs the Play services app that this
 * machine lacks. Carries the positions of one update, to a LocationCallback or in the Intent sent
 * to a PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    /** The result sent to a PendingIntent by requestLocationUpdates, or null. */
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        // The extra here is a list of positions put by putInto, while the real class keeps a
        // parcelled LocationResult under this key, so its Intents are not read here.
        ArrayList<Location> list = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return list != null ? new LocationResult(list) : null;
    }

    static void putInto(Intent intent, Location location) {
        ArrayList<Location> list = new ArrayList<>();
        list.add(location);
        intent.putParcelableArrayListExtra(EXTRA_LOCATIONS, list);
    }

    /** The newest position, or null. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
