package jp.evvetro.android.logger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar
import java.util.Locale
import jp.evvetro.android.logger.logging.DebugLogger
import jp.evvetro.android.util.DateUtil

object AlarmScheduler {

    /** Callers reach the scheduler as AlarmScheduler.instance. */
    val instance get() = this

    /**
     * Job生存監視用Alarmを登録する
     */
    fun registerJobCheckAlarm(context: Context) {
        val systemCal = Calendar.getInstance(Locale.ENGLISH)
        // Sets the next check for one hour (3600000 ms) from now.
        val nextCheckTime = systemCal.timeInMillis + 3600000L

        DebugLogger.log(
                "[PPLoggerReceiverControl][registerJobCheckAlarm]JobCheckAlarm nextCheckTime: "
                        + DateUtil.formatMillis(nextCheckTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        )

        val intent = Intent("jp.evvetro.android.logger.action.PP_LOGGER_ACTION")
        intent.setPackage(context.packageName)
        intent.putExtra("job_check_alarm", true)
        // Request code -4360 keeps this PendingIntent separate from the -3250 one in sendIntent.
        // Extras are not part of intent matching, so without it the two alarms would replace each
        // other.
        val pendingIntent = PendingIntent.getBroadcast(
                context,
                -4360,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Setting an alarm with an equal PendingIntent replaces the pending one, so there is at
        // most one job-check alarm.
        am.set(AlarmManager.RTC_WAKEUP, nextCheckTime, pendingIntent)
    }

    /**
     * Schedules one broadcast at an absolute wall-clock time in ms. A later call replaces the
     * earlier alarm instead of adding another.
     */
    fun sendIntent(context: Context, time: Long) {
        DebugLogger.log("[PPLoggerReceiverControl][sendIntent]sendIntent time: " + DateUtil.formatNow("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
        val intent = Intent("jp.evvetro.android.logger.action.PP_LOGGER_ACTION")
        intent.setPackage(context.packageName)

        // PendingIntentを作成
        val pIntent = PendingIntent.getBroadcast(context, -3250, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // AlarmManagerに登録
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.set(AlarmManager.RTC_WAKEUP, time, pIntent)
    }

    fun sendIntentNow(context: Context) {
        val gval = Calendar.getInstance(Locale.ENGLISH)
        sendIntent(context, gval.timeInMillis)
    }

    fun cancelSendIntent(context: Context) {
        val intent = Intent("jp.evvetro.android.logger.action.PP_LOGGER_ACTION")
        intent.setPackage(context.packageName)

        // PendingIntentを作成
        val pIntent = PendingIntent.getBroadcast(context, -3250, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // AlarmManagerから解除
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pIntent)
    }
}
