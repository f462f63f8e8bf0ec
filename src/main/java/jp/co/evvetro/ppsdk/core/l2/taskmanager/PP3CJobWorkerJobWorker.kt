package jp.co.evvetro.ppsdk.core.l2.taskmanager

import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import sdkcore.SdkCore
import taskqueue.JobManager
import java.util.Date

class PP3CJobWorkerJobWorker(
    /**
     * アプリケーションが動いているプロセスのコンテキスト
     */
    private val appContext: Context, params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    // 最終ジョブ時間
    companion object {
        /**
         * Kept in the companion so the throttle spans all worker instances in the process. It
         * starts at 0 again when the process restarts.
         */
        private var lastJob1000Time: Long = 0
        private var lastJob1001Time: Long = 0
    }

    /**
     * This mutex belongs to each instance, so it only serialises history writes from this worker.
     */
    val mutex = Mutex()

    /**
     * コルーチンを呼び出し、非同期処理の完了を待つ。
     */
    override suspend fun doWork(): Result = coroutineScope {

        try {

            // JOBIDの取得
            val work = inputData.keyValueMap["JOB_ID"]
            // A missing or non-Int JOB_ID becomes 0, which never runs yet still returns success.
            val jobId = when (work) {
                is Int -> work
                else -> 0
            }

            // 現在時間の取得
            val currentTime = Date().time

            // JOB毎の実行間時間取得＋設定
            val execJob = when (jobId) {
                1000 -> {
                    // Each job ID runs at most once per 180000 ms (3 minutes). A clock moved
                    // backwards also allows a run. For example, with a last run at 1,000,000 the
                    // next run is allowed only after 1,180,000.
                    if (currentTime > lastJob1000Time + 180000L
                        || currentTime < lastJob1000Time
                    ) {
                        lastJob1000Time = currentTime
                        true
                    } else false
                }

                1001 -> {
                    if (currentTime > lastJob1001Time + 180000L
                        || currentTime < lastJob1001Time
                    ) {
                        lastJob1001Time = currentTime
                        true
                    } else false
                }

                else -> {
                    false
                }
            }

            // JOB実行
            if (execJob) {

                // ログ出力
                if (SdkCore.instance == null) {
                    SdkCore.instance = SdkCore(appContext)
                }
                val core = SdkCore.instance!!
                core.environment.logger.debug("Job実行開始 JobID:" + jobId)

                // デバッグ用＞ Job実行テスト履歴 追加
                val config = core.environment.config
                // History is written only in the debug environment, in a child coroutine, so
                // coroutineScope waits for it before doWork returns.
                if (config.ENVIRONMENT == "debug") {
                    launch(Dispatchers.IO) {
                        this@PP3CJobWorkerJobWorker.recordJobHistory(appContext, jobId)
                    }
                }

                // タスクの取り出し
                val jobManager = JobManager.instance!!
                // Unknown IDs fail here, though the throttle above already lets only 1000 and 1001
                // through.
                val queue = when (jobId) {
                    1000 -> jobManager.queue1000
                    1001 -> jobManager.queue1001
                    else -> null
                } ?: return@coroutineScope Result.failure()

                queue.reset()
                val deferredList = ArrayList<Deferred<Unit>>(10)

                // 3スレッドの発行
                for (i in 0 until 3) {

                    deferredList += async {
                        // 各スレッドのキューが空になる迄繰り返す
                        while (true) {
                            // 各スレッドのキューからの取り出し
                            val task = queue.next(null)
                            if (task == null) {
                                // キューが空の場合ループ 脱出判定
                                // キュー停止時 or キューが制限の数以下の場合はループを抜ける
                                val finished = queue.stopped || queue.count <= queue.limit
                                queue.tasks.size
                                if (finished) {
                                    break
                                }
                                // 1秒待って再取得
                                delay(1000)
                                continue
                            }

                            // キューのタスク実行
                            if (SdkCore.instance == null) {
                                SdkCore.instance = SdkCore(appContext)
                            }
                            SdkCore.instance!!.environment.logger.debug("タスク 実行開始 TaskID:" + task.id)
                            // A failing task is swallowed so the coroutine keeps draining. Its ID
                            // is still reported back to the queue.
                            try {
                                val taskResult = task.execute(appContext)
                                if (SdkCore.instance == null) {
                                    SdkCore.instance = SdkCore(appContext)
                                }
                                SdkCore.instance!!.environment.logger.debug("タスク 実行終了 TaskID:" + task.id + ", 実行結果:" + taskResult)
                            } catch (e: Exception) {
                                e.message
                            }
                            // 実行済みタスクIDをキューに通知
                            queue.next(task.id)

                        }
                    }
                }
                // 並行実行しているJOBの完了を待つ
                deferredList.awaitAll()

                // JOB完了ログ
                if (SdkCore.instance == null) {
                    SdkCore.instance = SdkCore(appContext)
                }
                SdkCore.instance!!.environment.logger.debug("Job実行終了 JobID:" + jobId)
            }

            Result.success()

        } catch (e: Exception) {
            "[PP3CJobWorkerJobWorker] タスク処理エラー: " + e.message
            // Any exception, including a null JobManager instance, ends the work as failure.
            Result.failure()
        }
    }

    /**
     * ジョブ実行情報の保存
     */
    private suspend fun recordJobHistory(context: Context, jobId: Int) {
        mutex.withLock {
            try {
                "[PP3CJobWorkerJobWorker][setJobHistoryInfo] JOB ID: " + jobId
                // 保存データ取得
                if (SdkCore.instance == null) {
                    SdkCore.instance = SdkCore(context)
                }
                val core = SdkCore.instance!!

                // Stored as a JSON array string, and an empty or absent value starts a new array.
                // Each run appends one object with jobId, isNetwork and jobTime.
                val jobHistoryInfo = core.environment.prefs.getString("pp3c_debug_job_history_info_key")

                // 保存データの型宣言
                val jobArray = if (!TextUtils.isEmpty(jobHistoryInfo)) {
                    JSONArray(jobHistoryInfo)
                } else {
                    JSONArray()
                }

                // 追加JSONObject の準備
                val obj = JSONObject()

                obj.put("jobId", jobId)

                // ネットワーク情報確保
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val info = cm.activeNetworkInfo
                // When there is no active network, the run is recorded as disconnected.
                val isConnect = info?.isConnected ?: false
                obj.put("isNetwork", isConnect)

                // データ登録日時
                obj.put("jobTime", System.currentTimeMillis())

                // JSONObject　追加
                jobArray.put(obj)
                "[PP3CJobWorkerJobWorker][setJobHistoryInfo] : " + jobArray

                //保存
                if (SdkCore.instance == null) {
                    SdkCore.instance = SdkCore(context)
                }
                val core2 = SdkCore.instance!!
                core2.environment.prefs.putString("pp3c_debug_job_history_info_key",jobArray.toString())

            } catch (e: Exception) {
                "[PP3CJobWorkerJobWorker][setJobHistoryInfo] : " + e.message
            }
        }
    }
}
