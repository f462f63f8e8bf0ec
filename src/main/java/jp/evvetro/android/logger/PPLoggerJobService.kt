package jp.evvetro.android.logger

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.PersistableBundle
import java.util.Date
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.logger.device.prefs.LogHistoryPrefs
import jp.evvetro.android.logger.logging.DebugLogger
import jp.evvetro.android.logger.task.TaskUtil
import jp.evvetro.android.util.AppMeta

/**
 * Runs scheduled logger jobs. The work runs on a background thread, so onStartJob can return at
 * once.
 */
class PPLoggerJobService : JobService() {

    override fun onCreate() {
        super.onCreate()
        DebugLogger.logWithContext(applicationContext, "DEBUG", "LoggerLogInitialization")
        DebugLogger.log("[PPLoggerJobService] onCreate.")
    }

    override fun onDestroy() {
        super.onDestroy()
        DebugLogger.log("[PPLoggerJobService] onDestroy.")
    }

    /**
     * ScheduleJob開始時に呼ばれるメソッド
     */
    override fun onStartJob(params: JobParameters): Boolean {
        DebugLogger.log("[PPLoggerJobService] onStartJob start. jobId:" + params.jobId)

        // Returning false tells the scheduler there is no pending work, so jobFinished is not
        // needed on this path.
        if (PermissionPreferences.isRemoteStopPpsdk(applicationContext)
                || !PermissionPreferences.isServiceStarted(applicationContext)) {
            return false
        }

        // The work runs off the main thread. Returning true below keeps the job alive until
        // jobFinished is called.
        Thread {
            try {
                val extras = params.extras

                // getInt returns 0 for an absent key. No job kind is 0, so nothing runs in that
                // case.
                val jobKind = extras.getInt(BUNDLE_JOB_KIND)
                DebugLogger.log("[PPLoggerJobService] jobKind: $jobKind")

                if (AppMeta.isSdkDevelop(applicationContext)) {
                    LogsSharedPreferences.setJobHistoryInfo(applicationContext, params.jobId)
                }

                when {
                    JOB_KIND_LOG_TASK == jobKind -> jobDoTask(extras)
                }

                DebugLogger.log("[PPLoggerJobService] onStartJob end. jobId:" + params.jobId)
            } catch (e: Exception) {
                DebugLogger.logError("[PPLoggerJobService][onStartJob]: " + e.message, e)
            } finally {
                // Always runs, even after an exception. It passes false, so a failed run is not
                // rescheduled by the scheduler.
                jobFinished(params, false)
            }
        }.start()

        return true
    }

    /**
     * ScheduleJob停止時に呼ばれるメソッド
     */
    override fun onStopJob(params: JobParameters): Boolean {
        DebugLogger.log("[PPLoggerJobService] onStopJob.")
        val extras = params.extras
        val jobKind = extras.getInt(BUNDLE_JOB_KIND)

        //   タスク時ネットワークの有無フラグ
        if (extras.containsKey(BUNDLE_JOB_TASK_NETWORK_FLAG)) {
            val isNetwork = extras.getInt(BUNDLE_JOB_TASK_NETWORK_FLAG) == JOB_TASK_NETWORK_FLAG_TRUE
            DebugLogger.log("[PPLoggerJobService] onStopJob. isNetwork: $isNetwork")
        }

        DebugLogger.log("[PPLoggerJobService] onStopJob. jobKind: $jobKind")

        // 中断されてもリスケジュールする.
        return true
    }

    /**
     * JOBのタスク実行
     */
    private fun jobDoTask(bundle: PersistableBundle) {
        // タスク時ネットワークの有無フラグ
        val isNetwork = !bundle.containsKey(BUNDLE_JOB_TASK_NETWORK_FLAG) || bundle.getInt(BUNDLE_JOB_TASK_NETWORK_FLAG) == JOB_TASK_NETWORK_FLAG_TRUE
        // 保存用キー
        val key = if (isNetwork) "do_task_network_job" else "do_task_not_network_job"
        // JOB実行時間保存
        LogHistoryPrefs(applicationContext).setJobStartDate(key, Date().time)

        // The start time is saved before the task runs, so it is recorded even if the task throws.
        TaskUtil.doScheduleTaskJob(applicationContext, isNetwork)
    }

    companion object {
        /** ScheduleID タスクネットワーク時  */
        const val LOGGER_JOB_ID_TASK_NETWORK = 2432
        /** ScheduleID タスクネットワーク外時  */
        const val LOGGER_JOB_ID_TASK_NOT_NETWORK = 2433

        /** ScheduleJob起動種別を表すKEY  */
        const val BUNDLE_JOB_KIND = "BUNDLE_JOB_KIND"
        /** スケジュールタスク */
        const val JOB_KIND_LOG_TASK = 1

        /** ScheduleJobタスクのネットワーク有無フラグを表すKEY  */
        const val BUNDLE_JOB_TASK_NETWORK_FLAG = "BUNDLE_JOB_TASK_NETWORK_FLAG"
        /** ネットワークなし  */
        const val JOB_TASK_NETWORK_FLAG_FALSE = 1
        /** ネットワークあり  */
        const val JOB_TASK_NETWORK_FLAG_TRUE = 0
    }
}
