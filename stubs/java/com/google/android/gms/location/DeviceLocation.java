/*
 * Stand-in helper for Google Play services location
 * (com.google.android.gms:play-services-location), which needs the Play services app that this
 * machine lacks. Not a class of that library: it hands the fused, settings and geofencing clients
 * on to the device's android.location.LocationManager (GPS and network providers) and keeps, per
 * application, the update requests and the geofences.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DeviceLocation {
    private static final String TAG = "DeviceLocation";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /** The one for the running application (a process has one; tests make a new one each). */
    private static DeviceLocation current;

    private final Context context;
    private final LocationManager manager;
    /** Update requests by their LocationCallback or PendingIntent. */
    private final Map<Object, LocationListener> updates = new HashMap<>();
    /**
     * Geofences live only in this object and vanish with the process, unlike Play services, which
     * keeps them and still fires their PendingIntents after the app's process has ended.
     */
    private final List<Watched> geofences = new ArrayList<>();
    private LocationListener geofenceListener;

    private DeviceLocation(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static synchronized DeviceLocation of(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (current == null || current.context != application) {
            current = new DeviceLocation(application);
        }
        return current;
    }

    Context context() {
        return context;
    }

    /** As the fused client does, a call without a location permission throws. */
    void checkPermission() {
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
    }

    private boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    boolean isAnyProviderEnabled() {
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /** The newest last known position of the providers, or null. */
    Location lastLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!manager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /** Registers a listener for key, replacing an earlier one for the same key. */
    synchronized void request(Object key, LocationListener listener, long minTimeMs, Looper looper) {
        remove(key);
        updates.put(key, listener);
        listen(listener, minTimeMs, looper);
    }

    synchronized void remove(Object key) {
        LocationListener listener = updates.remove(key);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }

    /**
     * Each provider is asked on its own with no distance threshold, so a listener gets GPS and
     * network fixes one after another rather than one fused position as the real client gives.
     */
    private void listen(LocationListener listener, long minTimeMs, Looper looper) {
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, minTimeMs, 0f, listener, looper);
            }
        }
    }

    /** Sends location to a PendingIntent, the way LocationResult.extractResult reads it back. */
    void send(PendingIntent intent, Location location) {
        Intent fillIn = new Intent();
        fillIn.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
        LocationResult.putInto(fillIn, location);
        send(intent, fillIn);
    }

    void send(PendingIntent intent, Intent fillIn) {
        try {
            intent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent was cancelled", e);
        }
    }

    synchronized void addGeofences(GeofencingRequest request, PendingIntent intent) {
        long now = SystemClock.elapsedRealtime();
        for (Geofence geofence : request.getGeofences()) {
            CircularGeofence circle = (CircularGeofence) geofence;
            removeGeofences(circle.getRequestId(), null);
            geofences.add(new Watched(circle, intent, request.getInitialTrigger(), now));
        }
        if (geofenceListener == null && !geofences.isEmpty()) {
            geofenceListener = this::checkGeofences;
            listen(geofenceListener, 0L, Looper.getMainLooper());
        }
        Location last = lastLocation();
        if (last != null) {
            checkGeofences(last);
        }
    }

    /** Removes the geofences with requestId (any when null) registered with intent (any when null). */
    synchronized void removeGeofences(String requestId, PendingIntent intent) {
        Iterator<Watched> it = geofences.iterator();
        while (it.hasNext()) {
            Watched watched = it.next();
            if ((requestId == null || requestId.equals(watched.geofence.getRequestId()))
                    && (intent == null || intent.equals(watched.intent))) {
                it.remove();
            }
        }
        stopGeofenceListenerIfIdle();
    }

    private void stopGeofenceListenerIfIdle() {
        if (geofences.isEmpty() && geofenceListener != null) {
            manager.removeUpdates(geofenceListener);
            geofenceListener = null;
        }
    }

    /** Fires ENTER and EXIT transitions for position, one intent per PendingIntent and transition. */
    private synchronized void checkGeofences(Location position) {
        long now = SystemClock.elapsedRealtime();
        Map<PendingIntent, List<CircularGeofence>> entered = new LinkedHashMap<>();
        Map<PendingIntent, List<CircularGeofence>> exited = new LinkedHashMap<>();
        Iterator<Watched> it = geofences.iterator();
        while (it.hasNext()) {
            Watched watched = it.next();
            if (watched.geofence.isExpired(watched.addedAt, now)) {
                it.remove();
                continue;
            }
            boolean inside = watched.geofence.contains(position);
            int transition = 0;
            if (watched.inside == null) {
                int initial = inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT;
                if ((watched.initialTrigger & initial) != 0) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
            } else if (watched.inside != inside) {
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            watched.inside = inside;
            if (transition != 0 && (watched.geofence.transitionTypes & transition) != 0) {
                Map<PendingIntent, List<CircularGeofence>> group =
                        transition == Geofence.GEOFENCE_TRANSITION_ENTER ? entered : exited;
                List<CircularGeofence> list = group.get(watched.intent);
                if (list == null) {
                    list = new ArrayList<>();
                    group.put(watched.intent, list);
                }
                list.add(watched.geofence);
            }
        }
        stopGeofenceListenerIfIdle();
        for (Map.Entry<PendingIntent, List<CircularGeofence>> e : entered.entrySet()) {
            send(e.getKey(), GeofencingEvent.toIntent(Geofence.GEOFENCE_TRANSITION_ENTER, e.getValue(), position));
        }
        for (Map.Entry<PendingIntent, List<CircularGeofence>> e : exited.entrySet()) {
            send(e.getKey(), GeofencingEvent.toIntent(Geofence.GEOFENCE_TRANSITION_EXIT, e.getValue(), position));
        }
    }

    private static final class Watched {
        final CircularGeofence geofence;
        final PendingIntent intent;
        final int initialTrigger;
        final long addedAt;
        /** Null until the first position is known. */
        Boolean inside;

        Watched(CircularGeofence geofence, PendingIntent intent, int initialTrigger, long addedAt) {
            this.geofence = geofence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
            this.addedAt = addedAt;
        }
    }
}
