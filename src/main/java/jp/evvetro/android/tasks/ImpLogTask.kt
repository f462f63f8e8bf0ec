/*
 * Records an impression log for an app-data-only notice, as a Runnable that TagNotificationTask
 * posts to the notification thread.
 */
package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.util.LogUtil

/**
 * アプリデータのみの場合に行う通知インプレッログ保存Task
 */
internal class ImpLogTask(private val notice: NotificationData, private val context: Context,
    private val kind:String?, private val tagId:String?, private val id:String?) : Runnable {

    override fun run() {
        try {
            // インプレッションログ保存
            if (!notice.urgent) {
                // notice.urgent, which callNotification sets from sdkCall, chooses this plain
                // impression log or the variant with a visit log below.
                LogCreateHandler.instance.createImpressionLog(context, notice.noticeId, notice.title,
                    notice.message, "app", kind, tagId, id)
            } else {
                LogCreateHandler.instance.createImpressionWithVisitLog(context, notice.noticeId, notice.title,
                    notice.message, "app", kind, tagId, id)
            }
        } catch (e: Exception) {
            // A failure is only logged and does not reach the posting thread.
            LogUtil.logException("[PPTagNotificationTask][saveNotificationImpLog] run : " + e.message, e)
        }
    }
}
