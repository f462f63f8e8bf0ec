/*
 * Builds an "ibeacon_proximity" log entry from the beacon ID, session, timing, RSSI and proximity
 * type passed to the constructor, appending them in a fixed order to the inherited queryBuilder.
 */
package jp.evvetro.android.log

import android.content.Context
import android.text.TextUtils

class IbeaconProximityLogEntity(context: Context, private val beaconId: String, private val sessionId: String, private val rssi: String, private val start: String, private val update: String,
                                private val dwell: String, private val proximityType: String
) : LogBaseEntity(
    context
) {

    override val type: String
        get() = "ibeacon_proximity"

    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_proximity", proximityType)
        queryBuilder.appendQueryParameter("cp_id", beaconId)
        queryBuilder.appendQueryParameter("cp_sessionid", sessionId)
        // An empty RSSI string leaves cp_rssi out entirely.
        if (!TextUtils.isEmpty(rssi)) {
            queryBuilder.appendQueryParameter("cp_rssi", rssi)
        }
        queryBuilder.appendQueryParameter("cp_start", start)
        queryBuilder.appendQueryParameter("cp_update", update)
        // Dwell is compared as text, so only exactly "0" is skipped, and "00" would still be sent.
        if ("0" != dwell) {
            queryBuilder.appendQueryParameter("cp_dwell", dwell)
        }
    }

    companion object
}
