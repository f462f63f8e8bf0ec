package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.LogUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * PPTaskExecutor
 * ジョブをスレッドプールで実行する
 */
class TaskExecutor {

    /**
     * At most three jobs run at once. Further jobs wait in the queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * Runs one job (a listener callback) on this executor's pool. Callers make one TaskExecutor
     * per job, so the pool winds down once the job has run.
     */
    fun execute(runnable: Runnable) {
        executor.execute(runnable)
        executor.shutdown()
    }

    fun runJobs(context: Context, jobList: List<AppConfigTask>) {
        if (executor == null) {
            return
        }

        for (job in jobList) {
            // runJobs returns before the jobs finish. An exception in one job is logged and
            // recorded as an error log, and other jobs keep running.
            executor.execute(Runnable {
                try {
                    LogUtil.logInfo("PPTaskExecutor#doJobs : " + job.getKey() + " start.")
                    job.getMaxCount(context)
                } catch (throwable: Exception) {
                    LogUtil.logError("PPTaskExecutor#doJobs", throwable)
                    // エラーログ生成
                    LogCreateHandler.createErrorLog(
                        context,
                        ExceptionConverter.fromThrowable(throwable)
                    )
                } finally {
                    LogUtil.logInfo("PPTaskExecutor#doJobs:${job.getKey()} end.")
                }
            })
        }
    }
}
