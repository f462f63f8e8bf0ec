/*
 * Opens the page behind a notice tap in a view intent. One shared instance, built by
 * SdkCore.handleIntent with no activity, starts pages from the core's context.
 */
package noticeclick

import android.app.Activity
import android.content.Intent
import android.net.Uri
import sdkcore.SdkCore

/**
 * A notice tap: opens the notice's page (extra notification_url) from the given activity, or from
 * the core's context in a new task. The URL is taken off the intent, so an activity that handles
 * its intent on every resume opens it once.
 */
class NoticeClickHandler(private val activity: Activity? = null) {

    fun handleIntent(intent: Intent): Boolean {
        val url = intent.getStringExtra("notification_url")
        // A missing or empty URL returns false before anything is logged or started, and leaves
        // the intent's extras untouched.
        if (url.isNullOrEmpty()) return false
        val context = activity ?: SdkCore.instance!!.environment.context
        SdkCore.instance?.environment?.logger?.debug(
            "通知タップ notification_id:" + intent.getStringExtra("notification_id") + ", url:" + url
        )
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; with an
        // activity, the page joins that activity's task.
        if (activity == null) {
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(view)
        intent.removeExtra("notification_url")
        return true
    }

    companion object {
        const val ACTION_NOTICE_CLICK = "jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK"

        /**
         * Set lazily by SdkCore.handleIntent on the first notice tap.
         */
        var instance: NoticeClickHandler? = null
    }
}
