/*
 * Delivers tag notifications for the SDK and reports failures through listener wrappers. A tag is
 * either passed in directly or looked up from stored Wi-Fi data by BSSID, then handed to
 * TagNotificationTask. Exceptions from the task become numeric failure codes for the notification
 * listener and are also written as error logs. That listener sits in a companion field, so it is
 * process-wide and replaced on each sendTagNotification call. It also receives sendNotifications
 * and the failures of the per-tag dispatches on the BSSID path.
 */
package jp.evvetro.android.control

import android.content.Context
import android.text.TextUtils
import java.util.ArrayList
import java.util.regex.Pattern
import jp.evvetro.android.PPNotificationListener
import jp.evvetro.android.PPSDKManagerListener
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.PPWifiTag
import jp.evvetro.android.sender.NotificationListenerSender
import jp.evvetro.android.sender.SdkManagerListenerSender
import jp.evvetro.android.data.entity.TagRecord
import jp.evvetro.android.data.entity.WifiDataEntity
import jp.evvetro.android.beacon.db.WifiDataRepository
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.tasks.TagNotificationTask
import jp.evvetro.android.util.LogUtil

class PPNotificationController private constructor() {

    private fun notifyErrorCode(errorCode: Int) {
        // Does nothing when no listener has been registered yet through sendTagNotification.
        notifier?.notifyFailureNotice(errorCode)
    }

    private fun sendTagsForPayloads(context: Context, payloads: List<TagRecord>) {
        val iter = payloads.iterator()
        while (iter.hasNext()) {
            val payload: TagRecord = iter.next()
            // A null tag id or name becomes an empty string. Each stored tag is sent with retry
            // set to true, while a direct sendTagNotification uses false.
            dispatchTag(context, PPWifiTag(payload.tagId ?: "", payload.tagName ?: ""), true)
        }
    }

    private fun dispatchTag(context: Context, ppTagInf: PPTagInf, retry: Boolean) {
        try {
            TagNotificationTask().noticeWithTag(context, ppTagInf, retry)
        } catch (e: UnsupportedOperationException) {
            // UnsupportedOperationException maps to 1002 and any other exception to 1004. Both are
            // logged and not rethrown, so one failing tag does not stop the loop over the rest.
            notifyErrorCode(1002)
            LogCreateHandler.createErrorLog(
                context, ExceptionConverter.fromThrowable(e)
            )
        } catch (e: Exception) {
            notifyErrorCode(1004)
            LogCreateHandler.createErrorLog(
                context, ExceptionConverter.fromThrowable(e)
            )
        }
    }

    fun sendNotifications(notificationList: List<NotificationData>) {
        // With no registered listener, the list is dropped.
        if (notifier != null) {
            notifier!!.notifyAppDataNotices(notificationList)
        }
    }

    private fun setListener(listener: PPNotificationListener) {
        notifier = NotificationListenerSender(listener)
    }

    /**
     * 不正にbssidを指定された場合をチェックします。
     * @param bssid BSSID
     * @return true（正しい）false(不正)
     */
    private fun isValidBssid(bssid: String): Boolean {
        // Accepts six pairs of hex digits joined by one character from the bracket class. For
        // example, 00:1A:2b:3C:4d:5E matches, while 001A2B3C4D5E and a five-pair value do not.
        return Pattern.compile("([0-9a-fA-F]{2}[:|\u00A5-]){5}[0-9a-fA-F]{2}").matcher(bssid).matches()
    }

    /**
     * 指定BSSIDに登録されているタグを送信する
     * @param context コンテキスト
     * @param bssid BSSID
     * @param listener 失敗通知先
     */
    fun sendTagsForBssid(context: Context, bssid: String, listener: PPSDKManagerListener) {
        // Failures on this path go to the listener passed here. Errors from each tag dispatch go
        // instead to the shared notification listener.
        val managerListenerSender = SdkManagerListenerSender(listener)

        // Empty and malformed BSSIDs both report 1005 and stop processing.
        if (TextUtils.isEmpty(bssid)) {
            // bssidが空白文字だったらエラー。
            managerListenerSender.notifyFailureServiceStart(1005)
            return
        }

        if (!isValidBssid(bssid)) {
            // 不正なbssidだった場合はエラー。
            managerListenerSender.notifyFailureServiceStart(1005)
            return
        }

        val bssidFilter = ArrayList<String>()
        bssidFilter.add(bssid)
        // The lookup takes a one-element list. The returned map's entries are re-checked against
        // the exact BSSID below.
        val signalInfos = WifiDataRepository.getWifiDataByBssidList(context, bssidFilter)

        // A null map reports 1006. An empty map, or one with no matching entry, returns without
        // any callback.
        if (signalInfos == null) {
            // 電波登録をしていない場合は処理終了。
            managerListenerSender.notifyFailureServiceStart(1006)
            return
        }

        for (entry in signalInfos.entries) {
            val wifiData: WifiDataEntity = entry.value
            // The comparison is exact and case-sensitive, so a stored value that differs only in
            // letter case or separator is skipped.
            if (wifiData.bssid != bssid) {
                continue
            }
            if (wifiData.tags == null) {
                // 電波登録をしていない場合は処理終了。
                managerListenerSender.notifyFailureServiceStart(1006)
                // A matching entry with no tags reports 1006 and ends the loop, so later entries
                // are not examined.
                break
            }
            sendTagsForPayloads(context, wifiData.tags!!)
        }
    }

    fun sendTagNotification(context: Context?, ppTagInf: PPTagInf?, notificationListener: PPNotificationListener) {
        // Used only for the log line. A null tag is logged with an empty id.
        val tagId: String = ppTagInf?.tagId ?: ""
        LogUtil.logInfo("[PPNotificationController][sendTagNotificationControl] tagId: " + tagId)

        // listenerをセットする
        setListener(notificationListener)
        // パラメータチェック
        if (context != null && ppTagInf != null) {
            dispatchTag(context, ppTagInf, false)
        } else {
            // The 1001 failure for a null context or tag reaches the listener passed in this call,
            // because setListener runs before the check.
            notifyErrorCode(1001)
        }
    }

    companion object {
        private val instance = PPNotificationController()
        /**
         * Shared by all callers, and overwritten by each sendTagNotification call.
         */
        private var notifier: NotificationListenerSender? = null

        fun getInstance(): PPNotificationController {
            return instance
        }
    }
}
