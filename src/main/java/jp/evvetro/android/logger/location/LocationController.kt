/*
 * Keeps one process-wide controller that starts GPS captures on a background HandlerThread.
 * startGpsOperatorProcess refuses to start while the last GpsOperator has not cleaned up, or
 * within 10 s of the last accepted request, and otherwise posts a task that builds and starts a
 * new operator on that thread. The thread and its Handler are created lazily on first use and torn
 * down by release.
 */
package jp.evvetro.android.logger.location

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

import java.util.Date

import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.logging.DebugLogger

class LocationController private constructor(private val context: Context) {
    private var gpsOperator: GpsOperator? = null
    private var gpsProcessDate: Date? = null
    private var looper: Looper? = null
    private var handler: Handler? = null


    companion object {
        /** インスタンス  */
        private var instance: LocationController? = null

        /**
         * Synchronized so concurrent first calls create one instance; the context from the first
         * call is kept and later arguments are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): LocationController {
            DebugLogger.log("[PPLoggerLocationManager][getInstance]")
            if (instance == null) {
                instance = LocationController(context)
            }
            return instance as LocationController
        }
    }

    /**
     * release clears this field, so the next call after it starts a new thread.
     */
    private fun getOrCreateLooper(): Looper? {
        if (looper == null) {
            val thread = HandlerThread("logger_cooperation_service", Process.THREAD_PRIORITY_BACKGROUND)
            thread.start()
            looper = thread.looper
        }
        return looper
    }

    fun getHandler(): Handler {
        if (handler == null) {
            handler = Handler(getOrCreateLooper()!!)
        }
        return handler as Handler
    }

    fun startGpsOperatorProcess() {
        DebugLogger.log("[PPLoggerLocationManager][startGpsOperatorProcess]")

        if (null == context) {
            DebugLogger.log("[PPLoggerLocationManager][startGpsOperatorProcess] Context is null.")
            return
        }

        try {

            if (gpsOperator != null && !gpsOperator!!.isCleanedUp()) {
                DebugLogger.log("[PPLoggerLocationManager][startGpsOperatorProcess] 前の処理が終わってないので、新規処理を行わない")
                return
            }

            val nowDate = Date()
            DebugLogger.log("[PPLoggerLocationManager][startGpsOperatorProcess] nowDate : $nowDate")
            DebugLogger.log("[PPLoggerLocationManager][startGpsOperatorProcess] mGpsProcessDate : $gpsProcessDate")
            // With the last accepted call at 1000000 ms and now 1008000, 1010000 > 1008000, so the
            // request is dropped; at 1010001 it would proceed.
            if (gpsProcessDate != null) {
                val gpsTime = gpsProcessDate!!.time
                val timeLimit = 10 * 1000
                if (gpsTime + timeLimit > nowDate.time) {
                    DebugLogger.log("[PPLoggerLocationManager][startGpsOperatorProcess] 短時間多重送信制御. 前回startGpsOperatorProcessが呼ばれてから10秒以内のため、処理をしない.")
                    return
                }
            }

            // Stamped before posting, so a run that fails still counts toward the 10 s window.
            gpsProcessDate = nowDate
            // Location取得
            val runnable = object : Runnable {
                override fun run() {
                    DebugLogger.log("[PPLoggerLocationManager][startGpsOperatorProcess] 位置情報リクエスト処理を即実行")
                    try {
                        // Each run gets a new operator; the startProcess result is ignored, but an
                        // operator that fails marks itself cleaned up and so does not block the
                        // next request.
                        gpsOperator = GpsOperator(context)
                        gpsOperator!!.startProcess()
                    } catch (e: Exception) {
                        DebugLogger.logDebug(e.message)
                    }

                }
            }

            // Runs on the logger's own looper thread, which also receives the GPS updates.
            getHandler().post(runnable)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun release() {
        // quitSafely lets messages already due finish, whereas quit drops all pending ones; both
        // end the HandlerThread's loop, and getHandler rebuilds it later.
        if (null != looper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                looper!!.quitSafely()
            } else {
                looper!!.quit()
            }
            looper = null
        }
        handler = null
    }
}
