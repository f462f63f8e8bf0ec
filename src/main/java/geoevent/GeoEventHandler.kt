/*
 * Hands a geo result from an incoming intent to the app's own receivers, outside the caller.
 * handleIntent reads and logs the result, then queues a GeoResultTask on the shared JobManager.
 * Later the task runs with a Context, finds each receiver the app declares whose class extends
 * GeoResultListener, and sends each one an explicit broadcast carrying the same result.
 */
package geoevent

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import georesult.GeoResultListener
import jp.co.evvetro.ppsdk.geo.PPGEOResult
import sdkcore.SdkCore
import taskqueue.JobManager
import taskqueue.Task
import java.util.UUID

/**
 * Geofence events (jp.pp.geofence.*): the event's result (extra GeoResultListener.EXTRA_GEO_RESULT)
 * is queued on job 1001, whose worker sends it to the app's GeoResultListener receivers.
 */
class GeoEventHandler {

    fun handleIntent(intent: Intent) {
        // Without an initialized SdkCore, the intent is dropped before anything is logged.
        val core = SdkCore.instance ?: return
        val result = intent.getSerializableExtra(GeoResultListener.EXTRA_GEO_RESULT) as? PPGEOResult
        core.environment.logger.debug("ジオ発動処理 action:" + intent.action + ", result:" + result)
        if (result == null) return
        if (JobManager.instance == null) {
            JobManager.instance = JobManager()
        }
        JobManager.instance!!.add(core.environment.context, 1001, GeoResultTask(result))
    }

    /**
     * Sends the result to each receiver of the app that extends GeoResultListener; returns how many.
     */
    private class GeoResultTask(private val result: PPGEOResult) : Task {
        override val id = UUID.randomUUID().toString()

        override fun execute(context: Context): Any? {
            // A package that declares no receivers gives null here, and the task returns 0.
            val receivers = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_RECEIVERS).receivers ?: return 0
            var sent = 0
            for (receiver in receivers) {
                val listener = try {
                    // Class.forName loads and initializes the receiver's class in this process. A
                    // name that can't be found counts as not a listener and is skipped.
                    GeoResultListener::class.java.isAssignableFrom(Class.forName(receiver.name))
                } catch (e: ClassNotFoundException) {
                    false
                }
                if (listener) {
                    // The explicit component limits each broadcast to one receiver. With three
                    // declared receivers of which two extend GeoResultListener, two broadcasts go
                    // out and 2 is returned.
                    val intent = Intent().setComponent(ComponentName(context, receiver.name))
                    context.sendBroadcast(intent.putExtra(GeoResultListener.EXTRA_GEO_RESULT, result))
                    sent++
                }
            }
            return sent
        }
    }

    companion object {
        var instance: GeoEventHandler? = null
    }
}
