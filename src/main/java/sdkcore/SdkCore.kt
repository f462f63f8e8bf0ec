/*
 * Holds the process-wide core and routes incoming intents by action. The environment wraps the
 * application context, not the caller's, so an activity passed in is not kept alive by the
 * singleton. The permission handler shares that environment, and the job manager is made once if
 * none exists yet.
 */
package sdkcore

import android.content.Context
import android.content.Intent
import geoevent.GeoEventHandler
import noticeclick.NoticeClickHandler
import taskqueue.JobManager

/**
 * The second SDK core: its environment (context, logger, config, prefs), the permission steps and
 * the event dispatch. One instance per process, shared by the manager, receivers and the worker.
 */
class SdkCore(context: Context) {

    val environment = Environment(context.applicationContext)

    val permissionHandler = PermissionHandler(environment)

    /**
     * The foreground state as the manager's lifecycle callbacks report it.
     */
    private var foreground = false

    init {
        if (JobManager.instance == null) {
            JobManager.instance = JobManager()
        }
    }

    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
        environment.logger.debug("フォアグラウンド状態:$foreground")
    }

    /**
     * An event sent to the core: geofence events go to the geo handler, a notice tap to the notice
     * handler.
     */
    fun handleIntent(intent: Intent) {
        // An intent with no action is dropped before anything is logged.
        val action = intent.action ?: return
        environment.logger.debug("イベント受信 action:$action")
        // Every action under this prefix goes to the geo handler, for example
        // jp.pp.geofence.detect. Actions matching neither branch are only logged.
        if (action.startsWith("jp.pp.geofence.")) {
            if (GeoEventHandler.instance == null) {
                GeoEventHandler.instance = GeoEventHandler()
            }
            GeoEventHandler.instance!!.handleIntent(intent)
        } else if (action == NoticeClickHandler.ACTION_NOTICE_CLICK) {
            // Built without an activity, so the notice page opens in a new task from the core's
            // context.
            if (NoticeClickHandler.instance == null) {
                NoticeClickHandler.instance = NoticeClickHandler()
            }
            NoticeClickHandler.instance!!.handleIntent(intent)
        }
    }

    companion object {
        var instance: SdkCore? = null
    }
}
