/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play services
 * location (com.google.android.gms:play-services-location), which needs the Play services app that
 * this machine lacks. Positions come from the device's LocationManager (GPS and network providers);
 * tasks are the real ones of com.google.android.gms:play-services-tasks.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final DeviceLocation device;

    FusedLocationProviderClient(DeviceLocation device) {
        this.device = device;
    }

    /** The newest position the providers know, or null. */
    public Task<android.location.Location> getLastLocation() {
        device.checkPermission();
        // The returned task is already complete, unlike the real client's, which completes later.
        return Tasks.forResult(device.lastLocation());
    }

    /** Each new position goes to callback on looper (the calling thread's, or the main one when null). */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        device.checkPermission();
        Looper target = looper != null ? looper
                : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        device.request(callback,
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))),
                request.getFastestInterval(), target);
        return Tasks.forResult(null);
    }

    /** Each new position is sent to intent, readable with LocationResult.extractResult. */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        device.checkPermission();
        device.request(intent, location -> device.send(intent, location),
                request.getFastestInterval(), Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        device.remove(callback);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        device.remove(intent);
        return Tasks.forResult(null);
    }
}
