/*
 * Shows push notices in the status bar and announces them to the app by broadcast.
 * issueNotification rejects data without a title or message, then posts a task to the notification
 * thread. That task holds a wake lock, parses noticeId to a Long and, in develop builds, appends a
 * history entry to shared preferences. Unless the app handles push display itself, it builds a
 * PendingIntent to PPNotificationService, passes it to buildNotification and posts the result. It
 * then broadcasts PUSH_NOTIFICATION and records an impression log. buildNotification and
 * issueNotification must use the same channel id string, and PPNotificationService reuses
 * sendNotificationActionBroadcast when a notice is opened.
 */
package jp.evvetro.android.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import jp.evvetro.android.PPSettingsManager
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.SharedPrefsAccessor
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.PPMainHandlerThreadTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.util.PhoneNumberUtil
import jp.evvetro.android.util.WakeLockUtil

/**
 * 通知バーに表示を行う.<br></br>
 */
internal object NotificationCreator {
    /**
     * 通知を作成
     * @param context Context
     * @param intent 通知時のPendingIntent
     * @param data 通知データ
     * @return 通知
     */
    private fun buildNotification(context:Context, intent: PendingIntent, data: NotificationData): Notification {
        LogUtil.logInfo("[PPNotificationCreator][createNotification]")
        val builder = NotificationCompat.Builder(context)
        builder
            .setTicker(data.title)

        // In develop builds the title is prefixed, so "Sale" becomes "(PP2)Sale". The non-null
        // assertion holds when called from issueNotification, which has already rejected an empty
        // title.
        var title: String? = null
        if (AppMeta.isSdkDevelop(context)) {
            title = data.title!!
            title = StringBuilder().append("(PP2)").append(title).toString()
        } else {
            title = data.title
        }
        builder.setContentTitle(title)
        builder.setContentText(data.message)
        // Default sound and vibration are requested only on API 17 and above; older devices post
        // the notification silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        }
        builder.setContentIntent(intent)

        // 通知の小さいアイコンを取得
        var iconId = PPSettingsSharedPreferences.getNotificationSmallIcon(context)
        // If the configured small icon resource cannot be loaded, the app's own icon is used, so
        // the notification always gets some small icon.
        if (!isDrawableAvailable(context, iconId)) {
            iconId = PackageUtil.getAppIconId(context)
        }
        builder!!.setSmallIcon(iconId)

        // 大きいアイコンを取得
        val largeIconResId: Int = PPSettingsSharedPreferences.getNotificationLargeIcon(context)
        // The large icon is optional and is set only when its resource id resolves to a drawable.
        if (isDrawableAvailable(context, largeIconResId)) {
            builder!!.setLargeIcon(BitmapFactory.decodeResource(context.resources, largeIconResId))
        }
        // Auto-cancel removes the notification from the bar once the user taps it.
        builder!!.setAutoCancel(true)

        // Android Oに対応
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must equal the channel that issueNotification creates on API 26 and above,
            // or the notification is not attached to that channel.
            builder.setChannelId("jp.evvetro.android.NotificationChannelId")
        }

