/*
 * Keeps per-notice counters, last-notified dates, a daily notice count and a database error count
 * as values in the "pp_notification_data" store, and keeps a JSON history of FCM requests and
 * responses as one array string under "fcm_info_list" in "pp_fcm_info". The history methods do
 * nothing unless AppMeta.isSdkDevelop returns true. Each one reads the whole array, appends to it
 * or rebuilds it entry by entry, then writes the whole string back. The entries are built in
 * order: saveFcmRequestInfo adds an entry, saveFcmRetryRequestInfo links up to two retry ids to
 * it, saveFcmTimeout flags it after the second retry, and saveFcmResponseInfo attaches the reply.
 * Each history write is the last step of its try block, so an exception before it leaves the
 * stored list unchanged.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.text.TextUtils
import com.google.firebase.messaging.RemoteMessage
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通知(pp_notification_data)・FCM情報(pp_fcm_info)用のSharedPreferencesヘルパー。
 */
object NotificationPreferences {

    // --- 通知カウンタ ---
    fun getNoticeCount(context: Context, noticeId: String?): Int =
        noticeId?.let {
            // A null noticeId returns 0 without reading storage. The notice id itself is the key,
            // so these counters share one key space with the fixed keys used below.
            SharedPrefsAccessor.getInt(context,
                "pp_notification_data", it, 0)
        } ?: 0

    fun incrementNoticeCount(context: Context, noticeId: String) {
        // Read-then-write: a stored 2 becomes 3, and an id with no stored value falls back to 0
        // and becomes 1.
        val next = getNoticeCount(context, noticeId) + 1
        SharedPrefsAccessor.putInt(context,
            "pp_notification_data", noticeId, next)
    }

    fun resetNoticeCount(context: Context, noticeId: String?) {
        // A null id is silently ignored. Resetting writes 0 rather than removing the key, and
        // getNoticeCount returns 0 for both.
        noticeId ?: return
        SharedPrefsAccessor.putInt(context,
            "pp_notification_data", noticeId, 0)
    }

    // --- 最終通知日 ---
    fun getLastNoticedDate(context: Context): String? =
        SharedPrefsAccessor.getString(context,
            "pp_notification_data",
            "last_noticed_date")

    fun setLastNoticedDate(context: Context, date: String?) {
        // A null date leaves the stored value untouched, so this setter cannot clear the date.
        date ?: return
        SharedPrefsAccessor.putString(context,
            "pp_notification_data",
            "last_noticed_date", date)
    }

    /**
     * The key is the prefix plus the id, so the id "A1" reads "last_noticed_date_A1".
     */
    fun getLastNoticedDateOf(context: Context, noticeId: String): String? =
        SharedPrefsAccessor.getString(context,
            "pp_notification_data",
            "last_noticed_date_" + noticeId)

    fun setLastNoticedDateOf(context: Context, noticeId: String, date: String?) {
        // Unlike setLastNoticedDate there is no null check, and a null date is handed to the
        // accessor as is.
        SharedPrefsAccessor.putString(context,
            "pp_notification_data",
            "last_noticed_date_" + noticeId, date)
    }

    // --- 日次通知数 (整数) ---
    fun getNoticedCountDaily(context: Context): Int =
        SharedPrefsAccessor.getInt(context,
            "pp_notification_data",
            "noticed_count_daily", 0)

    fun setNoticedCountDaily(context: Context, count: Int) {
        // Negative counts are ignored and the stored value is kept. Zero is accepted, so 0 is how
        // the daily count gets reset.
        if (count < 0) return
        SharedPrefsAccessor.putInt(context,
            "pp_notification_data",
            "noticed_count_daily", count)
    }

    // --- データベースエラー発生回数 (整数) ---
    fun getDatabaseErrorCount(context: Context): Int =
        SharedPrefsAccessor.getInt(context,
            "pp_notification_data",
            "database_error_count", 0)

    fun setDatabaseErrorCount(context: Context, count: Int) {
        // The same guard as the daily count applies: values below 0 are dropped and 0 resets.
        if (count < 0) return
        SharedPrefsAccessor.putInt(context,
            "pp_notification_data",
            "database_error_count", count)
    }

