/*
 * Stand-in for com.google.android.gms.location.GeofencingClient of Google Play services location
 * (com.google.android.gms:play-services-location), which needs the Play services app that this
 * machine lacks. Geofences are kept per application and checked against each position of the
 * device's LocationManager; ENTER and EXIT transitions are sent to their PendingIntent as a
 * GeofencingEvent (DWELL is not watched).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Objects;

public class GeofencingClient {
    private final DeviceLocation device;

    GeofencingClient(DeviceLocation device) {
        this.device = device;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        Objects.requireNonNull(intent, "PendingIntent can not be null.");
        device.checkPermission();
        device.addGeofences(request, intent);
        // The task always succeeds, even when no provider is enabled, whereas the real client then
        // fails it with a geofence-not-available status.
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        for (String requestId : requestIds) {
            device.removeGeofences(requestId, null);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        device.removeGeofences(null, Objects.requireNonNull(intent, "PendingIntent can not be null."));
        return Tasks.forResult(null);
    }
}
