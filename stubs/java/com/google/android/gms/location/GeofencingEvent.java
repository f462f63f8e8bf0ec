/*
 * Stand-in for com.google.android.gms.location.GeofencingEvent of Google Play services location
 * (com.google.android.gms:play-services-location), which needs the Play services app that this
 * machine lacks. Read back from the Intent that GeofencingClient sends to a geofence's
 * PendingIntent: the transition, the geofences it concerns and the position that caused it.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION";
    private static final String EXTRA_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    private static final String EXTRA_TYPES = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION_TYPES";
    private static final String EXTRA_LATITUDES = "com.google.android.gms.location.EXTRA_GEOFENCE_LATITUDES";
    private static final String EXTRA_LONGITUDES = "com.google.android.gms.location.EXTRA_GEOFENCE_LONGITUDES";
    private static final String EXTRA_RADII = "com.google.android.gms.location.EXTRA_GEOFENCE_RADII";
    private static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int geofenceTransition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null for a null intent; an intent that GeofencingClient did not send gives transition -1 and no geofences. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        List<Geofence> geofences = null;
        if (ids != null) {
            int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
            double[] latitudes = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
            double[] longitudes = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
            float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
            geofences = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                geofences.add(new CircularGeofence(ids[i], types[i], latitudes[i], longitudes[i], radii[i],
                        Geofence.NEVER_EXPIRE));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences,
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    static Intent toIntent(int transition, List<CircularGeofence> geofences, Location position) {
        int n = geofences.size();
        String[] ids = new String[n];
        int[] types = new int[n];
        double[] latitudes = new double[n];
        double[] longitudes = new double[n];
        float[] radii = new float[n];
        for (int i = 0; i < n; i++) {
            CircularGeofence g = geofences.get(i);
            ids[i] = g.getRequestId();
            types[i] = g.transitionTypes;
            latitudes[i] = g.latitude;
            longitudes[i] = g.longitude;
            radii[i] = g.radius;
        }
        return new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putExtra(EXTRA_IDS, ids)
                .putExtra(EXTRA_TYPES, types)
                .putExtra(EXTRA_LATITUDES, latitudes)
                .putExtra(EXTRA_LONGITUDES, longitudes)
                .putExtra(EXTRA_RADII, radii)
                .putExtra(EXTRA_LOCATION, position);
    }

    /** The events GeofencingClient sends carry no error. */
    public boolean hasError() {
        return false;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
