/*
 * Builds a call_notification log that records a CLICK_APP action for one content id.
 */
package jp.evvetro.android.log

import android.content.Context

internal class ClickAppLogEntity(context: Context,
                                 val contentId: String): LogBaseEntity(context) {

    companion object {}

    override val type: String get() {
        return "call_notification"
    }

    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_tccm", getCpId())
        queryBuilder.appendQueryParameter("cp_act", "CLICK_APP")
        queryBuilder.appendQueryParameter("cp_nid", contentId)
    }
}
