/*
 * Runs the periodic log-send job and sends stored logs to the server. When the SDK is neither
 * remotely stopped nor stopped, getMaxCount records the batch time, builds a location history log
 * and asks SendNetworkManager to send. sendLogs either sends every stored log and then the error
 * logs, or sends one type or one record. Each branch goes through sendLogBatch, and only a
 * successful send stamps a last-send time in LogsSharedPreferences. isExcludeErrorLog reads the
 * "ppm2_error" time back to limit how often error logs are sent.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.data.entity.SendLogData
import jp.evvetro.android.beacon.db.ErrorLogDataBaseOperator
import jp.evvetro.android.beacon.db.SendLogOperator
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.log.LogSender
import jp.evvetro.android.log.SendNetworkManager
import jp.evvetro.android.log.SendResult
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import org.json.JSONArray
import java.io.Serializable
import java.util.ArrayList
import java.util.Date

class SendLogsTask : AppConfigTask(), Serializable {

    /**
     * Keys that all get the current time as their last-send time after a successful send of all
     * stored logs.
     */
    private val EVENT_TYPES = arrayOf(
        "visit", "arrive", "depart", "servicestart", "CLICK", "IMP",
        "at", "left", "location", "to_be_location", "visit_wifi", "arrive_wifi", "depart_wifi",
        "servicestart_wifi", "servicestart_geo",
        "visit_ibeacon_proximity", "arrive_ibeacon_proximity", "depart_ibeacon_proximity",
        "visit_ppbeacon_proximity", "arrive_ppbeacon_proximity", "depart_ppbeacon_proximity",
        "visit_ibeacon_tag_proximity", "arrive_ibeacon_tag_proximity", "depart_ibeacon_tag_proximity",
        "visit_ppbeacon_tag_proximity", "arrive_ppbeacon_tag_proximity", "depart_ppbeacon_tag_proximity"
    )

    override fun getKey(): String = "prepare.send.feedback.task"

    /**
     * Default of 60000 ms; the interval actually used comes from getResetIntervalMillis.
     */
    override fun getDefaultValue(): Long = 60000L

    override fun getResetIntervalMillis(context: Context): Long {
        return AppConfigPreferences.getSendLogInterval(context)
    }

    /**
     * Returns 1 when the job ran and 2 when it was skipped because of a remote stop or a stopped
     * SDK. A failed send does not change the 1.
     */
    override fun getMaxCount(context: Context): Int {
        LogUtil.logDebug("[PPSendLogsTask] doJob start")

        /**
         * リモート全停止 or SDK停止の場合は処理を行わない
         */
        if (!PermissionPreferences.isRemoteStopPpsdk(context) &&
            PermissionPreferences.isServiceStarted(context)
        ) {

            BatchPrefs.updateBatchDate(
                context,
                "batch.feedback",
                Date().time
            )
            // 位置ログ生成
            LogUtil.logDebug("[PPSendLogsTask] 位置情報ログ作成 start.")
            // The creation time is stored before the log is built, so it is recorded even if
            // building the log fails.
            LogsSharedPreferences.setLocationLogCreated(context, DateUtil.toMillis(Date()))

            LogCreateHandler.createToBeLocationHistoryLog(context)

            // 定期送信
            try {
                // Only the exact string "REQUEST_OK" cancels the pending adjust-send jobs. Any
                // other result, or an exception, leaves those jobs scheduled.
                if ("REQUEST_OK" == SendNetworkManager.getOrCreate(context)
                        .sendLogs(null)
                ) {
                    // 送信成功時はキャンセルする
                    PPScheduleManager.getInstance(context).cancelAllSendAdjustLogJob()
                }
            } catch (throwable: Exception) {
                // The exception is logged and not rethrown, so the job still counts as run.
                LogUtil.logError("[PPSendLogsTask] Error!", throwable)
            }

            LogUtil.logDebug("[PPSendLogsTask] doJob end")
            return 1
        } else {
            LogUtil.logInfo("[PPSendLogsTask] リモート全停止 or SDK停止のため処理しない.")
            return 2
        }
    }

    /**
     * ログ送信
     *
     * @param context
     * @param type              nullの場合はバッチ送信
     * @param id                0以上の場合はuploadIdentify個別指定の送信、負数の場合は種別単位の送信
     * @param sightingType  時刻の種別(送信後のlastUpdateのキーに使用)
     */
    fun sendLogs(context: Context, type: String?, id: Long, sightingType: String? = null): Boolean {
        // Stays true when there is nothing to send, so an empty store counts as success.
        var result = true
        if (type == null) {
            LogUtil.logInfo("[PPSendLogsTask] ログ送信：バッチ")
            val sendData = SendLogOperator.getAllSendLogData(context)
            // A null or empty result skips the main send, but the code still goes on to the
            // error-log section.
            if (sendData != null && !sendData.isEmpty()) {
                // 送信処理（登録貯めたイベント一括の送信）
                if (sendLogBatch(context, sendData, null)) {
                    LogUtil.logInfo("[PPSendLogsTask] ログ送信成功:All")
                    for (type_ in EVENT_TYPES) {
                        LogsSharedPreferences.setLogTypeTime(
                            context,
                            type_,
                            DateUtil.toMillis(Date())
                        )
                    }
                } else {
                    LogUtil.logInfo("[PPSendLogsTask] ログ送信失敗:All")
                    // Returns at once, so error logs are not sent in a run where the main batch
                    // failed.
                    return false
                }
            } else {
                LogUtil.logInfo("[PPSendLogsTask] 送信情報がないので送信処理しない")
                if (AppMeta.isDebugSendLogHistory(context)) {
                    LogsSharedPreferences.setSendLogSizeHistory(
                        context, 0, 0, null,
                        false, false, false
                    )
                }
            }
            // errorログ送信
            if (isExcludeErrorLog(context)) {
                return true
            }

            // Error logs go under the type "ppm2_error". The same key stores their last-send time,
            // which isExcludeErrorLog reads.
            val errorLogList: List<SendLogData?>? =
                ErrorLogDataBaseOperator.getAllSendErrorLogDataList(context)
            if (errorLogList != null && !errorLogList.isEmpty()) {
                // 送信処理
                if (sendLogBatch(
                        context,
                        errorLogList,
                        "ppm2_error"
                    )
                ) {
                    LogUtil.logInfo("[PPSendLogsTask] エラーログ送信成功")
                    LogsSharedPreferences.setLogTypeTime(
                        context,
                        "ppm2_error",
                        DateUtil.toMillis(Date())
                    )
                } else {
                    LogUtil.logInfo("[PPSendLogsTask] エラーログ送信失敗")
                    // Only marks the failure; the method still returns normally with false.
                    result = false
                }
            } else {
                LogUtil.logInfo("[PPSendLogsTask] エラーログがないので送信処理しない")
                if (AppMeta.isDebugSendLogHistory(context)) {
                    LogsSharedPreferences.setSendLogSizeHistory(
                        context, 0, 0, "ppm2_error",
                        false, false, false
                    )
                }
            }
        } else {
            LogUtil.logInfo("[PPSendLogsTask] ログ送信：即時_$type, ID:$id, sightingType:$sightingType")
            var sendData: List<SendLogData?>? = null
            // An id of 0 or more selects one record. If that record is missing, the empty list
            // leads to the "not in DB" branch and the result stays true.
            if (0 <= id) {
                // uploadIdentify個別指定の送信
                val data = SendLogOperator.getSendLogDataById(context, id)
                sendData = if (data != null) listOf(data) else ArrayList()
            } else {
                // 種別単位の送信
                sendData = SendLogOperator.getSendLogDataList(context, type)
            }
            if (sendData != null && 0 < sendData.size) {
                if (sendLogBatch(context, sendData, type)) {
                    // sightingTypeがあればprefKeyに付加する
                    var prefKey = type
                    // The sighting type is appended to the key. For example, type "visit" with
                    // sightingType "wifi" stores the time under "visit_wifi"; with no sightingType
                    // it is stored under "visit".
                    if(!TextUtils.isEmpty(sightingType)) {
                        prefKey += "_$sightingType"
                    }
                    LogUtil.logInfo("[PPSendLogsTask] ログ送信成功:$type, prefKey:$prefKey")
                    // type is non-null in this branch, so prefKey is too and the assertion holds.
                    LogsSharedPreferences.setLogTypeTime(context, prefKey!!, DateUtil.toMillis(Date()))
                } else {
                    LogUtil.logInfo("[PPSendLogsTask] ログ送信失敗:" + type + ", sightingType:" + sightingType)
                    result = false
                }
            } else {
                LogUtil.logInfo("[PPSendLogsTask]ログ送信：即時_" + type + " がDBにないので送信処理をしない.")
                if (AppMeta.isDebugSendLogHistory(context)) {
                    LogsSharedPreferences.setSendLogSizeHistory(
                        context, 0, 0, type,
                        false, false, false
                    )
                }
            }
        }
        return result
    }

    /**
     * まとめて指定したログ種別のログを送信
     *
     * @param context
     * @param sendList
     * @param type
     * @return 送信に成功した場合はtrue
     */
    private fun sendLogBatch(context: Context, sendList: List<SendLogData?>?, type: String?): Boolean {
        // Any exception from sending is recorded as an error log and not rethrown. The response
        // then stays null and the method returns false.
        var response: SendResult? = null
        try {
            // A null list is sent as empty, and null entries are dropped first.
            response = LogSender.sendLogList(context, sendList.orEmpty().filterNotNull(), type)
        } catch (throwable: Exception) {
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(throwable)
            )
        }
        if (response == null) {
            return false
        }

        // 送信したログ結果をチェック
        // resultStrが"false"なら送信失敗とみなす
        var result = true
        // Only a resultStr of "false", in any case, counts as failure. Any other value, including
        // null, counts as success even if failureList is not empty.
        if ("false".equals(response.resultStr, ignoreCase = true)) {
            LogUtil.logInfo("[PPSendLogsTask] 送信失敗ログ数 : " + response.failureList.size)
            result = false
        }
        // 送信成功リストをログ出力
        LogUtil.logInfo("[PPSendLogsTask] deleteList : " + JSONArray(response.successList))
        return result
    }

    /**
     * エラーログ除外判定
     * @param context
     * @return true:エラーログ除外 false:エラーログ送信
     */
    private fun isExcludeErrorLog(context: Context): Boolean {
        var result = false
        /**
         * ※発火する時間のインターバルより多少小さくする
         */
        val errorSendInterval = PPSettingsSharedPreferences.getErrorSendInterval(context).toLong()
        val lastErrorSendTime = LogsSharedPreferences.getLogTypeTime(context, "ppm2_error")
        // If no interval is set, or error logs were never sent (time 0), error logs are not held
        // back.
        if (0L == errorSendInterval || 0L == lastErrorSendTime) {
            return false
        }
        val now = DateUtil.toMillis(Date())
        // The setting is in seconds, so it is multiplied by 1000 to get milliseconds.
        val defaultInterval = errorSendInterval * 1000
        LogUtil.logInfo(
            "[PPSendLogsTask] 現在時刻 now: " + now + ", エラーログ最終送信日付: " + lastErrorSendTime +
                    ", エラーログ送信間隔: " + defaultInterval
        )
        // 送信間隔から5分を引く
        val interval = defaultInterval - 5 * 60 * 1000
        LogUtil.logInfo("[PPSendLogsTask] 処理考慮インターバル: $interval")
        val differenceMillis = now - lastErrorSendTime

        // A negative difference, such as a stored time later than now, is not held back, so
        // sending goes ahead.
        if (differenceMillis < interval && differenceMillis >= 0) {
            result = true
        }
        LogUtil.logInfo("[PPSendLogsTask][isExcludeErrorLog] result : $result")
        return result
    }

    companion object {
        private const val serialVersionUID = -695909099608651295L
    }
}
