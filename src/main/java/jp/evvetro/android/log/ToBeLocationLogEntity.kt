/*
 * Builds a "to_be_location" entry with cp_act "history". It always sends the mesh history as loc,
 * the detail history as point and the time zone as tz.
 */
package jp.evvetro.android.log

import android.content.Context
import jp.evvetro.android.util.LogUtil

/**
 * To-beロケーションログエンティティクラス定義
 *
 */
class ToBeLocationLogEntity(
    context: Context,
    private val mMeshHistory: String,
    private val mDetailHistory: String,
    private val timeZone: String
) : LogBaseEntity(context) {

    override val type: String
        get() = "to_be_location"

    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_act", "history")
        queryBuilder.appendQueryParameter("loc", mMeshHistory)
        queryBuilder.appendQueryParameter("tz", timeZone)
        queryBuilder.appendQueryParameter("point", mDetailHistory)
    }

    init {
        // This logs once per instance when it is constructed, not when its parameters are
        // appended.
        LogUtil.logInfo("[PPToBeLocationLogEntity] create")
    }

    companion object
}
