package jp.evvetro.android.tasks

import android.content.Context
import android.os.PowerManager
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.util.WakeLockUtil
import java.util.Date

/**
 * Controller that manages the batch tasks
 */
class BatchTaskManager private constructor(private var context: Context) {

    /**
     * One executor per manager; both execute methods hand it whatever jobs they collect.
     */
    private val jobExecutor = TaskExecutor()

    /**
     * Runs only when getInstance builds a new instance, so updateAlarm runs once per instance.
     * initLock keeps two constructions from registering batches at the same time.
     */
    init {
        synchronized(initLock) {
            initialBatch()
        }
    }

    /**
     * Once for initial scheduler execution
     */
    private fun initialBatch() {
        // First time queue registration
        LogUtil.logInfo("initialBatch")
        // Passes the current time as now, so a batch whose stored date is in the future or outside
        // its window is registered again.
        updateAlarm(context, Date())
    }

    /**
     * Job execution called by scheduler
     */
    @Synchronized
    fun executeScheduledJobs() {
        // Cancelling does not end this call: jobs the scheduler reports as due are still fetched
        // and run below.
        if (!PermissionPreferences.isServiceStarted(context)) {
            // Cancel jobs
            stopAlarm(context)
        }

        val jobList = PPTaskScheduler.getOrCreate(context).getExecutableJobs(Date())

        LogUtil.logInfo("[PPBatchTaskManager][executeScheduleManagerDate] jobList:" + jobList.size)
        // Every due job is copied without filtering; the loop only adds a log line per job.
        val doJobs = ArrayList<AppConfigTask>()
        for (job in jobList) {
            LogUtil.logInfo("doJob:" + job.getKey() + " job.canDoOnStop:" + job.isPersistent())
            doJobs.add(job)
        }
        // Execute Job
        jobExecutor.runJobs(this.context, doJobs)
    }

    /**
     * Execute specified batch job
     *
     * @param taskKeyList Lists of batch keys
     * @return Processing Status
     */
    @Synchronized
    fun executeJobs(taskKeyList: List<String>): Boolean {
        LogUtil.logInfo("[PPBatchTaskManager][executeScheduleJob] taskKey:$taskKeyList")

        val doJobs = PPTaskScheduler.getOrCreate(context).getExecutableJobsByKeys(taskKeyList, Date())
        LogUtil.logInfo("[PPBatchTaskManager][executeScheduleJob] 実行可能バッチ:$doJobs")

        // Execution process
        jobExecutor.runJobs(context, doJobs)

        // Always true, whether or not any key matched an executable job.
        return true
    }

