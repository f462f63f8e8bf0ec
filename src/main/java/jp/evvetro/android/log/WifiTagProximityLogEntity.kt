/*
 * Builds a "wifi_tag_proximity" entry keyed by tag ID, with the same fields as the iBeacon tag
 * entry under a Wi-Fi type.
 */
package jp.evvetro.android.log

import android.content.Context

class WifiTagProximityLogEntity(context: Context, private val tagId: String, private val sessionId: String, private val start: String, private val update: String, private val dwell: String, private val proximityType: String) : LogBaseEntity(context) {

    override val type: String
        get() = "wifi_tag_proximity"

    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_proximity", proximityType)
        queryBuilder.appendQueryParameter("cp_tag_id", tagId)
        queryBuilder.appendQueryParameter("cp_sessionid", sessionId)
        queryBuilder.appendQueryParameter("cp_start", start)
        queryBuilder.appendQueryParameter("cp_update", update)
        // A dwell of "0" leaves out cp_dwell, while a value such as "15" is sent as cp_dwell.
        if ("0" != dwell) {
            queryBuilder.appendQueryParameter("cp_dwell", dwell)
        }
    }

    companion object
}
