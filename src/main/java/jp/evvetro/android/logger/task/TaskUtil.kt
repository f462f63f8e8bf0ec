/*
 * Runs the logger's periodic tasks and manages the two JobScheduler jobs that trigger them, one
 * with a network requirement and one without. A task key is turned into a fresh BaseTask through a
 * fixed key-to-class map, given its last successful run time from DoTaskTimeStore under
 * "do_task_time", run, and on success the current time is stored back as a "yyyy-MM-dd HH:mm:ss"
 * string. scheduleAllTaskJob runs every enabled task and then registers both jobs,
 * doScheduleTaskJob runs only the network or non-network subset, and updateNextRunTime runs at
 * most two tasks and returns the earliest next run time. checkLoggerJob re-registers a pending job
 * whose last start is more than eight hours old, and the @Synchronized entry points share the
 * object's lock, so their task runs and store writes do not interleave.
 */
package jp.evvetro.android.logger.task

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import jp.evvetro.android.constants.ViewLogKeys
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.PPLoggerCfgManager
import jp.evvetro.android.logger.database.DoTaskTimeStore
import jp.evvetro.android.logger.device.prefs.LogHistoryPrefs
import jp.evvetro.android.logger.logging.DebugLogger

internal object TaskUtil {

    /** Callers reach the object as TaskUtil.instance. */
    val instance get() = this

    private const val TAG = "[PPLoggerTaskUtil]"
    /**
     * Fixed job IDs let cancelJob and checkLoggerJob find the jobs again, and scheduling the same
     * ID again replaces the pending job instead of adding a second one.
     */
    private const val JOB_ID_DO_TASK_NETWORK = 2432
    private const val JOB_ID_DO_TASK_NON_NETWORK = 2433
    
    /**
     * Maps each task key to the BaseTask subclass that createTaskInstance instantiates by
     * reflection.
     */
    private class TaskClassMap(private val taskUtil: TaskUtil) : HashMap<String, Class<out BaseTask>>() {
        private val serialVersionUID = 3997965925582785314L

        /**
         * A key missing from this map, such as an enabled ViewLogKeys key with no entry, makes
         * createTaskInstance return null, and callers then skip that key.
         */
        init {
            put("vl_user", FetchUserDataTask::class.java)
            put("vl_area", FetchMeshTask::class.java)
            put("delete_cache_log", DeleteLogCacheTask::class.java)
            put("send_log_task", SendLogTask::class.java)
        }
    }
    
    private val taskClassMap = TaskClassMap(this)

