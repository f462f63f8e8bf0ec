/*
 * Location helpers for the SDK: the distance between two points, whether location is switched on
 * and permitted, whether the location library is present, and the device's last known location.
 * startLocationService starts LocationPollingManager only when both the library and the permission
 * are present. stopLocationService needs only the library. getBestLastKnownLocation picks the
 * newest fix from all enabled providers. getLastKnownLocationForInside reuses that fix and adds a
 * freshness limit.
 */
package jp.evvetro.android.util

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import jp.evvetro.android.geoarea.LocationPollingManager

/**
 * 位置情報ユーティリティ
 */
object LocationUtil {

    /**
     * True when the point (lat2, lon2) lies within radius metres of (lat1, lon1).
     */
    fun isWithinDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double, radius: Int): Boolean {
        // distanceBetween writes the distance in metres to index 0, so a one-element array is
        // enough.
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        LogUtil.logInfo("[PPLocationUtil][isWithinDistance] distance: ${results[0]}, radius: $radius")
        // The limit is inclusive. For example, a distance of 100.0 with a radius of 100 is within,
        // and 120.5 with a radius of 100 is not.
        return results[0] <= radius
    }

    /**
     * 端末の位置情報設定がONかどうか (GPS or network provider).
     */
    fun isLocationEnabled(context: Context): Boolean {
        // If the system service is missing, location counts as off.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the platform reports the overall location switch directly.
            return locationManager.isLocationEnabled
        }
        // Before API 28, location counts as on when either the GPS provider or the network
        // provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The device's location setting as a log value: "1" on, "0" off.
     */
    fun getLocationProviderState(context: Context): String {
        return if (isLocationEnabled(context)) "1" else "0"
    }

    /**
     * True when the Play services location library is in the app.
     */
    fun isExistingLocationLib(context: Context): Boolean {
        return try {
            // Looking the class up by name lets the SDK run without the library on the classpath;
            // only ClassNotFoundException is caught.
            Class.forName("com.google.android.gms.location.LocationServices")
            true
        } catch (e: ClassNotFoundException) {
            LogUtil.logInfo("[PPLocationUtil][isExistingLocationLib] ${context.packageName}: no location library.")
            false
        }
    }

    /**
     * True when fine or coarse location is granted.
     */
    fun hasLocationPermission(context: Context): Boolean {
        // Either grant is enough, so an app that holds only coarse location still counts as
        // permitted.
        return PackageUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || PackageUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * 位置情報サービス起動: the 5-minute location polling, whose updates go to PPScheduleReceiver.
     */
    fun startLocationService(context: Context) {
        // Polling starts only when both checks pass; otherwise the call does nothing.
        if (isExistingLocationLib(context) && hasLocationPermission(context)) {
            LocationPollingManager.getInstance(context).startPolling()
        }
    }

    /**
     * 位置情報サービス停止 (the polling stops only when the SDK is stopped).
     */
    fun stopLocationService(context: Context) {
        if (isExistingLocationLib(context)) {
            // Stopping needs no permission check, only the library, because LocationPollingManager
            // must be loadable.
            LocationPollingManager.getInstance(context).stopPolling()
        }
    }

    /**
     * 位置情報の取得処理 of the 3-hour batch: polling is requested again when its last request is old.
     */
    fun restartLocation(context: Context) {
        // Uses exactly the same library and permission checks as startLocationService.
        startLocationService(context)
    }

    /**
     * The newest last-known location of the device's enabled providers, or null.
     */
    fun getBestLastKnownLocation(context: Context): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return null
        // getLastKnownLocation needs a location permission, so the loop is skipped entirely
        // without one.
        if (!hasLocationPermission(context)) return null
        var best: Location? = null
        // Only enabled providers are asked. A provider with no fix is skipped, and null comes back
        // when no provider has one.
        for (provider in locationManager.getProviders(true)) {
            val location = locationManager.getLastKnownLocation(provider) ?: continue
            // Newest by fix time wins. For example, a GPS fix with time 1000 and a network fix
            // with time 5000 gives the network fix.
            if (best == null || location.time > best.time) best = location
        }
        return best
    }

    /**
     * The last-known location when it is under a minute old (as long as an inside-push location
     * request stays valid), else null.
     */
    fun getLastKnownLocationForInside(context: Context): Location? {
        // For example, a fix taken 45 seconds ago is returned, while one taken 90 seconds ago
        // gives null.
        return getBestLastKnownLocation(context)?.takeIf { System.currentTimeMillis() - it.time < 60000L }
    }
}
