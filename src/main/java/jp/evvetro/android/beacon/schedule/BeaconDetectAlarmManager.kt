/*
 * Schedules and cancels exact wake-up alarms that broadcast to PPScheduleReceiver. There is one
 * alarm slot per action string: "beacon_detect_alarm", "beacon_interval_alarm" and
 * "beacon_depart_alarm". Callers reach the class through the synchronized getInstance singleton,
 * and every public method goes through the cached AlarmManager. The detect and interval setters
 * each cancel both of those two actions before arming their own, so at most one of the pair is
 * left pending after either runs. The depart alarm is handled on its own, and cancelBeaconAlarms
 * leaves it in place.
 */
package jp.evvetro.android.beacon.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import jp.evvetro.android.tasks.PPScheduleReceiver
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.AlarmPrefs

class BeaconDetectAlarmManager private constructor() {

    /**
     * Filled lazily on the first getAlarmManager call and reused afterwards; the Context passed on
     * later calls is not consulted again.
     */
    private var alarmManager: AlarmManager? = null


    /**
     * PPScheduleReceiverのPendingIntentを生成
     * @param context Context
     * @param action String
     * @return PendingIntent
     */
    private fun createReceiverIntent(context: Context, action: String): PendingIntent {
        // The three alarms differ only in the action set here, since request code 0 and the
        // receiver class are the same for all of them. Each call builds a new PendingIntent, and
        // FLAG_IMMUTABLE keeps the broadcast Intent from being filled in by whoever fires it.
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = action
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }


    /**
     * AlarmManager_取得
     * @param context context
     * @return AlarmManager
     */
    @Synchronized
    private fun getAlarmManager(context: Context): AlarmManager{

        if (alarmManager == null) {
            alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }

        return alarmManager!!
    }

    /**
     * ビーコン検知・インターバルのアラームを削除
     * @param context Context
     */
    fun cancelBeaconAlarms(context: Context) {

        LogUtil.logInfo("[PPBeaconDetectAlarmManager][addNewTagSessionInfo] ビーコン検知スケジュールを完全停止.")

        getAlarmManager(context).also {
            it.cancel(createReceiverIntent(context, "beacon_detect_alarm"))
            it.cancel(createReceiverIntent(context, "beacon_interval_alarm"))
        }
    }


    /**
     * ビーコン検知実行アラームのセット
     * @param context context
     * @param alarmTimer 次回起動時刻
     */
    fun setDetectSchedule(context: Context, alarmTimer: Long) {

        LogUtil.logInfo("[PPBeaconDetectAlarmManager][setBeaconDetectSchedule] ビーコン検知実行スケジュールを設定.")

        // Both actions are cancelled first, so a pending interval alarm is dropped when the detect
        // alarm takes over. alarmTimer goes to setExact unchanged, so it must be a wall-clock time
        // in milliseconds, as RTC_WAKEUP expects.
        getAlarmManager(context).also {
            // Alarmのクリア
            it.cancel(createReceiverIntent(context, "beacon_detect_alarm"))
            it.cancel(createReceiverIntent(context, "beacon_interval_alarm"))
            // Alarmのセット
            it.setExact(AlarmManager.RTC_WAKEUP, alarmTimer, createReceiverIntent(context, "beacon_detect_alarm"))
        }
    }


    /**
     * 離脱判定用のアラームをセットする
     * @param context context
     */
    fun setDepartSchedule(context: Context) {

        // アラーム_フラグON
        AlarmPrefs.setBeaconDepartAlarmFlag(context, true)

        // The depart flag in AlarmPrefs has already been switched on above, before the alarm is
        // armed, and nothing in this class switches it off.
        LogUtil.logInfo("[PPBeaconDetectAlarmManager][setBeaconDepartSchedule] ビーコンのDepart判定用スケジュールを設定.")

        // 10秒後にアラームがセットされるようにする
        getAlarmManager(context).also {
            // Alarmのクリア
            it.cancel(createReceiverIntent(context, "beacon_depart_alarm"))
            // Alarmのセット
            it.setExact(AlarmManager.RTC_WAKEUP, DateUtil.nowPlusSeconds(10), createReceiverIntent(context, "beacon_depart_alarm"))
        }
    }


    /**
     * ビーコンインターバル実行アラームのセット
     * @param context context
     * @param alarmTimer 次回起動時刻
     */
    fun setDetectIntervalSchedule(context: Context, alarmTimer: Long) {

        LogUtil.logInfo("[PPBeaconDetectAlarmManager][setBeaconDetectIntervalSchedule] ビーコン検知インターバルスケジュールを設定.")

        // Mirror of setDetectSchedule: the same two cancels run, but the interval action is the
        // one armed.
        getAlarmManager(context).also {
            // Alarmのクリア
            it.cancel(createReceiverIntent(context, "beacon_detect_alarm"))
            it.cancel(createReceiverIntent(context, "beacon_interval_alarm"))
            // Alarmのセット
            it.setExact(AlarmManager.RTC_WAKEUP, alarmTimer, createReceiverIntent(context, "beacon_interval_alarm"))
        }
    }


    // シングルトンクラス
    companion object {

        // BeaconDetectAlarmManagerのシングルトンインスタンス
        private var instance: BeaconDetectAlarmManager? = null

        /**
         * Synchronized so that concurrent first calls cannot each build their own instance.
         */
        @Synchronized
        fun getInstance(): BeaconDetectAlarmManager {
            if (instance == null) {
                instance = BeaconDetectAlarmManager()
            }
            return instance as BeaconDetectAlarmManager
        }
    }
}
