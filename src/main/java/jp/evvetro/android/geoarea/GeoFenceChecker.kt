/*
 * Decides whether a location lies inside an area given as an ordered list of latitude/longitude
 * vertices by counting a winding number. isInsidePolygon delegates to countWindingNumber, which
 * walks consecutive vertex pairs and asks crossProduct which side of each edge the point lies on;
 * any non-zero count means inside.
 */
package jp.evvetro.android.geoarea

import android.location.Location
import jp.evvetro.android.data.entity.GeoAreaDataEntity

object GeoFenceChecker {
    /**
     * Location location が geoAreaPolygonのエリア内に存在するかチェックする
     */
    fun isInsidePolygon(galdEntityList: List<GeoAreaDataEntity>, location: Location): Boolean {
        val cnt = countWindingNumber(galdEntityList, location)
        return 0 != cnt
    }

    /**
     * countWindingNumber の結果が非0の場合、エリア内に存在すると判断する。
     */
    private fun countWindingNumber(list: List<GeoAreaDataEntity>, location: Location): Int {
        val listSize = list.size
        var result = 0
        // Each vertex is paired only with the next one, and no edge joins the last vertex back to
        // the first, so a closed area needs its first vertex repeated at the end. A list of 0 or 1
        // vertices gives an empty range and a count of 0, which means outside.
        for (i in 0..listSize - 2) {
            val geoAreaDataEntity = list[i]
            val geoAreaDataEntityNext = list[i + 1]

            // An edge counts only if its longitude span contains the point's longitude. It is +1
            // when longitude rises along the edge and the cross product is positive, and -1 when
            // longitude falls and the cross product is negative.
            if (geoAreaDataEntity.longitude <= location.longitude) {
                if (geoAreaDataEntityNext.longitude > location.longitude && crossProduct(geoAreaDataEntity, geoAreaDataEntityNext, location) > 0) {
                    result++
                }
            } else {
                if (geoAreaDataEntityNext.longitude <= location.longitude && crossProduct(geoAreaDataEntity, geoAreaDataEntityNext, location) < 0) {
                    result--
                }
            }
        }
        return result
    }

    /**
     * 外積を求める
     */
    private fun crossProduct(gald1: GeoAreaDataEntity, gald2: GeoAreaDataEntity, location: Location): Double {
        // The sign shows which side of the line from gald1 to gald2 the location falls on, with
        // longitude and latitude as the two axes; 0 means the point is on that line.
        return (gald2.latitude - gald1.latitude) * (location.longitude - gald1.longitude) -
                (location.latitude - gald1.latitude) * (gald2.longitude - gald1.longitude)
    }
}
