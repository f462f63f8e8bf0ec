package jp.evvetro.android.logger

import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar
import java.util.Locale
import jp.evvetro.android.logger.logging.DebugLogger
import jp.evvetro.android.logger.task.TaskUtil

/**
 * Handles the logger action broadcast. It is either the hourly job-check alarm or a request to
 * register the task jobs.
 */
internal class PPLoggerReceiverTask(
        private val intent: Intent, private val context: Context
) : Runnable {

    override fun run() {
        try {
            // Only registerJobCheckAlarm sets this extra. Broadcasts from sendIntent lack it and
            // take the else branch.
            if (intent.getBooleanExtra("job_check_alarm", false)) {
                // アラーム発動時
                DebugLogger.log("[PPLoggerReceiver][onReceive] Jobチェック用アラーム起動.")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // 5系以降
                    // JOBチェック処理を行う
                    TaskUtil.checkLoggerJob(context)
                    // アラームを設定する
                    AlarmScheduler.registerJobCheckAlarm(context)
                } else {
                    DebugLogger.log("[PPLoggerReceiver][onReceive]] 4系以下は何もしない")
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // JOB登録
                    DebugLogger.log("[PPLoggerReceiver][onReceive] 全タスクのJob登録.")

                    TaskUtil.scheduleAllTaskJob(context)

                    // アラームを設定する.
                    AlarmScheduler.registerJobCheckAlarm(context)
                } else {
                    val phantomContext = context.applicationContext
                    //4系以下用
                    // 各タスクの起動実行時を設定する
                    val minRunTime = TaskUtil.updateNextRunTime(phantomContext).let { if (-1L != it) it else return }
                    val receiverGval = Calendar.getInstance(Locale.ENGLISH)
                    // 次回を処理を行う現時刻からの時間(ミリ秒)は20000
                    val delayTime = maxOf(minRunTime, receiverGval.timeInMillis + 20000L)
                    AlarmScheduler.sendIntent(context, delayTime)
                }
            }
        } catch (e: Exception) {
            DebugLogger.logError("[PPLoggerReceiver][onReceive][thread] : " + e.message, e)
        }
    }
}
