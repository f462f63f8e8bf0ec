/*
 * Turns a notification-open broadcast into background work. When the intent carries
 * pp3_notification_flg set to true, it copies the notification and trigger extras into a new
 * explicit intent for PP3NNoticeService, marks that intent with the doNoticeTap kind and enqueues
 * it as JobIntentService work. Intents without the flag, or with it set to false, are dropped. The
 * NoticeClickHandler singleton is created before the flag check. Exceptions at either nesting
 * level are caught and dropped.
 */
package jp.co.evvetro.ppsdk.notice.l2.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import jp.co.evvetro.ppsdk.notice.PP3NNoticeService
import noticeclick.NoticeClickHandler

/**
 * Noticeオープン処理
 */
class PP3NNoticeOpenReceiver : BroadcastReceiver() {

    /**
     * オープン処理
     */
    override fun onReceive(context: Context, intent: Intent?) {

        //NULLの場合は処理しない
        if(intent == null){
            return
        }

        //notificationクリック
        try {
            if (NoticeClickHandler.instance == null) {
                NoticeClickHandler.instance = NoticeClickHandler()
            }
            NoticeClickHandler.instance!!

            //notificationタップ(Receiver)
            try {
                //PP3より展開フラグ
                val pp3_notificationFlg = intent.getBooleanExtra("pp3_notification_flg", false)
                // getBooleanExtra defaults to false, so a broadcast that never set the flag is
                // treated as not coming from a PP3 notification.
                if (pp3_notificationFlg) {

                    //内容
                    val notificationId = intent.getStringExtra("notification_id")
                    val notificationTitle = intent.getStringExtra("notification_title")
                    val notificationMessage = intent.getStringExtra("notification_message")
                    val notificationUrl = intent.getStringExtra("notification_url")
                    val notificationTriggerKind = intent.getStringExtra("trigger_kind")
                    // The integer trigger extras default to -1 when absent. That -1 is then put on
                    // the new intent, so the service receives it as a present value.
                    val notificationTriggerId = intent.getIntExtra("trigger_id", -1)
                    val notificationTriggerTagId = intent.getIntExtra("trigger_tag_id", -1)
                    val notificationTriggerEvent = intent.getStringExtra("trigger_event")

                    // The new intent names the service class explicitly and carries only the
                    // copied extras, not the original broadcast's action.
                    val intentService = Intent(context, PP3NNoticeService::class.java)
                    //インテント
                    intentService.putExtra("noticeServiceProcKind", "doNoticeTap")
                    //内容
                    intentService.putExtra("notification_id", notificationId)
                    // These keys and the doNoticeTap kind match what PP3NNoticeService.onHandleWork reads.
                    intentService.putExtra("notification_title", notificationTitle)
                    intentService.putExtra("notification_message", notificationMessage)
                    intentService.putExtra("notification_url", notificationUrl)
                    intentService.putExtra("trigger_kind", notificationTriggerKind)
                    intentService.putExtra("trigger_id", notificationTriggerId)
                    intentService.putExtra("trigger_tag_id", notificationTriggerTagId)
                    intentService.putExtra("trigger_event", notificationTriggerEvent)
                    JobIntentService.enqueueWork(context, PP3NNoticeService::class.java, PP3NNoticeService.JOB_ID, intentService)

                }
            } catch (e: Exception) {
                "[PP3NOpenedService][onStartCommand] : " + e.message
            }

        } catch (e: Exception) {
            "[PP3NNoticeOpenReceiver][onReceive] : " + e.message
        }
    }
}
