/*
 * Builds a geoarea log with an action type, plus the area's id, name, tag id, session id and dwell
 * value. The area details are added only when geoId is non-null. A null geoId is logged at
 * construction and produces a log that carries only cp_act.
 */
package jp.evvetro.android.log

import android.content.Context
import jp.evvetro.android.util.LogUtil

internal class GeoAreaLogEntity(context: Context,
                                private val geoId: String?,
                                private val geoName: String,
                                private val geoTagId: String,
                                private val dwell: String,
                                private val sessionId: String,
                                private val actionType: String): LogBaseEntity(context) {

    companion object {}

    /**
     * This only logs the null geoId; the object is still built and can still be sent.
     */
    init {
        if (geoId == null) {
            LogUtil.logInfo("[PPGeoAreaSightingLogEntity] geoId is null")
        }
    }

    override val type: String get() {
        return "geoarea"
    }

    /**
     * cp_act is always added, whatever geoId is.
     */
    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_act", actionType)

        // The geo fields are added all together or not at all, based only on geoId, even though
        // the other four are non-null parameters.
        if (geoId != null) {
            queryBuilder.appendQueryParameter("cp_geo_id", geoId)
            queryBuilder.appendQueryParameter("cp_geo_name", geoName)
            queryBuilder.appendQueryParameter("cp_geotag_id", geoTagId)
            queryBuilder.appendQueryParameter("cp_sessionid", sessionId)
            queryBuilder.appendQueryParameter("cp_dwell", dwell)
        }
    }

}
