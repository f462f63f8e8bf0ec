/*
 * Builds the query parameters for one notification or beacon action log: action type, content id,
 * and any of title, message, push type and detection fields that are non-null. The sdkCall flag
 * chooses the log type. When sdkCall is true, the constructor also starts a fresh Uri.Builder and
 * appends the common parameters right away.
 */
package jp.evvetro.android.log

import android.content.Context
import android.net.Uri
import jp.evvetro.android.util.LogUtil

internal class ActionLogEntity(context: Context,
                               val contentId: String,
                               private val title: String?,
                               private val message: String?,
                               private val actionType: String,
                               sdkCall: Boolean,
                               private val pushType: String?,
                               private val detectKind: String?,
                               private val detectTagId: String?,
                               private val detectId: String?): LogBaseEntity(context)  {

    companion object

    /**
     * This property is declared above the init block, so its false default is assigned before init
     * runs and may overwrite it. If the declaration moved below init, this initializer would run
     * afterwards and reset the flag.
     */
    private var sdkCalled: Boolean = false

    /**
     * When sdkCall is false, none of this runs, and queryBuilder and the common parameters are
     * left as the base class sets them.
     */
    init {
        if (sdkCall) {
            sdkCalled = sdkCall
            queryBuilder = Uri.Builder()
            appendCommonParams()
        }
    }

    /**
     * Example: sdkCall true gives "call_notification", and sdkCall false gives "ibeacon_act".
     */
    override val type: String get() {
        return if(sdkCalled) "call_notification" else "ibeacon_act"
    }

    /**
     * cp_act and cp_nid are always added. Each optional field is added only when it is non-null,
     * so absent values leave no empty key.
     */
    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_tccm", getCpId())
        queryBuilder.appendQueryParameter("cp_act", actionType)
        queryBuilder.appendQueryParameter("cp_nid", contentId)

        // The null checks also let Kotlin smart-cast these private vals to String for
        // appendQueryParameter.
        if (title != null) {
            queryBuilder.appendQueryParameter("cp_title", title)
        }
        if (message != null) {
            queryBuilder.appendQueryParameter("cp_msg", message)
        }
        if (pushType != null) {
            queryBuilder.appendQueryParameter("cp_push_type", pushType)
        }

        if (detectKind != null) {
            queryBuilder.appendQueryParameter("detect_kind", detectKind)
        }
        if (detectTagId != null) {
            queryBuilder.appendQueryParameter("detect_tag_id", detectTagId)
        }
        if (detectId != null) {
            queryBuilder.appendQueryParameter("detect_id", detectId)
        }

        LogUtil.logInfo("[PPActionLogEntity][build] urlStr : ${queryBuilder.build().toString()}")
    }
}
