/*
 * Turns the key/value topic data of a remote message into a notification issued under the kind
 * "time". handleTimeRemoteMessage first checks the SDK notification-active setting. It then
 * requires all four keys through hasRequiredKeys before createNotification copies them into a
 * NotificationData and NotificationCreator issues it. Exceptions raised after the active check are
 * logged and not rethrown, so a malformed message only produces a log entry.
 */
package jp.evvetro.android.notification.task

import android.content.Context
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.notification.NotificationCreator
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.util.LogUtil

class TimeNotificationTask {

    /**
     * Only the presence of each key is checked, so a key mapped to an empty string still passes.
     */
    private fun hasRequiredKeys(topicData: Map<String, String>): Boolean {
        if (topicData.containsKey("pp2_asns_notice_id")
            && topicData.containsKey("title")
            && topicData.containsKey("message")
            && topicData.containsKey("url"))
        {
            LogUtil.logInfo("通知情報完全")
            return true
        }
        LogUtil.logInfo("通知情報不全")
        return false
    }

    private fun createNotification(topicData: Map<String, String>): NotificationData {
        val notificationData = NotificationData()

        try {
            // A missing id throws here; the catch only logs it, so the caller still gets a
            // NotificationData whose fields were never set.
            val noticeId = topicData["pp2_asns_notice_id"]
                ?: error("")//topicData内にpp2_asns_notice_idが存在しない
            notificationData.noticeId = noticeId
            notificationData.title = topicData["title"]
            notificationData.message = topicData["message"]
            notificationData.url = topicData["url"]
        } catch (e: Exception) {
            LogUtil.logException("[PPTimeNotificationTask][createNotification] : " + e.message, e)
        }

        return notificationData
    }

    fun handleTimeRemoteMessage(context: Context, topicData: Map<String, String>) {
        LogUtil.logInfo("[PPTimeNotificationTask][handleTimeRemoteMessage]")

        // PPSDK通知機能のアクティブ化チェック
        if (false == PPSettingsSharedPreferences.isActiveNotification(context)) {
            LogUtil.logInfo("[PPTimeNotificationTask][handleTimeRemoteMessage] PPSDK Notification is not active.")
            return
        }
        try {
            LogUtil.logInfo("[PPTimeNotificationTask][handleTimeRemoteMessage] topicData:" + topicData)
            // An empty map, or one lacking any of the four keys, is dropped with no notification
            // and only the log line.
            if (!topicData.isEmpty() && hasRequiredKeys(topicData)) {
                val notificationData: NotificationData = createNotification(topicData)
                NotificationCreator.issueNotification(context, notificationData, "time", null, null)
            }

        } catch (e: Exception) {
            LogUtil.logException("[PPTimeNotificationTask][handleTimeRemoteMessage] : " + e.message, e)
        }
    }
}
