/*
 * Projects a point a given distance and bearing away from a start location on a spherical Earth,
 * then returns it as a new Location under the caller's provider name, with coordinates rounded to
 * six decimal places by formatting and parsing them back.
 */
package jp.evvetro.android.geoarea

import android.location.Location

import java.text.NumberFormat
import java.util.Locale

import jp.evvetro.android.util.LogUtil

/**
 * 位置情報オフセット計算のカリキュレータクラス
 *
 */
internal object LocationOffsetCalculator {

    /**
     * Bearing is in degrees with 0 as north, and distance must use the radius's unit. For example,
     * bearing 0 from latitude 0 with distance 111.19 gives an offset near 0.01745 rad and a
     * latitude near 1.0°.
     */
    fun getMeasuredLocation(currentLocation: Location, bearing: Int, distance: Double, providerName: String): Location {
        /** 地球半径 */
        val EARTH_RADIUS = 6371.137
        /** オフセットの角度単位量(ラジアン) */
        val offsetAmount = distance / EARTH_RADIUS

        val lat1Degree = currentLocation.latitude
        val lat1Rad = Math.toRadians(lat1Degree)
        val lng1Degree = currentLocation.longitude
        val lng1Rad = Math.toRadians(lng1Degree)
        /** オフセット方向量(ラジアン) */
        val bearingRad = Math.toRadians(bearing.toDouble())

        // 北が0
        val lat2Rad = Math.asin(Math.sin(lat1Rad) * Math.cos(offsetAmount) + Math.cos(lat1Rad) * Math.sin(offsetAmount) * Math.cos(bearingRad))
        var lng2Rad: Double
        // At a pole the cosine is zero and the longitude delta would divide by zero, so the start
        // longitude is kept.
        if (0.0 == Math.cos(lat2Rad)) {
            lng2Rad = lng1Rad
        } else {
            val deltaLngRad = Math.asin(Math.sin(bearingRad) * Math.sin(offsetAmount) / Math.cos(lat2Rad))
            lng2Rad = (lng1Rad + deltaLngRad + Math.PI) % (2 * Math.PI) - Math.PI
        }

        val numberFormat = NumberFormat.getInstance(Locale.US)
        numberFormat.isGroupingUsed = false
        numberFormat.maximumFractionDigits = 6
        var lat2Degree = 0.0
        var lng2Degree = 0.0
        try {
            // If parsing fails, the coordinate stays at 0.0.
            lat2Degree = java.lang.Double.valueOf(numberFormat.format(Math.toDegrees(lat2Rad)))
            lng2Degree = java.lang.Double.valueOf(numberFormat.format(Math.toDegrees(lng2Rad)))
        } catch (e: NumberFormatException) {
            LogUtil.logError("PPLocationMeasurement#getMeasuredLocation can not parse double.", e)
        }

        val location = Location(providerName)
        location.longitude = lng2Degree
        location.latitude = lat2Degree
        return location
    }

}
