/*
 * Handles a tap on a notification posted by NotificationCreator, whose PendingIntent starts this
 * service with the notice id, url, title and message as extras. It opens the url in a viewer
 * unless the app handles opening itself, and broadcasts OPEN_NOTIFICATION through
 * NotificationCreator. It then queues a click log and an opened-count update on the log-create
 * thread and stops itself.
 */
package jp.evvetro.android.notification

import android.app.Service
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.text.TextUtils
import jp.evvetro.android.beacon.db.NotificationDataOperator
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.PPMainHandlerThreadTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil

/**
 * バーに表示された通知が開封された時に呼び出されるサービス.<br></br>
 * すぐに処理を行い、サービスは停止する.<br></br>
 */
class PPNotificationService : Service() {
    /**
     * Returning null means clients cannot bind; the service works only through start requests.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries no notice, so the service stops that start request and asks not to
        // be restarted.
        if (intent == null) {
            stopSelf(startId)
            return Service.START_NOT_STICKY
        }
        try {
            LogUtil.logContext(applicationContext)
            LogUtil.logInfo("[PPNotificationService][onStartCommand] 通知開封")
            val url = intent.getStringExtra("notification_url")
            // A missing id becomes -1, and the string "-1" is then used in the broadcast, log and
            // count update.
            val receiver = intent.getLongExtra("notification_receiver", -1)
            val title = intent.getStringExtra("notification_title")
            val message = intent.getStringExtra("notification_message")

            // The url is opened only when it is non-empty and the app has not declared custom
            // handling of notification opening.
            if (!AppMeta.isCustomOpenNotification(applicationContext) && !TextUtils.isEmpty(url)) {
                transitionUriIntent(url)
            }

            // 通知開封のブロードキャストを送る
            NotificationCreator.sendNotificationActionBroadcast(
                applicationContext,
                "OPEN_NOTIFICATION",
                receiver.toString(),
                title,
                message,
                url,
                null,
                null,
                null)

            // 通知から開封数を更新する
            val runnable = Runnable {
                // Runs later on the log-create thread; exceptions are logged here and do not reach
                // onStartCommand.
                try {
                    LogCreateHandler.instance.createLocalClickLog(applicationContext, receiver.toString(), title, message)
                    NotificationDataOperator.addNotificationOpenedCount(applicationContext, receiver.toString())
                } catch (ex: Exception) {
                    LogUtil.logException("[PPNotificationService][onStartCommand] run : " + ex.message, ex)
                }
            }
            PPMainHandlerThreadTask.getInstance(applicationContext).postToLogCreateThread(runnable)

            // stopSelf() without a start id stops the service even if later start requests are
            // still pending.
            stopSelf()
        } catch (ex: Exception) {
            LogUtil.logException("[PPNotificationService][onStartCommand] : " + ex.message, ex)
        }
        return Service.START_STICKY_COMPATIBILITY
    }


    /**
     * Opens the url with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is required because a service is not
     * an Activity context. If no activity handles the url, an exception log and an error log are
     * written and nothing is thrown.
     */
    private fun transitionUriIntent(url: String?) {
        if ( url != null) {
            try {
                //トランジションインテントを取得(URL)
                val transition_intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                transition_intent.apply {
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                startActivity(transition_intent)
            } catch (e1: ActivityNotFoundException) {
                val errorMsg = "Cannot start activity with url:$url"
                LogUtil.logException(errorMsg, e1)
                LogCreateHandler.createErrorLog(applicationContext, ExceptionConverter.fromThrowable(e1))
            }
        }
    }
}