    // --- FCM 履歴 (pp_fcm_info) ---
    fun saveFcmRequestInfo(context: Context, messageId: String,
                           requestParam: JSONObject, requestType: String, requestUrl: String) {
        // Outside the SDK development mode, no FCM history is recorded at all.
        if (!AppMeta.isSdkDevelop(context)) return
        try {
            LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMRequestInfo] messageId:" +
                    messageId + ", requestParam:" + requestParam +
                    ", requestType:" + requestType + ", requestUrl:" + requestUrl)
            val jsonStr = SharedPrefsAccessor.getString(context,
                "pp_fcm_info",
                "fcm_info_list")
            // A missing or empty stored string starts a fresh array, so the first request creates
            // the history.
            val jsonArray = if (!TextUtils.isEmpty(jsonStr)) JSONArray(jsonStr) else JSONArray()
            val info = JSONObject()
            info.put("message_id", messageId)
            info.put("request_param", requestParam)
            info.put("request_type", requestType)
            info.put("request_url", requestUrl)
            // Timestamps carry milliseconds. The same pattern is used for the retry and response
            // times below.
            info.put("request_time",
                DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS"))
            // The flag starts false, and only saveFcmTimeout sets it to true.
            info.put("request_timeout_flag", false)
            LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMRequestInfo] 保存情報Json:" + info.toString(3))
            // Each request is appended at the end, so entries stay in request order.
            jsonArray.put(info)
            SharedPrefsAccessor.putString(context,
                "pp_fcm_info",
                "fcm_info_list", jsonArray.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.logException("[PPNotificationSharedPreferences][saveFCMRequestInfo] : " + e.message, e)
        }
    }

    fun saveFcmRetryRequestInfo(context: Context, exId: String, messageId: String) {
        if (!AppMeta.isSdkDevelop(context)) return
        try {
            LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo] exId:" +
                    exId + ", messageId:" + messageId)
            val jsonStr = SharedPrefsAccessor.getString(context,
                "pp_fcm_info",
                "fcm_info_list")
            // With no history there is no entry to link the retry to, so the call returns without
            // writing.
            if (TextUtils.isEmpty(jsonStr)) {
                LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo] 保存済みのFCM情報が存在しない.")
                return
            }
            val jsonArray = JSONArray(jsonStr)
            val jsonArrayTmp = JSONArray()
            var targetData = false
            // Every entry is copied into a new array in the same order, and at most one entry is
            // modified.
            for (i in 0 until jsonArray.length()) {
                var json = jsonArray.getJSONObject(i)
                // Once an entry has matched, the later entries are copied unchanged even if they
                // would also match.
                if (!targetData) {
                    val exMsgId: String? =
                        if (json.has("message_id"))
                            json.getString("message_id") else null
                    // First retry: exId equals the original message_id. For example, request "m1"
                    // retried as "m2" stores request_retry_id_1 = "m2".
                    if (exMsgId == exId) {
                        LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo]リトライ1回目, 前のID:" +
                                exId + ", リトライID:" + messageId)
                        json.put("request_retry_id_1", messageId)
                        json.put("request_retry_time_1",
                            DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS"))
                        targetData = true
                    }
                    val retry1: String? =
                        if (json.has("request_retry_id_1"))
                            json.getString("request_retry_id_1") else null
                    // Second retry: exId equals the stored first retry id, so retrying "m2" as
                    // "m3" stores request_retry_id_2 = "m3". This runs on the same entry right
                    // after the first check. It matches that entry again only if messageId equals
                    // exId. A third retry matches neither check and changes nothing.
                    if (retry1 == exId) {
                        LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo]リトライ2回目, 前のID:" +
                                exId + ", リトライID:" + messageId)
                        json.put("request_retry_id_2", messageId)
                        json.put("request_retry_time_2",
                            DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS"))
                        targetData = true
                    }
                }
                jsonArrayTmp.put(json)
            }
            SharedPrefsAccessor.putString(context,
                "pp_fcm_info",
                "fcm_info_list", jsonArrayTmp.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.logException("[PPNotificationSharedPreferences][saveFCMRetryRequestInfo] : " + e.message, e)
        }
    }

    fun saveFcmTimeout(context: Context, exId: String) {
        if (!AppMeta.isSdkDevelop(context)) return
        try {
            LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMTimeout] exId:" + exId)
            val jsonStr = SharedPrefsAccessor.getString(context,
                "pp_fcm_info",
                "fcm_info_list")
            // As with retries, a timeout with no stored history is logged and ignored.
            if (TextUtils.isEmpty(jsonStr)) {
                LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMTimeout] 保存済みのFCM情報が存在しない.")
                return
            }
            val jsonArray = JSONArray(jsonStr)
            val jsonArrayTmp = JSONArray()
            var targetData = false
            for (i in 0 until jsonArray.length()) {
                var json = jsonArray.getJSONObject(i)
                if (!targetData) {
                    val retry2: String? =
                        if (json.has("request_retry_id_2"))
                            json.getString("request_retry_id_2") else null
                    // Only request_retry_id_2 is compared, so a timeout is recorded only for a
                    // request that has reached its second retry. Timeouts reported with the
                    // original id or the first retry id change nothing.
                    if (retry2 == exId) {
                        json.put("request_timeout_flag", true)
                        targetData = true
                    }
                }
                jsonArrayTmp.put(json)
            }
            SharedPrefsAccessor.putString(context,
                "pp_fcm_info",
                "fcm_info_list", jsonArrayTmp.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.logException("[PPNotificationSharedPreferences][saveFCMTimeout] : " + e.message, e)
        }
    }

    fun saveFcmResponseInfo(context: Context, remoteMessage: RemoteMessage) {
        if (!AppMeta.isSdkDevelop(context)) return
        try {
            LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMResponseInfo] remoteMessage:" + remoteMessage)
            val jsonStr = SharedPrefsAccessor.getString(context,
                "pp_fcm_info",
                "fcm_info_list")
            val jsonArray = if (!TextUtils.isEmpty(jsonStr)) JSONArray(jsonStr) else JSONArray()

            // Both values come from the message's data map and are null when the key is absent.
            val requestType = remoteMessage.data["request_type"]
            val messageId = remoteMessage.data["message_id"]
            // The full data map is stored as response_info, or an empty object if there is no map.
            val dataInfo = if (remoteMessage.data != null) JSONObject(remoteMessage.data) else JSONObject()

            var jsonStrB: String
            // A new entry is appended when the type is empty, when the history is empty, or when
            // the type is not "beaconAuth", "noticeList" or "userInfo". Only those three types are
            // matched against existing requests.
            if (TextUtils.isEmpty(requestType) || jsonArray.length() <= 0
                    || !(requestType == "beaconAuth"
                    || requestType == "noticeList"
                    || requestType == "userInfo")) {
                // 新規
                val info = JSONObject()
                info.put("message_id", messageId)
                info.put("request_type", requestType)
                info.put("response_info", dataInfo)
                info.put("response_sender_id", remoteMessage.from)
                info.put("response_time",
                    DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS"))
                LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMResponseInfo] 保存情報Json:" + dataInfo.toString(3))
                jsonArray.put(info)
                jsonStrB = jsonArray.toString()
            } else {
                var targetExist = false
                val arrayList = JSONArray()
                // Each entry is checked against its original id, its first retry id and its second
                // retry id. The first matching entry gets the response fields, overwriting any
                // earlier response. If no entry matches, this branch stores the response nowhere.
                for (i in 0 until jsonArray.length()) {
                    val json = jsonArray.getJSONObject(i)
                    if (!targetExist) {
                        if (json.has("message_id")
                                && json.getString("message_id") == messageId) {
                            LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMResponseInfo]初回のID:" +
                                    messageId + " のレスポンスを受信.")
                            json.put("response_info", dataInfo)
                            json.put("response_sender_id", remoteMessage.from)
                            json.put("response_time",
                                DateUtil.formatMillis(System.currentTimeMillis(),
                                    "yyyy/MM/dd HH:mm:ss.SSS"))
                            targetExist = true
                        }
                        if (json.has("request_retry_id_1")
                                && json.getString("request_retry_id_1") == messageId) {
                            LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMResponseInfo]リトライ1回目:" +
                                    messageId + " のレスポンスを受信.")
                            json.put("response_info", dataInfo)
                            json.put("response_sender_id", remoteMessage.from)
                            json.put("response_time",
                                DateUtil.formatMillis(System.currentTimeMillis(),
                                    "yyyy/MM/dd HH:mm:ss.SSS"))
                            targetExist = true
                        }
                        if (json.has("request_retry_id_2")
                                && json.getString("request_retry_id_2") == messageId) {
                            LogUtil.logInfo("[PPNotificationSharedPreferences][saveFCMResponseInfo]リトライ2回目:" +
                                    messageId + " のレスポンスを受信.")
                            json.put("response_info", dataInfo)
                            json.put("response_sender_id", remoteMessage.from)
                            json.put("response_time",
                                DateUtil.formatMillis(System.currentTimeMillis(),
                                    "yyyy/MM/dd HH:mm:ss.SSS"))
                            targetExist = true
                        }
                    }
                    arrayList.put(json)
                }
                jsonStrB = arrayList.toString()
            }
            // Both branches end with a single write of the full array string.
            SharedPrefsAccessor.putString(context,
                "pp_fcm_info",
                "fcm_info_list", jsonStrB)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.logException("[PPNotificationSharedPreferences][saveFCMResponseInfo] : " + e.message, e)
        }
    }
}
