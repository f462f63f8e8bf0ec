/*
 * Builds the query string for one beacon proximity log: the base class adds the shared parameters
 * at construction, and appendExtraParams, run from buildUrl, adds the beacon values given to the
 * constructor.
 */
package jp.evvetro.android.log

import android.content.Context

/**
 * ビーコンの近接情報をサーバーに送信するログクラス
 */
class BeaconProximityEntity(context: Context,
                            private val beaconId: String,
                            private val sessionId: String,
                            private val rssi: String,
                            private val start: String,
                            private val update: String,
                            private val dwell: String,
                            private val proximityType: String,
                            private val battery: String) : LogBaseEntity(context) {

    /**
     * The base constructor reads this for cp_type before this class's own fields are set, so it
     * has to stay a constant getter.
     */
    override val type: String
        get() = "ppbeacon_proximity"

    /**
     * ログの符号化文字列の生成
     */
    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_proximity", proximityType)
        queryBuilder.appendQueryParameter("cp_id", beaconId)
        queryBuilder.appendQueryParameter("cp_sessionid", sessionId)
        queryBuilder.appendQueryParameter("cp_rssi", rssi)
        queryBuilder.appendQueryParameter("cp_start", start)
        queryBuilder.appendQueryParameter("cp_update", update)
        // Only the exact string "0" drops cp_dwell; "00" or an empty string is still sent.
        if ("0" != dwell) {
            queryBuilder.appendQueryParameter("cp_dwell", dwell)
        }
        queryBuilder.appendQueryParameter("cp_batterylevel", battery)
    }

    companion object
}