    /**
     * prepareTaskKeys, batchKeys, registerOnStart, taskClasses and batchIntervals in updateAlarm
     * are parallel arrays. Index i of each describes the same batch, so all must keep the same
     * order and a length of 3.
     */
    companion object {

        /**
         * Holds the Context from the latest getInstance call, which replaces any earlier one.
         */
        private var instance : BatchTaskManager? = null

        private val initLock = Any()
        private val sharedLock = Any()

        /**
         * Keys of the tasks that register the batches
         * [0]feedback
         * [1]user authentication (once a day)
         * [2]3 hours
         */
        private val prepareTaskKeys = arrayOf<String>(
            "prepare.send.feedback.task",
            "prepare.user.authentication.task",
            "prepare.three.hour.batch.task")


        /**
         * Keys of the 3 batch dates (for monitoring the last run time)
         * [0]feedback
         * [1]once a day
         * [2]3 hours
         */
        private val batchKeys = arrayOf<String>(
            "batch.feedback",
            "batch.date",
            "batch.three.hour")

        /**
         * Whether the task is registered with the scheduler before it is scheduled
         */
        private val registerOnStart = booleanArrayOf(
            false,
            false,
            false
        )

        /**
         * The class of the batch task
         */
        private val taskClasses = arrayOf<Class<*>>(
            SendLogsTask::class.java,
            DateBatchTask::class.java,
            ThreeHourBatchTask::class.java
        )

        /**
         * Registration when the batch (1 process)
         *
         * @param context context
         * @param executeNum Batch execution numbers
         */
        private fun registerBatchJob(context: Context, executeNum: Int) {
            LogUtil.logInfo("[PPBatchTaskManager][registerBatchJob] executeNum: $executeNum")
            var wl: PowerManager.WakeLock? = null
            var batchKey: String? = null
            try {
                // newInstance needs a public no-argument constructor. A failure lands in the
                // catches below, and the batch stays unregistered until the next updateAlarm.
                val task = taskClasses[executeNum].newInstance() as AppConfigTask
                // Every entry is false, so no task is registered here; scheduleWithFixedDelay
                // below is the only scheduling step.
                if (registerOnStart[executeNum]) {
                    PPTaskScheduler.getOrCreate(context)
                        .registerTask(task)
                }

                batchKey = task.getKey()
                // Hold a wake lock while the job is registered
                wl = WakeLockUtil.acquireWakeLock(context, batchKey)

                LogUtil.logInfo(
                    "[PPBatchTaskManager][registerBatchJob] jobKey: $batchKey, IntervalDelay: ${task.getDefaultValue()}, Interval: ${task.getResetIntervalMillis(context)}"
                )
                // task.defaultValue is the initial delay and getResetIntervalMillis the repeat
                // interval.
                PPTaskScheduler.getOrCreate(context).scheduleWithFixedDelay(task, task.getDefaultValue(), task.getResetIntervalMillis(context))
            } catch (e: IllegalAccessException) {
                LogUtil.logError("IllegalAccessException:", e)
                val defError = ExceptionConverter.fromThrowable(e)
                LogCreateHandler.createErrorLog(context, defError)
            } catch (e: InstantiationException) {
                LogUtil.logError("InstantiationException:", e)
                val defError = ExceptionConverter.fromThrowable(e)
                LogCreateHandler.createErrorLog(context, defError)
            } catch (e: Exception) {
                LogUtil.logError("Exception:", e)
                val defError = ExceptionConverter.fromThrowable(e)
                LogCreateHandler.createErrorLog(context, defError)
            } finally {
                WakeLockUtil.releaseWakeLock(batchKey, wl)
            }

        }

        /**
         * Clear the last execution date of the batch to 0 so that it is immediately subject to registration
         *
         * @param context context
         * @param prepareKey Batch key for registration process
         */
        private fun clearBatchDate(context: Context, prepareKey: String) {
            LogUtil.logInfo("[PPBatchTaskManager][stopUpdateBatchDate] key: $prepareKey")

            var batchKey : String? = null
            // Only the three prepare keys map to batch keys; any other key leaves the stored dates
            // unchanged.
            when (prepareKey) {
                "prepare.send.feedback.task" -> batchKey = "batch.feedback"
                "prepare.user.authentication.task" -> batchKey = "batch.date"
                "prepare.three.hour.batch.task" -> batchKey = "batch.three.hour"
            }

            // updateAlarm treats 0 as never run, so its next call registers this batch again.
            if (batchKey != null) {
                // 0 to update batch processing unexecuted (starting all batches will be initialized)
                BatchPrefs.updateBatchDate(context, batchKey, 0L)
            }
        }

        /**
         * Controller Instance
         *
         * @param context Context
         * @return Controller instance
         */
        fun getInstance(context: Context): BatchTaskManager {
            synchronized(sharedLock) {
                if (instance == null) {
                    instance = BatchTaskManager(context)
                } else {
                    // The existing instance is kept and init does not run again; only the Context
                    // is swapped.
                    instance!!.context = context
                }
                return instance as BatchTaskManager
            }
        }

        fun reset() {
            // The next getInstance builds a fresh instance, which runs updateAlarm again.
            instance = null
        }

        /**
         * Batch Processing Reset Registration
         *
         * @param context context
         * @param now current date
         */
        @Synchronized
        fun updateAlarm(context: Context, now: Date) {
            var lastExecuteJobHash: HashMap<String, Long>
            try {
                // Last execution date of each batch
                lastExecuteJobHash = BatchPrefs.getBatchDates(context)
                LogUtil.logInfo("[PPBatchTaskManager][updateAlarm] lastExecuteJobHash(バッチ処理時間Map):$lastExecuteJobHash")
            } catch (e: Exception) {
                LogUtil.logError("Exception:", e)
                // With an empty map every batch looks unexecuted and is registered anew.
                lastExecuteJobHash = HashMap()
                val defError = ExceptionConverter.fromThrowable(e)
                LogCreateHandler.createErrorLog(context, defError)
            }

            // Execution interval cancellation
            val isResetJob = PPTaskScheduler.getOrCreate(context).resetJobs()
            LogUtil.logInfo("[PPBatchTaskManager] isResetJob:$isResetJob")

            // In milliseconds: 24 h is 86,400,000 and 3 h is 10,800,000. The order must match
            // batchKeys.
            val batchIntervals = longArrayOf(
                AppConfigPreferences.getSendLogInterval(context),  // send log interval (app config)
                1000 * 60 * 60 * 24.toLong(),            // 24 hours
                1000 * 60 * 60 * 3.toLong()                // 3 hours
            )

            for (batchIndex in batchKeys.indices) {
                val batchKey = batchKeys[batchIndex]
                LogUtil.logInfo("[PPBatchTaskManager] batch_key:$batchKey")
                var isBatchJob: Boolean
                val lastExecuteDate: Long? = lastExecuteJobHash.get(batchKey)
                val isBatchInterval = batchIntervals[batchIndex]

                // While remotely stopped, only the three-hour batch is still considered.
                if (PermissionPreferences.isRemoteStopPpsdk(context) && (batchKey != "batch.three.hour")) {
                    LogUtil.logInfo("[PPBatchTaskManager] (リモート停止: PPSDKサービス停止中) の場合、右のKeyを起動しない: " + batchKeys[batchIndex])
                    continue
                }

                // Executed within the interval (plus one day) → skip
                if (lastExecuteDate != null && lastExecuteDate != 0L && now.time >= lastExecuteDate && lastExecuteDate + isBatchInterval + 1000 * 60 * 60 * 24 >= now.time) {
                    // A batch is skipped only when its last run lies between now minus (interval +
                    // 24 h) and now. Example: the three-hour batch ran 20 h ago; 20 h is within 3
                    // h + 24 h, so it is skipped. At 28 h, or with a future date, it is
                    // registered.
                    isBatchJob = false

                    // Not executed, future date or interval exceeded → register with the scheduler
                } else {
                    LogUtil.logInfo("[PPBatchTaskManager] ジョブ新規登録")
                    // Stores the clock time at this moment rather than now.
                    BatchPrefs.updateBatchDate(context, batchKey, Date().time)
                    isBatchJob = true
                }

                // If the scheduler could not reset its jobs, batches skipped above are registered
                // anyway.
                if (!isResetJob && !isBatchJob) {
                    LogUtil.logInfo("[PPBatchTaskManager] ジョブ再設定に失敗したため、再登録")
                    BatchPrefs.updateBatchDate(context, batchKey, Date().time)
                    isBatchJob = true
                }

                LogUtil.logInfo("[PPBatchTaskManager] Key: $batchKey, バッチ登録フラグ:$isBatchJob, バッチ前回実行時間:$lastExecuteDate")

                if (isBatchJob) {
                    // Register the batch job
                    registerBatchJob(context, batchIndex)
                }
            }
        }

        /**
         * Stop the registered batch alarms
         *
         * @param context context
         */
        @Synchronized
        fun stopAlarm(context: Context) {
            for (prepareJobKey in prepareTaskKeys) {
                // Matches updateAlarm: under remote stop the three-hour task is neither cancelled
                // nor has its date cleared.
                if (
                    PermissionPreferences.isRemoteStopPpsdk(context)
                    && (prepareJobKey == "prepare.three.hour.batch.task")) {
                    LogUtil.logInfo("[PPBatchTaskManager][stopAlarm](リモート停止: PPSDKサービス停止中) の場合、右のKeyを停止しない: $prepareJobKey")
                    continue
                }

                // Cancel Registration Process
                PPTaskScheduler.getOrCreate(context).cancelScheduleTask(prepareJobKey)
                // Update execution date (to initialize when starting next)
                clearBatchDate(context, prepareJobKey)
            }
        }
    }
}