        return builder.build()
    }

    /**
     * Loads the drawable only to test whether it exists. Any exception, such as an unknown or zero
     * id, is logged and yields false. API 21 and above use the theme-aware overload with a null
     * theme.
     */
    private fun isDrawableAvailable(context: Context, id: Int): Boolean {
        var isExist: Boolean
        isExist = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.resources.getDrawable(id, null)
            } else {
                context.resources.getDrawable(id)
            }
            true
        } catch (ex: Exception) {
            LogUtil.logInfo("[PPNotificationCreator][isExistDrawable] drawable not found: " + ex.message)
            false
        }

        LogUtil.logInfo("[PPNotificationCreator][isExistDrawable] : $isExist")
        return isExist
    }

    /**
     * 通知の表示/開封イベントを発行する.
     * @param action イベントの種類
     * @param notificationId 通知ID
     * @param title 通知タイトル
     * @param message 通知メッセージ
     * @param uri 開封URI
     * @param startDate イベントの開始日
     * @param endDate イベントの終了日
     */
    fun sendNotificationActionBroadcast(context: Context, action: String, notificationId: String, title: String?
                                        , message: String? , uri: String? , startDate: String?, endDate: String?, extraData: String?) {
        // Setting the package limits delivery to receivers inside this app.
        val intent = Intent("jp.evvetro.android.notification.PP_NOTIFICATION_ACTION")
        intent.`package` = context.packageName
        intent.putExtra("notification_action_type", action)
        intent.putExtra("notification_id", notificationId)
        intent.putExtra("notification_title", title)
        intent.putExtra("notification_message", message)
        intent.putExtra("notification_url", uri)
        // Title, message and url are always put, even when null, while the dates and extra data
        // are added only when non-null.
        if (startDate != null) {
            intent.putExtra("notification_start_date", startDate)
        }
        if (endDate != null) {
            intent.putExtra("notification_end_date", endDate)
        }
        if(extraData != null){
            intent.putExtra("notification_extra_data", extraData)
        }

        LogUtil.logInfo("[PPNotificationCreator][sendNotificationActionBroadcastIntent] runnable sendBroadcast. action:$action, notice_id:$notificationId")
        context.sendBroadcast(intent)
    }

    /**
     * 通知バーを表示する.<br></br>
     * @param context Context
     * @param data 通知I
     * @param timeSeriesExtractionCode 時系列状況取得コード
     * @param extractedCoordinateDistanceCode 抽出された座標と現在地の距離コード
     * @param locationCheckIntervalCode 現在地取得コード
     */
    fun issueNotification(context: Context, data: NotificationData?, timeSeriesExtractionCode: String?, extractedCoordinateDistanceCode: String?, locationCheckIntervalCode: String?) {
        // Null data or an empty title or message returns silently, and nothing is posted to the
        // thread.
        if (null == data || TextUtils.isEmpty(data.title) || TextUtils.isEmpty(data.message)) {
            return
        }

        // Runs on the notification thread. The finally block releases the wake lock on every exit,
        // including the early returns below.
        val runnable = Runnable {
            var wakeLock: PowerManager.WakeLock? = null
            try {
                wakeLock = WakeLockUtil.acquireWakeLock(context, NotificationCreator::class.java)

                // A noticeId rejected by PhoneNumberUtil.isPhoneNumber ends the task with no
                // notification, broadcast or log.
                if (!PhoneNumberUtil.isPhoneNumber(data.noticeId)) {
                    return@Runnable
                }

                var notificationId: Long
                try {
                    // 通知IDはnumber型である
                    notificationId = data.noticeId.toLong()
                } catch (ex: NumberFormatException) {
                    LogUtil.logInfo(javaClass.name + " issueNotification can not parse notice id.")
                    return@Runnable
                }

                // Develop版の履歴を残す
                if (AppMeta.isSdkDevelop(context)) {
                    // Develop builds prepend the stored log, with a missing value treated as
                    // empty, so each notice adds one timestamped block to a string that only
                    // grows.
                    val calendarStr = "\u3010(PP) 表示時刻\u3011 " + DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS")

                    var notifyLog: String = calendarStr + "\n" + "noticeId:" + data.noticeId + "\n" + "title:" + data.title + "\n" + "message:" + data.message + "\nurl:" + data.url + "\n\n"
                    notifyLog = (SharedPrefsAccessor.getString2(context, "dummy_pref_data", "dummy_notify_log") ?: "") + notifyLog
                    SharedPrefsAccessor.putString(context, "dummy_pref_data", "dummy_notify_log", notifyLog)
                }

                // When the app declares custom push notifications, no system notification is
                // posted, but the broadcast and impression log below still run.
                if(false == AppMeta.isCustomPushNotification(context)) {
                    // PendingIntent作成のプライベートクラス
                    val notificationIntent = Intent(context.applicationContext, PPNotificationService::class.java)
                    // These extras are read back by PPNotificationService.onStartCommand when the
                    // user taps the notification.
                    notificationIntent.putExtra("notification_receiver", notificationId)
                    notificationIntent.putExtra("notification_url", data.url)
                    notificationIntent.putExtra("notification_title", data.title)
                    notificationIntent.putExtra("notification_message", data.message)
                    // toInt keeps only the low 32 bits of the id, so 42 stays 42 while larger ids
                    // wrap. A distinct request code keeps each notice's PendingIntent separate,
                    // and FLAG_ONE_SHOT lets it fire only once.
                    val requestCode = notificationId.toInt()
                    val pendingIntent = PendingIntent.getService(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

                    // 通知を作成
                    val mBuilder = buildNotification(context, pendingIntent, data)
                    // 通知バーに表示(requestCode === ノーティフィケーションID)
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    // Android Oに対応
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channelName = PPSettingsManager.getNotificationChannelName(context)
                        // Created before notify on every call so that the channel named in
                        // buildNotification exists. The channel uses default importance and
                        // private lock-screen visibility.
                        val mChannel = NotificationChannel("jp.evvetro.android.NotificationChannelId", channelName, NotificationManager.IMPORTANCE_DEFAULT)

                        mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                        // Configure the notification channel.

                        notificationManager.createNotificationChannel(mChannel)
                    }

                    // The shown id is requestCode plus 777777, so notice 12 is shown as 777789,
                    // and a later notice with the same id replaces it.
                    notificationManager.notify(requestCode + 777777, mBuilder)
                    LogUtil.logInfo("[PPNotificationCreator][issueNotification] 通知バーに通知発行. notificationId : $notificationId")
                }

                // This broadcast is sent whether or not a bar notification was posted above.
                sendNotificationActionBroadcast(context, "PUSH_NOTIFICATION", notificationId.toString(), data.title, data.message, data.url, data.startDate, data.endDate, data.extraData)

                // Urgent notices are logged as impression with visit, other notices as a plain
                // impression, and both use the source "local".
                if (!data.urgent) {
                    // ログに行動コードを追加
                    LogCreateHandler.instance.createImpressionLog(context, data.noticeId, data.title, data.message, "local"
                        , timeSeriesExtractionCode, extractedCoordinateDistanceCode, locationCheckIntervalCode)
                } else {
                    LogCreateHandler.instance.createImpressionWithVisitLog(context, data.noticeId, data.title, data.message, "local"
                        , timeSeriesExtractionCode, extractedCoordinateDistanceCode, locationCheckIntervalCode)
                }
            } catch (ex: Exception) {
                // Exceptions are logged and swallowed, so a failure in one notice does not reach
                // the thread that runs the task.
                LogUtil.logException("[PPNotificationCreator][issueNotification] run : " + ex.message, ex)
            } finally {
                WakeLockUtil.releaseWakeLock(NotificationCreator::class.java, wakeLock)
            }
        }

        // issueNotification returns right away, and all the work happens later on the notification
        // thread.
        PPMainHandlerThreadTask.getInstance(context).postToNotificationThread(runnable)
    }
}
