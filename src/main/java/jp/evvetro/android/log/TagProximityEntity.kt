/*
 * Builds the query string for one tag proximity log: the base class adds the shared parameters and
 * cp_type at construction, and appendExtraParams, run from buildUrl, adds the tag values given to
 * the constructor.
 */
package jp.evvetro.android.log

import android.content.Context

/**
 * タグの近接情報をサーバーに送信するログクラス
 */
class TagProximityEntity(context: Context,
                         private val tagId: String,
                         private val sessionId: String,
                         private val start: String,
                         private val update: String,
                         private val dwell: String,
                         private val proximityType: String) : LogBaseEntity(context) {
    override val type: String
        get() = "ppbeacon_tag_proximity"

    /**
     * ログの符号化文字列の生成
     */
    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_proximity", proximityType)
        queryBuilder.appendQueryParameter("cp_tag_id", tagId)
        queryBuilder.appendQueryParameter("cp_sessionid", sessionId)
        queryBuilder.appendQueryParameter("cp_start", start)
        queryBuilder.appendQueryParameter("cp_update", update)
        // As in the beacon log, only the exact string "0" leaves out cp_dwell.
        if ("0" != dwell) {
            queryBuilder.appendQueryParameter("cp_dwell", dwell)
        }
    }

    companion object
}
