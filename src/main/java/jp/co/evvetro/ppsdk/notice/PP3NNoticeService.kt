/*
 * Handles notification-tap work that PP3NNoticeOpenReceiver queues as JobIntentService work. An
 * intent whose noticeServiceProcKind extra equals doNoticeTap is handed to the shared
 * NoticeClickHandler. Any other intent, including one without that extra, is ignored. The handler
 * singleton is created on first use, even when the intent is then ignored.
 */
package jp.co.evvetro.ppsdk.notice

import android.content.Intent
import androidx.core.app.JobIntentService
import noticeclick.NoticeClickHandler

/**
 * @brief
 *
 * 通知Formタップ処理実装
 */
class PP3NNoticeService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {

        //notificationタップ(Service)
        if (NoticeClickHandler.instance == null) {
            NoticeClickHandler.instance = NoticeClickHandler()
        }
        val handler = NoticeClickHandler.instance!!
        // getStringExtra returns null when the extra is absent, and the == comparison then yields
        // false, so such intents stop here.
        if (intent.getStringExtra("noticeServiceProcKind") == "doNoticeTap") {
            //内容
            val notificationId = intent.getStringExtra("notification_id")
            val notificationTitle = intent.getStringExtra("notification_title")
            val notificationMessage = intent.getStringExtra("notification_message")
            val notificationUrl = intent.getStringExtra("notification_url")
            val notificationTriggerKind = intent.getStringExtra("trigger_kind")
            val notificationTriggerId = intent.getIntExtra("trigger_id", -1)
            val notificationTriggerTagId = intent.getIntExtra("trigger_tag_id", -1)
            val notificationTriggerEvent = intent.getStringExtra("trigger_event")

            //NoticeClickHandler
            handler.handleIntent(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    companion object {
        /** The JobIntentService job of this service. */
        const val JOB_ID = 3000002
    }

}
