/*
 * Runs log sending as tasks on one worker thread shared through a single manager. getOrCreate
 * returns the one instance and swaps in the latest context. sendLogs submits a task that checks
 * connectivity, runs SendLogsTask and maps the outcome to a result string, then blocks the caller
 * until that string is ready. Because the executor has one thread, sends requested from different
 * threads run one after another.
 */
package jp.evvetro.android.log

import android.content.Context
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.tasks.SendLogsTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.NetworkUtil
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * ログ送信を単一スレッドで行うクラス
 */
class SendNetworkManager private constructor(var context: Context) {
    companion object {
        /**
         * This is guarded by lock in getOrCreate. The executor beside it is created by the
         * instance's init and recreated by sendLogs when missing or shut down.
         */
        private var instance: SendNetworkManager? = null
        private var executor: ExecutorService? = null
        private val lock = Any()

        fun getOrCreate(context: Context): SendNetworkManager {
            synchronized(lock) {
                if (instance == null) {
                    instance = SendNetworkManager(context)
                } else {
                    // 既存インスタンスのコンテキストを差し替える
                    instance!!.context = context
                }
                return instance as SendNetworkManager
            }
        }
    }

    init {
        executor = Executors.newFixedThreadPool(1)
    }

    /**
     * Returns "REQUEST_OK", "REQUEST_NG", a JSON string with status_code "10001" when the device
     * is offline, or "" when the task fails or the wait is interrupted.
     */
    fun sendLogs(logType: String?, beaconFirstScan: Long = -1, sendLogSequence: String? = null): String {
        if (executor == null || executor!!.isShutdown) {
            executor = Executors.newFixedThreadPool(1)
        }
        val future: Future<String> = executor!!.submit(Callable<String> {
            LogUtil.logInfo("[PPLogSendNetworkManager][requestLogSend] Log Send Callable start")
            var result = "REQUEST_NG"
            if (!NetworkUtil.isConnected(context)) {
                // result code 10001: デバイスオフラインエラー
                val resultData = JSONObject().apply {
                    put("status_code", "10001")
                    put("message", "network is disconnected")
                }
                result = resultData.toString()
                if (AppMeta.isDebugSendLogHistory(context)) {
                    LogsSharedPreferences.setSendLogSizeHistory(
                        context,
                        0,
                        0,
                        logType,
                        true,
                        true,
                        false
                    )
                }
            } else {
                // A negative beaconFirstScan, such as the default -1, sends without the scan time
                // or sequence.
                val isSend = (0 <= beaconFirstScan)
                val sendFlag = if (isSend) {
                    SendLogsTask().sendLogs(
                        context,
                        logType,
                        beaconFirstScan,
                        sendLogSequence
                    )
                } else {
                    SendLogsTask().sendLogs(context, logType, -1)
                }

                if (sendFlag) {
                    result = "REQUEST_OK"
                }
            }
            LogUtil.logInfo("[PPLogSendNetworkManager][requestLogSend] response:$result")
            result
        })

        LogUtil.logInfo("[PPLogSendNetworkManager][requestLogSend] Log Send Callable submit")
        return try {
            // This blocks the calling thread until the task finishes; an exception from the task
            // or the wait also creates an error log.
            future.get()
        } catch (e: Exception) {
            LogUtil.logException("[PPLogSendNetworkManager][requestLogSend] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
            ""
        }
    }
}
