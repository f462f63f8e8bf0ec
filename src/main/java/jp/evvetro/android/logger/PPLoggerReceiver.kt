package jp.evvetro.android.logger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Calendar
import java.util.Locale
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.logging.DebugLogger

/**
 * ログレシーバ
 */
class PPLoggerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            DebugLogger.logWithContext(context, "DEBUG", "LoggerLogInitialization")

            // If reading the config fails, the error is logged and the broadcast ends without
            // scheduling anything.
            val isOnReceiveTargetApiLevel = try {
                PPLoggerCfgManager.getInstance(context).getSysValue("logger_enable")
            } catch (e: NullPointerException) {
                DebugLogger.logTaggedError(PPLoggerReceiver::class.java.name, "onReceive", e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
                return
            } catch (e: Exception) {
                LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
                return
            }
            if (!isOnReceiveTargetApiLevel) return

            // ブロードキャストのタイプを判別
            if (Intent.ACTION_BOOT_COMPLETED == intent.action || Intent.ACTION_MY_PACKAGE_REPLACED == intent.action                    // 再起動, アップデート→再起動
                    || Intent.ACTION_TIME_CHANGED == intent.action || Intent.ACTION_TIMEZONE_CHANGED == intent.action                // 端末の設定で時刻変更
            ) {
                DebugLogger.log("[PPLoggerReceiver][onReceive] action:" + intent.action)

                // 再起動タイミングでもアラーム起動
                val receiverGval = Calendar.getInstance(Locale.ENGLISH)
                // A reboot, update or clock change sets the alarm 120000 ms (2 minutes) ahead. It
                // replaces any pending alarm that uses the same PendingIntent.
                AlarmScheduler.sendIntent(context, receiverGval.timeInMillis + TASK_RESTART_DELAY_TIME)
            } else if ("jp.evvetro.android.logger.action.PP_LOGGER_ACTION" == intent.action) {
                val receiverTask = PPLoggerReceiverTask(intent, context)
                // The task runs on its own thread, so onReceive returns without waiting for it.
                val t = Thread(receiverTask)
                t.start()
            }
        } catch (e: Exception) {
            DebugLogger.logError("[PPLoggerReceiver][onReceive]: " + e.message, e)
        }
    }

    companion object {
        /** 再起動時 次回を処理を行う現時刻からの時間(ミリ秒) */
        private const val TASK_RESTART_DELAY_TIME = 120000L

        /** 次回を処理を行う現時刻からの時間(ミリ秒) */
        private const val NEXT_DO_DELAY_TIME = 20000L
    }
}
