/*
 * Runs the daily maintenance job once it is posted to the main thread by DateBatchTask. Unless the
 * SDK is remotely stopped or not started, it stores the run time and deletes send and error logs
 * older than the configured cache lifetime. On API levels below 21 it also builds the user
 * statistics log. Finally it stores the current FCM token and makes a user input request with
 * false. Every Exception is caught and logged, so a failing step skips the steps after it but does
 * not propagate to the handler.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.os.Build
import java.util.Date
import jp.evvetro.android.beacon.db.ErrorLogDataBaseOperator
import jp.evvetro.android.beacon.db.SendLogOperator
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.NotificationUtil
import jp.evvetro.android.util.UserInputUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences

internal class DateBatchRunnable(private val context: Context) : Runnable {

    override fun run() {

        try {
            LogUtil.logInfo("[PPDateBatchTask] Runnable start.")

            if (PermissionPreferences.isRemoteStopPpsdk(context) || !PermissionPreferences.isServiceStarted(context)
            ) {
                LogUtil.logInfo("[PPDateBatchTask] リモート全停止 or SDK停止のため処理しない.")
                return
            }

            // バッチ実行日時を保存する.
            val curTime = Date().time
            BatchPrefs.updateBatchDate(context, "batch.date", curTime)

            // 保持ログ最大期間前のログを削除処理する.
            val cacheLogLifetime = AppConfigPreferences.getCacheLogLifetime(context)
            // The cutoff is the current time minus the lifetime in milliseconds. For example, a
            // lifetime of 604800000 puts it seven days back. It is then formatted to a
            // millisecond-precision string, which both delete calls receive.
            val dateDeletedJudgment = Date(System.currentTimeMillis() - cacheLogLifetime)
            val dateDeletedJudgmentStr = DateUtil.formatDate(dateDeletedJudgment, "yyyy/MM/dd HH:mm:ss.SSS")
            LogUtil.logInfo("[PPDateBatchTask] 削除判定日付: $dateDeletedJudgmentStr")

            // ログ系情報を削除する.
            SendLogOperator.deleteSendLogDataByDate(context, dateDeletedJudgmentStr)
            ErrorLogDataBaseOperator.deleteErrorLogDataByDate(context, dateDeletedJudgmentStr)

            if (Build.VERSION.SDK_INT < 21) {
                // Android 4系の場合は日次バッチでユーザーログを作成する
                LogUtil.logInfo("[PPDateBatchTask] 4系のため、日次バッチでユーザーログ作成.")
                LogCreateHandler.createUserStatisticsLog(context)
            }

            // FCMトークンを保存する.
            val fcmToken = NotificationUtil.getFcmToken(context)
            CommonSharedPreferences.setFcmRegistrationId(context, fcmToken)

            UserInputUtil.requestUserInput(context, false)
        } catch (e: Exception) {
            LogUtil.logException("[PPDateBatchTask][doJob] : " + e.message, e)
        }
    }
}
