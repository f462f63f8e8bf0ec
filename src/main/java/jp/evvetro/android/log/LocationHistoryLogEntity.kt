/*
 * Builds a location history log from mesh and detail history strings and a time zone, with the
 * action always set to history, and logs each time one is created.
 */
package jp.evvetro.android.log

import android.content.Context
import jp.evvetro.android.util.LogUtil

internal class LocationHistoryLogEntity(context: Context,
                                        private val mMeshHistory: String,
                                        private val mDetailHistory: String,
                                        private val timeZone: String): LogBaseEntity(context) {

    companion object {}

    init {
        LogUtil.logInfo("[PPLocationHistoryLogEntity] create")
    }

    override val type: String get() {
        return "location"
    }

    /**
     * The history strings are passed to appendQueryParameter as they are; the Uri.Builder
     * percent-encodes them.
     */
    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_act", "history")
        queryBuilder.appendQueryParameter("loc", mMeshHistory)
        queryBuilder.appendQueryParameter("tz", timeZone)
        queryBuilder.appendQueryParameter("point", mDetailHistory)
    }
}
