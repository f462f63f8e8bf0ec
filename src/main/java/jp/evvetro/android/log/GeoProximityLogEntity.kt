/*
 * Builds a geo_proximity log with a fixed servicestart_geo proximity value, plus the platform and
 * terminal values from the base class.
 */
package jp.evvetro.android.log

import android.content.Context

internal class GeoProximityLogEntity(context: Context): LogBaseEntity(context) {

    companion object {}

    override val type: String get() {
        return "geo_proximity"
    }

    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_proximity", "servicestart_geo")
        queryBuilder.appendQueryParameter("cp_os", getPlatform())
        queryBuilder.appendQueryParameter("cp_ter", getTerminal())
    }
}
