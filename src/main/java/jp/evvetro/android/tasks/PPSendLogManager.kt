/*
 * Picks a randomly delayed send time for each SEND log type and sends that type's logs once the
 * time has passed. saveAndSendLog reuses the send time already stored in SendLogJobStore for the
 * type, or picks now plus 0 to 1800 seconds and asks PPScheduleManager to schedule a job for it.
 * confirmSendAdjustmentLog later walks the stored jobs. It sends the logs of each type whose time
 * has passed through SendNetworkManager and cancels that job, and it schedules the other jobs
 * again.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.os.Build
import jp.evvetro.android.appconfig.AlarmPrefs
import jp.evvetro.android.appconfig.SendLogJobStore
import jp.evvetro.android.log.SendNetworkManager
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil
import java.util.Calendar
import java.util.Random
import java.util.TimeZone

class PPSendLogManager
/**
 * Keeps the Context from the first getInstance call for the life of the singleton.
 */
private constructor(private val context: Context) // ユーティリティクラスなのでsingletonでアクセス可能にしておく
{

    /**
     * SENDログ送信時刻をランダム秒調整
     * 0～1800秒
     */
    private val sendLogAdjustmentTime: Long
        get() {
            // Each read gives a new value. nextInt(1801) yields 0 to 1800 inclusive; for example,
            // 600 at 12:00:00 gives 12:10:00, returned as epoch milliseconds.
            val rand = Random()
            // 0～1800秒
            val randSec = rand.nextInt(1801)
            val calendar = Calendar.getInstance(TimeZone.getDefault())
            calendar.add(Calendar.SECOND, randSec)
            LogUtil.logInfo("[PPSendLogManager]SendLogAdjustmentTime : " + calendar.time)

            return calendar.timeInMillis
        }

    /**
     * SENDログの送信確認
     * 保持したSENDログの送信時刻と現在時刻を比べて
     * 送信時刻を過ぎていれば送信し、過ぎていなければ再度スケジュールする
     */
    fun confirmSendAdjustmentLog() {
        LogUtil.logInfo("[PPSendLogManager][confirmSendAdjustmentLog]")
        // Runs only on API 21 (Lollipop) and above. On older versions stored jobs are left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val sendLogJobItems = SendLogJobStore.getSendLogJobItems(context)
            // The current time is read once, so every job in the loop is compared against the same
            // moment.
            val timeMillis = System.currentTimeMillis()
            for (item in sendLogJobItems) {
                val jobId = item.jobId
                val sendEndTime = item.sendTime
                val logType = item.logType
                LogUtil.logInfo("[PPSendLogManager][confirmSendAdjustmentLog] jobId: $jobId, 送信時間: $sendEndTime, ログ種別: $logType")

                // 現在時刻が送信時間より進んでいる場合
                if (timeMillis > sendEndTime) {
                    // Sends all logs of this type, then cancels the job whatever the result.
                    val ret = SendNetworkManager.getOrCreate(context).sendLogs(logType)
                    LogUtil.logInfo("[PPSendLogManager][confirmSendAdjustmentLog] jobId: $jobId, 送信時間時間が過ぎているので送信 [結果]: $ret")
                    PPScheduleManager.getInstance(context).cancelSendAdjustLogJob(jobId)
                } else {
                    val manager = PPScheduleManager.getInstance(context)
                    // Jobs that are not yet due are scheduled again with their stored send time,
                    // not a new random one.
                    manager.scheduleSendAdjustLogJob(logType!!, sendEndTime)
                }
            }
        } else {
            LogUtil.logInfo("[PPSendLogManager][confirmSendAdjustmentLog] 4系以下は関係ないので何もしない")
        }
    }

    /**
     * SEND系ログの送信で同時刻の重複の判断処理
     *
     * @param sendLogType
     * @param logTime
     * @param logData
     */
    fun saveAndSendLog(sendLogType: String, logTime: Long, logData: String?): Boolean {
        // Lookup and scheduling happen under the companion lock, the same lock getInstance uses,
        // so calls from different threads run one at a time.
        synchronized(lock) {
            try {
                val logConfigItems = SendLogJobStore.getSendLogJobItems(context)
                var sendEndTime: Long = 0
                var isExist = false
                for (item in logConfigItems) {
                    val logType = item.logType
                    if (logType == sendLogType) {
                        // 送信時刻を取得
                        sendEndTime = item.sendTime
                        isExist = true
                        // The first stored item with a matching type supplies the send time.
                        break
                    }
                }
                if (!isExist) {
                    // Only a type with no stored job gets a new random time and a newly scheduled
                    // job. A later log of the same type that finds the type's stored job reuses
                    // its time.
                    sendEndTime = sendLogAdjustmentTime
                    PPScheduleManager.getInstance(context).scheduleSendAdjustLogJob(sendLogType, sendEndTime)
                }
                // In develop SDK builds, the chosen send time and the log are also saved through
                // AlarmPrefs.
                if (AppMeta.isSdkDevelop(context)) {
                    AlarmPrefs.saveSendLogAlarmInfo(context, sendEndTime, sendLogType, logTime, logData)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Returns false on any exception. True means a send time was found or scheduled.
                return false
            }

        }
        return true
    }

    companion object {
        private var instance: PPSendLogManager? = null
        /**
         * Guards both singleton creation and saveAndSendLog.
         */
        private val lock = Any()

        @Synchronized
        fun getInstance(context: Context): PPSendLogManager {
            synchronized(lock) {
                if (instance == null) {
                    instance = PPSendLogManager(context)
                }

                return instance as PPSendLogManager
            }
        }
    }
}
