package jp.evvetro.android.util

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build

/**
 * 位置情報ユーティリティ
 */
object LocationUtil {

    /**
     * True when the point (lat2, lon2) lies within radius metres of (lat1, lon1).
     */
    fun isWithinDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double, radius: Int): Boolean {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        LogUtil.logInfo("[PPLocationUtil][isWithinDistance] distance: ${results[0]}, radius: $radius")
        return results[0] <= radius
    }

    /**
     * 端末の位置情報設定がONかどうか (GPS or network provider).
     */
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The device's location setting as a log value: "1" on, "0" off.
     */
    fun getLocationProviderState(context: Context): String {
        return if (isLocationEnabled(context)) "1" else "0"
    }
}
