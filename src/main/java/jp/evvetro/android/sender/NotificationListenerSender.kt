/*
 * Delivers notice failures and app-data-only notices to an app-supplied listener. The listener
 * sits in a companion field shared by all instances. The one-argument constructor replaces it, and
 * the no-argument constructor leaves whatever was stored last. Each notify method wraps the
 * listener call in a Runnable handed to TaskExecutor; each Runnable reads the shared field when it
 * runs, checks it for null and logs any exception the listener throws.
 */
package jp.evvetro.android.sender

import jp.evvetro.android.PPNotification
import jp.evvetro.android.PPNotificationListener
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.tasks.TaskExecutor
import jp.evvetro.android.util.LogUtil

class NotificationListenerSender {
    constructor(ppNotificationListener: PPNotificationListener) {
        notificationListener = ppNotificationListener
    }
    /**
     * Building with this constructor does not clear the stored listener, so an earlier
     * registration stays in effect.
     */
    constructor()

    fun notifyFailureNotice(code: Int) {
        LogUtil.logInfo("[PPNotificationListenerSender][onFailureNoticeCallback]")
        TaskExecutor().execute(FailureNoticeRunnable(code))
    }

    fun notifyAppDataNotices(notificationList: List<NotificationData>) {
        LogUtil.logInfo("[PPNotificationListenerSender][sendAppDataNotice] notificationList: $notificationList")
        // A null listener or an empty input list ends here with nothing queued.
        if (notificationListener == null || notificationList.isEmpty()) return
        // Only entries whose display mode is APPDATA_ONLY become PPNotification objects, and if
        // none match, an empty list is still dispatched. For example, three entries of which one
        // is APPDATA_ONLY yield a one-element list.
        val extraDataNotifications = arrayListOf<PPNotification>().apply {
            notificationList
                .filter{ NotificationData.DisplayMode.APPDATA_ONLY == it.displayMode}
                .forEach {
                    val extraDataNotification = PPNotification(
                        it.noticeId, it.extraData ,
                        it.startDate, it.endDate)
                    add(extraDataNotification)
                }
        }
        TaskExecutor().execute(AppDataNoticeRunnable(extraDataNotifications))
    }

    private class FailureNoticeRunnable constructor(private val code: Int) : Runnable {

        override fun run() {
            try {
                LogUtil.logInfo("[PPNotificationListenerSender][onFailureNoticeCallback] runnable run.")
                if (notificationListener == null) {
                    LogUtil.logInfo("[PPNotificationListenerSender][onFailureNoticeCallback] null.")
                    return
                }
                // Kotlin cannot smart-cast the mutable shared field after the null check, hence
                // the assertion.
                notificationListener!!.onFailureNotice(code)
            } catch (e: Exception) {
                // メッセージ送信失敗しログに例外を出力
                LogUtil.logException("[PPNotificationListenerSender][onFailureNoticeCallback] run : " + e.message, e)
            }
        }
    }
    private class AppDataNoticeRunnable constructor(private val notifications: ArrayList<PPNotification>) : Runnable {
        override fun run() {
            try {
                LogUtil.logInfo("[PPNotificationListenerSender][sendAppDataNotice][Runnable] extraDataNotifications: $notifications")
                if (notificationListener == null) {
                    LogUtil.logInfo("[PPNotificationListenerSender][sendAppDataNotice] NotificationListener is null.")
                    return
                }
                notificationListener!!.didReceiveExtraDataNotifications(notifications)
            } catch (e: Exception) {
                // メッセージ送信失敗しログに例外を出力
                LogUtil.logException("[PPNotificationListenerSender][sendAppDataNotice] run : " + e.message, e)
            }
        }
    }

    companion object {

        private var notificationListener: PPNotificationListener? = null
    }
}
