/*
 * Schedules background work on Android: two persisted periodic batch jobs (one needs a network,
 * one does not), one-shot log-sending jobs, and wake-up broadcasts to PPScheduleReceiver for batch
 * runs, batch checks, reset detection and periodic S3 list fetches. On API 21 and above the work
 * goes through JobScheduler, with every job bound to PPJobService. Below that, batch runs and log
 * sends fall back to AlarmManager. Shared state lives in preferences: BatchPrefs holds the batch
 * registration times that decide whether jobs are re-registered, and SendLogJobStore records log
 * job ids so they can be cancelled later. Each checkBatchJob call rebuilds the batch jobs when a
 * stored time is older than eight hours, then arms the next one-hour check alarm.
 */
package jp.evvetro.android.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import jp.evvetro.android.tasks.PPScheduleReceiver
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.appconfig.SendLogJobStore
import java.util.Date

/**
 * The constructor is private, so instances come only from getInstance.
 */
class PPScheduleManager private constructor(private val context: Context) {
    companion object {
        /**
         * Holds the single manager. The Context given on the first getInstance call is kept, and
         * contexts passed on later calls are ignored.
         */
        private var instance: PPScheduleManager? = null

        /**
         * Synchronized so that two concurrent first calls cannot create two managers.
         */
        @Synchronized
        fun getInstance(context: Context): PPScheduleManager {
            if (null == instance) {
                instance = PPScheduleManager(context)
            }
            return instance as PPScheduleManager
        }
    }