    /**
     * Returns the JobScheduler result code (1 for success, 0 for failure), and also returns 0 when
     * the scheduler service is missing or building or scheduling the job throws.
     */
    private fun schedulePeriodicJob(context: Context, jobId: Int, interval: Long, isRequiredNetwork : Boolean, extras: PersistableBundle?) : Int {
        DebugLogger.log(TAG+"[schedulePeriodicJob] ")
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            if (scheduler == null) {
                DebugLogger.log(TAG+"[schedulePeriodicJob] scheduler is null")
                return 0
            }
            // The job service is named by a class-name string, so renaming or moving that service
            // breaks scheduling without any compile error.
            val builder = JobInfo.Builder(jobId, ComponentName(context, "jp.evvetro.android.logger.PPLoggerJobService"))
            // Persisted jobs survive a reboot but need the RECEIVE_BOOT_COMPLETED permission;
            // without it schedule throws, the catch below logs the error and the method returns 0.
            builder.setPersisted(true)
            // Linear backoff of 30,000 ms means retries after a failed run come 30 s, 60 s, 90 s
            // and so on after the failure.
            builder.setBackoffCriteria( (30 * 1000).toLong(), JobInfo.BACKOFF_POLICY_LINEAR)
            if (Build.VERSION_CODES.N <= android.os.Build.VERSION.SDK_INT) {
                // A flex of 300,000 ms lets the job run anywhere in the last 5 minutes of each
                // period, so with the 900,000 ms interval it runs between minute 10 and minute 15.
                builder.setPeriodic(interval, 1000*60*5)          // flexTime は最小の5分
            } else {
                builder.setPeriodic(interval)            // version24 未満は指定不可
            }
            if (isRequiredNetwork) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            } else {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            }
            if (extras != null) {
                builder.setExtras(extras)
            }
            return scheduler.schedule(builder.build())
        } catch (ex: Exception) {
            DebugLogger.logError(TAG+"[schedulePeriodicJob]: ${ex.message}", ex)
        }
        return 0
    }

    /**
     * Each call creates a new instance, so no task state carries over between runs; any reflection
     * failure is logged, recorded as an error log, and turned into a null result.
     */
    private fun createTaskInstance(context: Context, taskKey : String): BaseTask? {

        var task: BaseTask? = null
        try {
            if (!taskClassMap.containsKey(taskKey)) {
                DebugLogger.log(TAG+"[getDoTaskClass] [$taskKey] is not contain.")
                return null
            }
            val taskClass = taskClassMap[taskKey]
            // newInstance needs a no-argument constructor that can be called, otherwise it throws
            // one of the exceptions caught below.
            task = taskClass!!.newInstance() as BaseTask
        } catch (e: java.lang.IllegalAccessException) {
            DebugLogger.logTaggedError("TU", "IllegalAccessException", e)
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        } catch (e: java.lang.InstantiationException) {
            DebugLogger.logTaggedError("TU", "InstantiationException", e)
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        } catch (ex: Exception) {
            DebugLogger.logTaggedError("TU", "Exception", ex)
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(ex)
            )
        }

        return task
    }
    
    /**
     * Runs one task now: a stored time that is missing or fails to parse gives previousDate null,
     * the same as a task that has never run, and a failed doTask leaves the stored time unchanged,
     * so the next attempt sees the same previousDate.
     */
    @Synchronized
    private fun doLoggerTask(context: Context, key : String, dt: java.util.Date, interval : Int){
        val task = createTaskInstance(context, key)

        if (task != null) {
            // ロガータスク実行
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            var previousDate: Date? = null
            // The !! requires the store to return a map and throws NullPointerException out of
            // this method when it returns null.
            var doTaskTimeHash = DoTaskTimeStore.getDoTaskTimes(context, "do_task_time")!!
            val timeString = doTaskTimeHash[key]
            if ( timeString != null) {
                try {
                    previousDate = fmt.parse(timeString)
                } catch (e: Exception) {
                    DebugLogger.logError(TAG+"[doLoggerTask]: ${e.message}", e)
                }
            }
            DebugLogger.log(TAG+"[doLoggerTask] key[$key] interval: $interval, 前回実行時間 : $previousDate, 実行時間: $dt")
            task.init(context, previousDate, dt, interval)
            if (task.doTask()) {
                DebugLogger.log(TAG+"[doLoggerTask] [${key}] doTask is Success.")
                // 実行時間 保持
                val strDate = fmt.format(dt.time)
                DoTaskTimeStore.setDoTaskTime(context, "do_task_time", key, strDate)
            } else {
                DebugLogger.log(TAG+"[doLoggerTask] [${key}] doTask is Failure.")
            }
        } else {
            DebugLogger.log(TAG+"[doLoggerTask] [${key}] taskClass is null.")
        }
    }

    /**
     * The bundle marks the job kind with BUNDLE_JOB_KIND 1 and sets the network flag to 0 for the
     * network job and 1 for the other; checkLoggerJob depends on this 0/1 meaning.
     */
    private fun scheduleTaskJob(context: Context, isRequiredNetwork: Boolean) {
        DebugLogger.log(TAG+"[scheduleTaskJob] タスク用Jobを登録 isNetwork : $isRequiredNetwork")

        // bundle情報として タスク種別 とネットワーク使用有無を設定
        var bundle = PersistableBundle()
        bundle.putInt("BUNDLE_JOB_KIND", 1)
        if (isRequiredNetwork) {
            bundle.putInt(
                "BUNDLE_JOB_TASK_NETWORK_FLAG",
                0
            )

            // 900*1000 = 900,000 ms, i.e. 15 minutes, which is the shortest periodic interval
            // JobScheduler accepts on current Android versions.
            val result = schedulePeriodicJob(
                context,
                JOB_ID_DO_TASK_NETWORK,
                900*1000,
                true,
                bundle
            )
            DebugLogger.log(TAG+"[scheduleTaskJob] ネットワーク必要Jobのscheduler result : $result")
        } else {
            bundle.putInt(
                "BUNDLE_JOB_TASK_NETWORK_FLAG",
                1
            )
            val result = schedulePeriodicJob(
                context,
                JOB_ID_DO_TASK_NON_NETWORK,
                900*1000,
                false,
                bundle
            )
            DebugLogger.log(TAG+"[scheduleTaskJob] ネットワーク不要Jobのscheduler result : $result")
        }
    }

    /**
     * Cancels only the job of the given kind; the other job stays scheduled.
     */
    private fun cancelTaskJob(context: Context, network: Boolean){
        DebugLogger.log(TAG+"[cancelTaskJob] isNetwork : $network")
        if(network){
            cancelJob(context, JOB_ID_DO_TASK_NETWORK)
        }else{
            cancelJob(context, JOB_ID_DO_TASK_NON_NETWORK)
        }
    }

    /**
     * 実行すべきタスクキーの集合を取得
     * ログ送信タスク/ログキャッシュ削除タスク は必ず格納
     * */
    private fun getEnabledTaskKeys(context : Context) : HashSet<String> {
        // Every ViewLogKeys key whose system value is on is added, then the two maintenance keys;
        // being a HashSet, a key present twice is kept once.
        val cfgMgr = PPLoggerCfgManager.getInstance(context)

        val tmpSet = HashSet <String>()

        for (key in ViewLogKeys.keys) {
            if (cfgMgr.getSysValue(key)) {
                try {
                    tmpSet.add(key)
                } catch (e: Exception) {
                    LogCreateHandler.createErrorLog(
                        context,
                        ExceptionConverter.fromThrowable(e)
                    )
                }
            }
        }

        try {
            tmpSet.add("delete_cache_log")
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        }
        try {
            tmpSet.add("send_log_task")
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        }
        return tmpSet
    }

    /**
     * The network job runs only the log-sending task.
     */
    private fun getNetworkTaskKeys(context : Context) : HashSet<String> {
        val tmpSet = HashSet <String>()
        try {
            tmpSet.add("send_log_task")
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        }
        return tmpSet
    }

    /**
     * ネットワーク不要なタスクキーの集合を取得
     * ログキャッシュ削除タスク は必ず格納
     * */
    private fun getNonNetworkTaskKeys(context : Context) : HashSet<String> {
        // Builds the same set as getEnabledTaskKeys except that send_log_task is not added, so the
        // sending work is done only by the network job.
        val cfgMgr = PPLoggerCfgManager.getInstance(context)

        val tmpSet = HashSet <String>()

        for (key in ViewLogKeys.keys) {
            if (cfgMgr.getSysValue(key)) {
                try {
                    tmpSet.add(key)
                } catch (e: Exception) {
                    LogCreateHandler.createErrorLog(
                        context,
                        ExceptionConverter.fromThrowable(e)
                    )
                }
            }
        }

        try {
            tmpSet.add("delete_cache_log")
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        }
        return tmpSet
    }

    /**
     * Runs the enabled tasks in random order but stops running after two have succeeded, then
     * returns the earliest next run time in epoch milliseconds, or -1 when no task gives one.
     * Example: shuffled [a, b, c] with a succeeding, b failing and c succeeding runs all three; if
     * a fourth key followed, it would only be initialised. Next times of 10:00, 09:30 and 11:00
     * return the 09:30 value.
     */
    @Synchronized
    fun updateNextRunTime(context: Context): Long {
        DebugLogger.log(TAG + "[updateDate]")
        val taskKeys = getEnabledTaskKeys(context)
        val taskKeyList = ArrayList<String>(taskKeys)

        try {
            // The shuffle keeps the same tasks from always filling the two run slots.
            Collections.shuffle(taskKeyList)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        }

        var doTaskTimeHash = DoTaskTimeStore.getDoTaskTimes(context, "do_task_time")!!
        DebugLogger.log(TAG + "[updateDate] doTaskTimeHash:$doTaskTimeHash")
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

        DebugLogger.log(TAG+"[updateDate] ランダムタスクリスト数:${taskKeyList.size}")

        // -1 is the marker for no next time found; the comparison below replaces it with the first
        // real value.
        var nearestLoggerDate = -1.toLong()
        var doLoggerTaskNum = 0

        val cfgMgr = PPLoggerCfgManager.getInstance(context)

        for (key in taskKeyList) {
            // Each key takes its own current time, and the stored run time is this per-key value.
            val cal: Calendar = Calendar.getInstance(Locale.ENGLISH)
            val dt = cal.time
            val dateStr = fmt.format(dt.time)

            // The interval key is the task key plus "_interval", e.g. "send_log_task_interval".
            val interval = cfgMgr.getCfgInterval("${key}_interval")

            var previousDate: Date? = null
            val timeString = doTaskTimeHash[key]
            if ( timeString != null) {
                try {
                    previousDate = fmt.parse(timeString)
                } catch (e: Exception) {
                    DebugLogger.logError(TAG + "[updateDate]: ${e.message}", e)
                }
            }
            DebugLogger.log(TAG + "[updateDate] key[$key] interval: $interval, 前回実行時間 : $previousDate, 実行時間: $dateStr")
            val task = createTaskInstance(context, key)
            if (task == null) {
                continue
            }
            DebugLogger.log(TAG + "[updateDate] taskName: ${task.javaClass.simpleName}")
            task.init(context, previousDate, dt, interval)
            // Because of the short-circuit, doTask is not called at all once two tasks have
            // succeeded; the task is still initialised so its next time can be worked out below.
            if (doLoggerTaskNum < 2 && task.doTask()) {
                DebugLogger.log(TAG + "[updateDate] [${key}] task実行完了.")
                doLoggerTaskNum++
                // 実行時間 保持
                DoTaskTimeStore.setDoTaskTime(context, "do_task_time", key, dateStr)
            } else {
                DebugLogger.log(TAG + "[updateDate] [${key}] 未実行 or タスク実行数上限 , doTaskNum:$doLoggerTaskNum")
            }

            // The next time is worked out for every task, whether or not it ran, so tasks that
            // were skipped still count toward the earliest time.
            val nextDate = BaseTask.calculator.calculateNextTime(task)
            if (nextDate != null) {
                if (-1.toLong() == nearestLoggerDate || nextDate.time < nearestLoggerDate) {
                    nearestLoggerDate = nextDate.time
                }
            }
        }

        DebugLogger.log(TAG + "[updateDate] nextDoTime: ${nearestLoggerDate}, 次回アラーム時間: ${fmt.format(java.util.Date(nearestLoggerDate))}")

        return nearestLoggerDate
    }

    /**
     * 指定jobIdのJobをキャンセル
     */
    fun cancelJob(context: Context, jobID: Int) {
        // Cancelling an ID that has no pending job does nothing; without a scheduler service only
        // a log line is written.
        DebugLogger.log(TAG+"[cancelJob] JobId : $jobID")
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
        scheduler?.cancel(jobID)
            ?: DebugLogger.log(TAG+"[cancelJob] scheduler is null")
    }

    /**
     * タスクスケジュール登録 *
     */
    @Synchronized
    fun doScheduleTaskJob(context: Context, isNetwork: Boolean) {
        // Registers no job: it runs the network or non-network subset immediately through
        // doLoggerTask, and uses the scheduler lookup only to return early when the service is
        // unavailable.
        DebugLogger.log(TAG + "[doScheduleTaskJob] isNetwork:$isNetwork")
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: run {
            DebugLogger.log(TAG + "[doScheduleTaskJob] scheduler is null")
            return
        }

        // The map is read here only for the log line; doLoggerTask reads the store again for each
        // key.
        val doTaskTimeHash = DoTaskTimeStore.getDoTaskTimes(context, "do_task_time")
        DebugLogger.log(TAG + "[doScheduleTaskJob] doTaskTimeHash: $doTaskTimeHash")

        val enableTaskKey = if (isNetwork) getNetworkTaskKeys(context) else getNonNetworkTaskKeys(context)

        val cfgMgr = PPLoggerCfgManager.getInstance(context)
        for (key in enableTaskKey) {
            val cal: Calendar = Calendar.getInstance(Locale.ENGLISH)
            val dt = cal.time

            val interval = cfgMgr.getCfgInterval("${key}_interval")
            doLoggerTask(context, key, dt, interval)
        }
    }

    /**
     * タスクスケジュール登録 *
     */
    @Synchronized
    fun scheduleAllTaskJob(context: Context) {
        DebugLogger.log(TAG + "[scheduleAllTaskJob]")
        // Runs every enabled task immediately, the sending task included, and then registers both
        // periodic jobs; because the job IDs are fixed, calling it again replaces the existing
        // jobs.
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: run {
            DebugLogger.log(TAG + "[scheduleAllTaskJob] scheduler is null")
            return
        }

        // Read only for logging, as in doScheduleTaskJob.
        val doTaskTimeHash = DoTaskTimeStore.getDoTaskTimes(context, "do_task_time")
        DebugLogger.log(TAG + "[scheduleAllTaskJob] doTaskTimeHash: $doTaskTimeHash")

        val enableTaskKey = getEnabledTaskKeys(context)

        var cal: Calendar

        val cfgMgr = PPLoggerCfgManager.getInstance(context)
        for (key in enableTaskKey) {
            cal = Calendar.getInstance(Locale.ENGLISH)
            val dt = cal.time

            val interval = cfgMgr.getCfgInterval("${key}_interval")
            doLoggerTask(context, key, dt, interval)
        }

        // ノットワーク必要/不要　Job 登録
        scheduleTaskJob(context, true)
        scheduleTaskJob(context, false)
    }

    /**
     * Cancels both logger jobs; other jobs of the app are left alone.
     */
    fun cancelAllJob(context: Context){
        DebugLogger.log(TAG+"[cancelAllJob]")
        cancelJob(context, JOB_ID_DO_TASK_NETWORK)
        cancelJob(context, JOB_ID_DO_TASK_NON_NETWORK)
    }

    /** 既存Job の正常性確認　*/
    fun checkLoggerJob(context: Context) {
        // Checks only jobs that are still pending, and re-registers a logger job when its last
        // start recorded in LogHistoryPrefs is more than 8 hours old; a logger job missing from
        // the pending list is not re-created here. Any exception is only logged.
        DebugLogger.log(TAG+"[checkLoggerJob] start.")
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
        if (scheduler == null) {
            DebugLogger.log(TAG+"[checkLoggerJob] scheduler is null")
        } else {
            try {
                val jObs = scheduler.allPendingJobs
                val historyPrefs = LogHistoryPrefs(context)
                DebugLogger.log(TAG+"[checkLoggerJob] Pendingジョブ数: " + jObs.size)
                for (jobInfo in jObs) {
                    DebugLogger.log(TAG+"[checkLoggerJob] $jobInfo")
                    DebugLogger.log(TAG+"[checkLoggerJob] JobID: " + jobInfo.id)
                    DebugLogger.log(TAG+"[checkLoggerJob] isPeriodic: " + jobInfo.isPeriodic)
                    DebugLogger.log(TAG+"[checkLoggerJob] isPersisted: " + jobInfo.isPersisted)
                    DebugLogger.log(TAG+"[checkLoggerJob] MinLatencyMillis: " + jobInfo.minLatencyMillis)
                    DebugLogger.log(TAG+"[checkLoggerJob] MaxExecutionDelayMillis: " + jobInfo.maxExecutionDelayMillis)
                    DebugLogger.log(TAG + "[checkLoggerJob] IntervalMillis: " + jobInfo.intervalMillis)
                    if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                        DebugLogger.log(TAG + "[checkLoggerJob] FlexMillis: " + jobInfo.flexMillis)
                    }
                    val bundle = jobInfo.extras
                    DebugLogger.log(TAG+"[checkLoggerJob] bundle:"+ bundle)
                    val jobId = jobInfo.id
                    if (jobId == TaskUtil.JOB_ID_DO_TASK_NON_NETWORK || jobId == TaskUtil.JOB_ID_DO_TASK_NETWORK) {
                        // getInt returns 0 for a missing key, so a job whose bundle lacks the flag
                        // is treated as the network job.
                        val isNetwork = bundle.getInt("BUNDLE_JOB_TASK_NETWORK_FLAG") == 0
                        DebugLogger.log(TAG+"[checkLoggerJob] Logger Task Job network: " + isNetwork)
                        // Each job kind keeps its own last start time, under the key that matches
                        // the flag.
                        val lastRunTime = historyPrefs.getJobStartDate(if (isNetwork)
                            "do_task_network_job"
                        else
                            "do_task_not_network_job"
                        )
                        val nowDate = Date().time
                        // 8時間
                        val interval = 1000 * 60 * 60 * 8
                        DebugLogger.log(TAG + "[checkLoggerJob] 前回時間 + インターバル: " + (lastRunTime + interval) + ", 現在時間: " + nowDate)
                        // Example: a last start at 00:00 and a check at 09:00 is 9 hours > 8, so
                        // the job is cancelled and scheduled again; a check at 07:00 leaves it
                        // alone.
                        if (lastRunTime + interval < nowDate) {
                            DebugLogger.log(TAG+"[checkLoggerJob] 前回のJob実行から8時間経過のためJobを再登録 : $jobId")
                            cancelTaskJob(context, isNetwork)
                            scheduleTaskJob(context, isNetwork)
                        } else{
                            DebugLogger.log(TAG+"[checkLoggerJob] ネットワーク必須有無:${isNetwork} Jobは正常動作. タスク実行/再登録は不要.")
                        }
                    }
                }
            } catch (ex: Exception) {
                DebugLogger.log(TAG+"[checkLoggerJob] error: " + ex.localizedMessage)
            }

        }
        DebugLogger.log(TAG+"[checkLoggerJob] end.")
    }
}
