/*
 * Runs HTTP requests synchronously for callers by submitting each one to a shared single-thread
 * executor and blocking on its Future. Inside the task, a connectivity check chooses between a
 * real OkHttp GET or POST and a fixed JSON error body. Each connected request also refreshes
 * serverTime from the response. The class is a lock-guarded singleton that keeps its latest
 * context, and the executor is recreated on demand after a shutdown.
 */
package jp.evvetro.android.network

import android.content.Context
import android.util.Pair
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.NetworkUtil
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PPNetworkManager private constructor(
    private var context: Context,
) {

    // サーバー時間情報
    var serverTime: Long = 0
        private set

    init {
        // Runs once per instance; since getInstance keeps a single instance, this normally creates
        // the shared single-thread executor.
        executor = Executors.newFixedThreadPool(1)
    }

    // リクエス処理
    fun requestWithURL(headers: ArrayList<Pair<String, String>>?,
                       postParams: ArrayList<String>?,
                       requestUrl: String,
                       token: String?): String {
        // Recreates the pool when it was never made or has been shut down, so a call after
        // shutdownExecutor still works.
        if (executor != null) {
            if (executor!!.isShutdown) {
                executor = Executors.newFixedThreadPool(1)
            }
        } else {
            executor = Executors.newFixedThreadPool(1)
        }

        // Future経由で同期する
        val future = executor!!.submit(Callable {
            LogUtil.logInfo("[PPNetworkManager] Callable start")
            var result = ""
            try {
                if (NetworkUtil.isConnected(context)) {
                    val requestExecutor = RequestExecutorOkHttp()
                    result =
                        if (postParams == null) {
                            requestExecutor.executeGet(context, headers, requestUrl, token)
                        } else {
                            requestExecutor.executePost(context, postParams, requestUrl)
                        } ?: ""

                    // サーバー時刻の取得
                    serverTime = requestExecutor.getServerTime()
                    LogUtil.logInfo("[PPNetworkManager] requestWithURL serverTime:$serverTime serverdate:${DateUtil.formatNow("yyyy/MM/dd HH:mm:ss")}")
                } else {
                    // ネットワーク非接続
                    val jobj = JSONObject()
                    // Offline callers get a JSON body with status_code 10001 instead of an empty
                    // string.
                    jobj.put("status_code", "10001")
                    jobj.put("message", "network is disconnected")
                    result = jobj.toString()
                }

            } catch (e: Exception) {
                val errorMsg = "[PPNetworkManager][requestWithURL] : " + e.message
                LogUtil.logException(errorMsg, e)
            }
            result
        })
        LogUtil.logInfo("[PPNetworkManager] Callable submit")

        var resultData = ""
        try {
            // Blocks the calling thread until the request finishes. If waiting fails, the error is
            // logged and recorded, and the result stays empty.
            resultData = future.get()
        } catch (e: Exception) {
            val errorMsg = "[PPNetworkManager][requestWithURL] : " + e.message
            LogUtil.logException(errorMsg, e)

            // 汎用エラークラスにConvertして出力
            val convertedError = ExceptionConverter.fromThrowable(e)
            LogCreateHandler.createErrorLog(context, convertedError)
        }

        return resultData
    }

    fun shutdownExecutor() {
        shutdownService(executor!!)
    }

    companion object {

        private var instance: PPNetworkManager? = null

        // リクエストエグゼキュータ
        private var executor: ExecutorService? = null
        private val lock = Any()

        fun getInstance(context: Context): PPNetworkManager {
            synchronized(lock) {
                if (instance == null) {
                    instance = PPNetworkManager(context)
                } else {
                    // Later calls keep the one instance but swap in the newest context.
                    instance!!.context = context
                }
                return instance!!
            }
        }

        /**
         * スレッドプールをシャットダウンする
         * @param executor
         */
        private fun shutdownService(executor: ExecutorService) {
            // shutdown stops new tasks from being accepted; shutdownNow then interrupts a running
            // request and drops queued ones.
            executor.shutdown()
            executor.shutdownNow()
        }
    }
}