    /**
     * Builds a persisted periodic job for PPJobService under jobId, replacing any job already
     * scheduled with that id, and returns the JobScheduler result code. A missing scheduler
     * service or any exception while building or scheduling yields RESULT_FAILURE instead of
     * propagating.
     */
    private fun schedulePeriodicJob(jobId: Int, period: Long, requiresNetwork: Boolean, extras: PersistableBundle?): Int {
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            if (null == scheduler) {
                LogUtil.logInfo("[PPScheduleManager][schedulePeriodicJob] scheduler is null")
                return JobScheduler.RESULT_FAILURE
            }
            // The service is named by a string, so renaming or moving PPJobService breaks
            // scheduling without a compile error.
            val builder = JobInfo.Builder(jobId, ComponentName(context, "jp.evvetro.android.schedule.PPJobService"))
            // Persisted jobs survive a device reboot.
            builder.setPersisted(true)
            if (Build.VERSION.SDK_INT >= 24) {
                // API 24 added the flex form. With a 900000 ms period and 5 * 60 * 1000 = 300000
                // ms flex, the job may run in the last five minutes of each fifteen-minute window.
                builder.setPeriodic(period, 5 * 60 * 1000L)
            } else {
                builder.setPeriodic(period)
            }
            if (requiresNetwork) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // when any network connection
            } else {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE) // when not required network connection
            }
            if (null != extras) {
                builder.setExtras(extras)
            }
            // schedule() returns RESULT_SUCCESS or RESULT_FAILURE, and callers compare the result
            // against RESULT_SUCCESS.
            return scheduler.schedule(builder.build())
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleManager][schedulePeriodicJob] : " + e.message, e)
        }
        return JobScheduler.RESULT_FAILURE
    }

    // ログ送信アラームのリクエストコード
    private fun getLogJobId(sendLogType: String?): Int {
        // Maps the log type to the PendingIntent request code for the pre-Lollipop send alarm.
        // Null gets its own code and IMP another, while CLICK and every other string share one
        // code, so an alarm for an unknown type replaces a pending CLICK alarm.
        if (null == sendLogType) {
            return -359
        }
        when (sendLogType) {
            "IMP" -> return -354
            "CLICK" -> return -349
        }
        return -349
    }

    /**
     * True when lastTime is more than 8 hours (28800000 ms) before now. A stored 0 counts as
     * expired, since 0 + 28800000 is below any current epoch time, and a time in the future never
     * does.
     */
    private fun isExpired(lastTime: Long, now: Long): Boolean {
        val batchJobCheckTime = 8L * 60 * 60 * 1000
        return lastTime + batchJobCheckTime < now
    }

    /**
     * One-shot counterpart of schedulePeriodicJob with the same failure handling. The job may
     * start no sooner than delay ms after it is scheduled.
     */
    private fun scheduleOneTimeJob(jobId: Int, delay: Long, requiresNetwork: Boolean, extras: PersistableBundle?): Int {
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            if (null == scheduler) {
                LogUtil.logInfo("[PPScheduleManager][scheduleOneTimeJob] scheduler is null")
                return JobScheduler.RESULT_FAILURE
            }
            val builder = JobInfo.Builder(jobId, ComponentName(context, "jp.evvetro.android.schedule.PPJobService"))
            builder.setPersisted(true)
            builder.setMinimumLatency(delay)
            if (requiresNetwork) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // when any network connection
            } else {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE) // when not required network connection
            }
            if (null != extras) {
                builder.setExtras(extras)
            }
            return scheduler.schedule(builder.build())
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleManager][scheduleOneTimeJob] : " + e.message, e)
        }
        return JobScheduler.RESULT_FAILURE
    }

    /**
     * Cancels one job by id. Failures are only logged, so callers carry on even if the cancel did
     * not happen.
     */
    private fun cancelScheduleJob(jobId: Int) {
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            if (null == scheduler) {
                LogUtil.logInfo("[PPScheduleManager][cancelScheduleJob] scheduler is null")
                return
            }
            scheduler.cancel(jobId)
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleManager][cancelScheduleJob] : " + e.message, e)
        }
    }

    /**
     * Pre-Lollipop path for log sending: a wake-up broadcast to PPScheduleReceiver at an absolute
     * wall-clock time, carrying the log type as an extra.
     */
    private fun setSendLogAlarm(sendLogType: String?, time: Long) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = "send_log_alarm"
        intent.`package` = context.packageName
        // The type takes part in Intent.filterEquals, so IMP and CLICK intents are distinct
        // PendingIntents in addition to having different request codes.
        intent.type = sendLogType
        intent.putExtra("intent_key_send_log_type", sendLogType)
        // With FLAG_UPDATE_CURRENT and an equal PendingIntent, a new call replaces the earlier
        // alarm of the same type rather than adding a second one.
        alarm.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(context, getLogJobId(sendLogType), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * Sets the batch-run alarm at an absolute time. The request code is fixed, so each call
     * supersedes the previously pending batch alarm.
     */
    private fun resetBatchAlarm(time: Long) {
        LogUtil.logInfo("[PPScheduleManager][resetBatchAlarmManagerIntent] time:" + DateUtil.formatDate(Date(time), "yyyy/MM/dd HH:mm:ss"))
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PPScheduleReceiver::class.java)
            intent.action = "jp.pp.android.schedulemanager.update.time"
            intent.`package` = context.packageName
            alarm.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(context, -334, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleManager][resetBatchAlarmManagerIntent] : " + e.message, e)
        }
    }

    /**
     * バッチJobScheduleを解除
     */
    @Synchronized
    private fun cancelBatchJob() {
        LogUtil.logInfo("[PPScheduleManager][cancelBatchJob]")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 既存のバッチJob解除
            LogUtil.logInfo("[PPScheduleManager][cancelBatchJob] バッチJobScheduleをキャンセル.")
            // Both periodic batch jobs are cancelled and their stored times zeroed. The zeros make
            // the next scheduleBatchJob register again, and they make isExpired report expiry.
            cancelScheduleJob(PPJobService.PP_JOB_ID_NOT_NETWORK_BATCH)
            cancelScheduleJob(PPJobService.PP_JOB_ID_NETWORK_BATCH)

            // 前回バッチ実行時間リセット
            LogUtil.logInfo("[PPScheduleManager][cancelBatchJob] バッチJobSchedule実行時間をクリア.")
            BatchPrefs.setBatchJobDoTime(context, 0, false) // ネットワーク未接続
            BatchPrefs.setBatchJobDoTime(context, 0, true) // ネットワーク接続
        }
    }

    /**
     * バッチJob実行確認アラームManagerをセット
     */
    private fun registerBatchJobCheckAlarm() {
        // Arms the check alarm one hour (3600000 ms) ahead. It does not repeat, so the next check
        // happens only if this is called again, as checkBatchJob does.
        LogUtil.logInfo("[PPScheduleManager][registerBatchJobCheckAlarmManager] バッチJob実行確認アラームを登録 ")
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // アラームを登録(1時間に1回バッチJob実行確認)
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = "jp.pp.android.schedulemanager.batch.job.check"
        intent.`package` = context.packageName
        // The request code is fixed, so a new registration replaces the pending check instead of
        // stacking another.
        val pendingIntent = PendingIntent.getBroadcast(context, -324, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val time = Date().time + 3600000L // 1時間後
        alarm.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
    }

    /**
     * バッチJobScheduleを解除
     */
    @Synchronized
    fun cancelAllBatchJob() {
        LogUtil.logInfo("[PPScheduleManager][cancelAllBatchJob]")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // スタート権限チェック
            val isStartPermissionsPpsdk = PermissionPreferences.isStartPermissionsPpsdk(context)
            // When the start-permission flag is false, the batch jobs are cancelled. When it is
            // true, they stay registered and only the log-send jobs are dropped.
            if (!isStartPermissionsPpsdk) {
                LogUtil.logInfo("[PPScheduleManager][cancelAllBatchJob] SDK停止はバッチJobScheduleをキャンセル.")
                cancelBatchJob()
            } else {
                LogUtil.logInfo("[PPScheduleManager][cancelAllBatchJob] リモート全停止はバッチJobScheduleをキャンセルしない.")
            }

            // 既存のログ送信Job解除
            LogUtil.logInfo("[PPScheduleManager][cancelAllBatchJob] ログ送信JobScheduleをキャンセル.")
            // Log-send jobs are cancelled in both branches.
            cancelAllSendAdjustLogJob()
        }
    }

    /**
     * 指定jobIdのJobScheduleを解除
     */
    @Synchronized
    fun cancelSendAdjustLogJob(jobId: Int) {
        LogUtil.logInfo("[PPScheduleManager][cancelSendAdjustLogJob] jobId : $jobId")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 指定jobIdのJobScheduleを解除する
            cancelScheduleJob(jobId)
            // Removing the id from the stored list keeps cancelAllSendAdjustLogJob from cancelling
            // it again.
            SendLogJobStore.removeSendLogJobId(context, jobId)
        }
    }

    /**
     * 第一引数timeに指定時刻のバッチJobをセット
     *
     * @param time バッチ実行時刻
     */
    @Synchronized
    fun scheduleBatchJob(time: Long) {
        // On API 21 and above the time argument is only logged. It is used as the alarm time only
        // on older versions.
        LogUtil.logInfo("[PPScheduleManager][scheduleBatchJob] バッチスケジュール処理 : $time")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.logInfo("[PPScheduleManager][scheduleBatchJob] 5系以上のためJobSchedulerでバッチ登録.")
            // Only the no-network timestamp decides whether to register, though both timestamps
            // are written after success.
            val lastJobDoTime: Long = BatchPrefs.getBatchJobDoTime(context, false)

            // 現在時刻
            val nowTime = Date().time
            // Registration is skipped only when the stored time is nonzero, within 8 hours
            // (28800000 ms) and not in the future. With now = 10:00, a stored 08:00 skips, 01:00
            // re-registers and 10:05 re-registers. Re-scheduling replaces the existing jobs with
            // the same ids and restarts their periods.
            LogUtil.logInfo("[PPScheduleManager][scheduleBatchJob] 登録チェック lastJobDoTime:$lastJobDoTime, nowTime:$nowTime")

            // 前回バッチJob実行確認
            if (0L != lastJobDoTime && lastJobDoTime + 28800000L >= nowTime && lastJobDoTime <= nowTime) {
                // 登録済のためバッチJobScheduleの再登録(上書き)をしない
                LogUtil.logInfo("[PPScheduleManager][scheduleBatchJob] バッチJobSchedule登録済のため、リセット不要.")
            } else {
                // 初回登録 or 前回Job実行から8時間以上経過 or 前回Job実行が未来時間
                LogUtil.logInfo("[PPScheduleManager][scheduleBatchJob] バッチJobSchedule新規登録 or 前回Job実行から8時間以上経過 or 前回Job実行が未来時間.")

                // バッチJobScheduleを登録
                val extrasNetwork = PersistableBundle()
                // The network flag in the extras lets PPJobService tell which of the two batch
                // jobs is running.
                extrasNetwork.putInt(PPJobService.BUNDLE_JOB_TASK_NETWORK_FLAG, PPJobService.JOB_NETWORK_FLAG_TRUE)
                val registerNetwork = schedulePeriodicJob(PPJobService.PP_JOB_ID_NETWORK_BATCH, 900000L, true, extrasNetwork)
                val extrasNoNetwork = PersistableBundle()
                extrasNoNetwork.putInt(PPJobService.BUNDLE_JOB_TASK_NETWORK_FLAG, PPJobService.JOB_NETWORK_FLAG_FALSE)
                val registerNoNetwork = schedulePeriodicJob(PPJobService.PP_JOB_ID_NOT_NETWORK_BATCH, 900000L, false, extrasNoNetwork)
                // Follow-up alarms and timestamps are written only if both jobs registered.
                // Otherwise the stored times stay 0, old or in the future, so the next call tries
                // again.
                if (JobScheduler.RESULT_SUCCESS == registerNetwork && JobScheduler.RESULT_SUCCESS == registerNoNetwork) {
                    LogUtil.logInfo("[PPScheduleManager][scheduleBatchJob] 各バッチJobSchedule登録成功")

                    // ログ送信のためにJobScheduler登録後、1分後に再度バッチ実行セット
                    LogUtil.logInfo("[PPScheduleManager][scheduleBatchJob] JobScheduler登録の1分後、ログ送信のためにバッチ実行をセット")
                    // One minute (60000 ms) after registration, a batch alarm fires so that logs
                    // go out without waiting for the first periodic run.
                    resetBatchAlarm(Date().time + 60000L)

                    // バッチJob実行確認アラームをセット
                    registerBatchJobCheckAlarm()

                    // 前回バッチJob実行時間を保存
                    BatchPrefs.setBatchJobDoTime(context, nowTime, true) // ネットワーク接続
                    // Both timestamps get the same nowTime. A later scheduleBatchJob within 8
                    // hours therefore skips, and checkBatchJob sees neither time as expired.
                    BatchPrefs.setBatchJobDoTime(context, nowTime, false) // ネットワーク未接続
                } else {
                    // 各バッチJobScheduleが登録に失敗
                    LogUtil.logInfo("[PPScheduleManager][scheduleBatchJob] バッチJobSchedule登録失敗")
                }
            }
        } else {
            // 4系以下AlarmManageで動作
            LogUtil.logInfo("[PPScheduleManager][scheduleBatchJob] 4系のためAlarmManagerでバッチ登録.")
            // Before Lollipop, the batch runs from a single alarm at the given time.
            resetBatchAlarm(time)
        }
    }

    /**
     * 第一引数sendLogTypeに指定したタイプの即時ログをJobScheduleで送信
     *
     * @param sendLogType 送信するログのタイプ。IMP:インプレッション、CLICK:クリック
     * @param sendTime 送信時間
     */
    @Synchronized
    fun scheduleSendAdjustLogJob(sendLogType: String?, sendTime: Long) {
        LogUtil.logInfo("[PPScheduleManager][scheduleSendAdjustLogJob] 即時ログの送信スケジュール処理")
        LogUtil.logInfo("[PPScheduleManager][scheduleSendAdjustLogJob] sendLogType : $sendLogType, time : $sendTime")

        // IMP gets its own job id, while CLICK, null and any other type use the CLICK id. A new
        // request therefore replaces a pending job of the same kind.
        var sendLogJobId = PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_CLICK
        if ("IMP" == sendLogType) {
            sendLogJobId = PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_IMP
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val nowTime = Date().time

            // 送信までの時間を算出
            val delay: Long = sendTime - nowTime;
            // The delay is sendTime minus the current time. For example, a sendTime 30000 ms ahead
            // gives a 30000 ms minimum latency.
            LogUtil.logInfo("[PPScheduleManager][scheduleSendAdjustLogJob] 現在時刻:$nowTime, 送信時刻:$sendTime");
            LogUtil.logInfo("[PPScheduleManager][scheduleSendAdjustLogJob] 即時ログの送信までの時間:$delay");

            val extras = PersistableBundle()
            extras.putString("intent_key_send_log_type", sendLogType) // 送信ログタイプ
            LogUtil.logInfo("[PPScheduleManager][scheduleSendAdjustLogJob] sendLogJobId:$sendLogJobId")
            val register = scheduleOneTimeJob(sendLogJobId, delay, true, extras)
            if (JobScheduler.RESULT_SUCCESS != register) {
                LogUtil.logInfo("[PPScheduleManager][scheduleSendAdjustLogJob] 即時ログの送信のJobSchedule登録失敗")
                // Returning here skips saving the id, so SendLogJobStore lists only jobs that
                // JobScheduler accepted.
                return
            }
            LogUtil.logInfo("[PPScheduleManager][scheduleSendAdjustLogJob] 即時ログの送信のJobSchedule登録成功")
        } else {
            LogUtil.logInfo("[PPScheduleManager][scheduleSendAdjustLogJob] 4系のためAlarmManagerで登録.")
            // This alarm uses the request codes from getLogJobId, not the job ids chosen above.
            setSendLogAlarm(sendLogType, sendTime)
        }

        // JobIdを保存
        SendLogJobStore.saveSendLogJobId(context, sendLogJobId, sendTime, sendLogType)
    }

    /**
     * 保存しているログ送信JobScheduleを全て解除する
     */
    @Synchronized
    fun cancelAllSendAdjustLogJob() {
        LogUtil.logInfo("[PPScheduleManager][cancelAllSendAdjustLogJob]")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.logInfo("[PPScheduleManager][cancelAllSendAdjustLogJob] ログ送信JobScheduleをキャンセル.")

            // Cancels every id recorded by scheduleSendAdjustLogJob, then clears the list so that
            // stale ids are not cancelled twice.
            val jobIdList = SendLogJobStore.getSendLogJobIdList(context)
            LogUtil.logInfo("[PPScheduleManager][cancelAllSendAdjustLogJob] jobIdList.size:" + jobIdList.size);
            for (jobId in jobIdList) {
                LogUtil.logInfo("[PPScheduleManager][cancelAllSendAdjustLogJob] キャンセルjobId:$jobId")
                cancelScheduleJob(jobId)
            }

            SendLogJobStore.clearSendLogJobIds(context)
        }
    }

    /**
     * 端末リセット検出用バッチアラームManager設定
     * @param time 端末リセット検出実行時刻
     */
    fun registerDetectResetAlarm(time: Long): Boolean {
        // Returns false instead of throwing if the alarm cannot be set. The fixed request code
        // makes each call replace the previous reset-detection alarm.
        return try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PPScheduleReceiver::class.java)
            intent.action = "detect_reset_alarm"
            intent.`package` = context.packageName
            val requestCode = -344
            val pIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarm.set(AlarmManager.RTC_WAKEUP, time, pIntent)
            true
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleManager][registerDetectResetAlarmManager] : " + e.message, e)
            false
        }
    }

    /**
     * Reads both stored batch times and, if either is 0 or older than 8 hours, cancels and
     * re-registers the batch jobs. cancelBatchJob zeroes the times first, which forces
     * scheduleBatchJob past its skip check. Synchronized methods are re-entrant on the same
     * monitor, so calling them from here does not deadlock.
     */
    @Synchronized
    fun checkBatchJob() {
        // 5系未満は何もしない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.logInfo("[PPScheduleManager][checkBatchJob] 5系未満は何もしない.")
            return
        }

        try {
            // Any exception in this block is logged, and it also skips re-arming the hourly check
            // alarm at the end of the block.
            val nowTime = Date().time
            // 前回Job実行時間を取得
            val lastJobDoTime: Long = BatchPrefs.getBatchJobDoTime(context, true)
            val notNetwork: Long = BatchPrefs.getBatchJobDoTime(context, false)
            LogUtil.logInfo("[PPScheduleManager][checkBatchJob] PPSDKJob(ネットワーク有), lastJobDoTime:" + DateUtil.formatMillis(lastJobDoTime, "yyyy/MM/dd HH:mm:ss.SSS"))
            LogUtil.logInfo("[PPScheduleManager][checkBatchJob] PPSDKJob(ネットワーク無), lastJobDoTime:" + DateUtil.formatMillis(notNetwork, "yyyy/MM/dd HH:mm:ss.SSS"))
            var isExpiredService = false

            // 前回バッチJob実行確認
            if (isExpired(lastJobDoTime, nowTime) || isExpired(notNetwork, nowTime)) {
                isExpiredService = true
                LogUtil.logInfo("[PPScheduleManager][checkBatchJob] 前回のJob実行から8時間以上経過")
            }

            // JobSchedule再登録
            if (isExpiredService) {
                LogUtil.logInfo("[PPScheduleManager][checkBatchJob] Jobを再登録")
                cancelBatchJob()
                // nowTime matters only on the pre-Lollipop path, which this method never reaches.
                scheduleBatchJob(nowTime)
            }

            // バッチJob実行確認アラームをセット(1時間ごとにチェック)
            registerBatchJobCheckAlarm()
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleManager][checkBatchJob] : " + e.message, e)
        }
    }

    /**
     * S3リスト定期取得アラームセット
     */
    fun registerGetS3ListAlarm(): Boolean {
        // The alarm fires at the last stored request time plus the configured interval. For
        // example, a request at T with a 3600000 ms interval gives T + 3600000. A sum already in
        // the past makes AlarmManager deliver the broadcast at once.
        return try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PPScheduleReceiver::class.java)
            intent.action = "get_s3_list_alarm" // Intent アクション
            intent.`package` = context.packageName
            // The fixed request code means each call replaces the pending S3 list alarm rather
            // than adding another.
            val pIntent = PendingIntent.getBroadcast(context, -364, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            var time = BatchPrefs.getS3ListRequestTime(context)
            time += AppConfigPreferences.getS3ListUpdateInterval(context)
            LogUtil.logInfo("[PPScheduleManager][registerGetS3ListAlarmManager] S3定期取得アラーム時間:" + DateUtil.formatMillis(time, "yyyy/MM/dd HH:mm:ss.SSS"));
            alarm.set(AlarmManager.RTC_WAKEUP, time, pIntent)
            true
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleManager][registerGetS3ListAlarmManager] : " + e.message, e)
            false
        }
    }

}
