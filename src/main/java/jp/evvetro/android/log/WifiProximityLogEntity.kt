/*
 * Builds a "wifi_proximity" entry for one access point, sending BSSID, RSSI, session, timing and
 * proximity type.
 */
package jp.evvetro.android.log

import android.content.Context

class WifiProximityLogEntity(context: Context, private val bssid: String, private val rssi: String, private val sessionId: String, private val start: String, private val
update: String, private val dwell: String, private val proximityType: String) : LogBaseEntity(
    context
) {

    override val type: String
        get() = "wifi_proximity"

    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_proximity", proximityType)
        queryBuilder.appendQueryParameter("cp_bssid", bssid)
        // Unlike the iBeacon proximity entry, RSSI is always appended here, even when it is empty.
        queryBuilder.appendQueryParameter("cp_rssi", rssi)
        queryBuilder.appendQueryParameter("cp_sessionid", sessionId)
        queryBuilder.appendQueryParameter("cp_start", start)
        queryBuilder.appendQueryParameter("cp_update", update)
        // As in the other proximity entries, only a dwell of exactly "0" is dropped.
        if ("0" != dwell) {
            queryBuilder.appendQueryParameter("cp_dwell", dwell)
        }
    }
    companion object
}
