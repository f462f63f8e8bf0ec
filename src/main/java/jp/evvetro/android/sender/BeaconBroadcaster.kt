/*
 * Turns beacon and beacon-tag events into broadcasts that go only to the host app's own package.
 * Each public method passes a fixed event key to one of two private senders. The sender builds an
 * Intent whose action names the kind, plain beacon or tag, and stores the visit object under the
 * event key as a Serializable extra. A receiver therefore filters on the action and tells arrive,
 * visit and depart apart by which extra key is present.
 */
package jp.evvetro.android.sender

import android.content.Context
import android.content.Intent
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import java.io.Serializable

internal object BeaconBroadcaster {

    /** Callers reach the object as BeaconBroadcaster.instance. */
    val instance get() = this

    fun notifyBeaconTagArrive(context: Context, tagVisit: PPiBeaconTagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_arrive", tagVisit)
    }
    fun notifyBeaconArrive(context: Context, visit: PPiBeaconVisit) {

        sendBeaconBroadcast(context, "ppsdk_action_beacon_arrive", visit)
    }
    fun notifyBeaconTagVisit(context: Context, tagVisit: PPiBeaconTagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_visit", tagVisit)
    }

    fun notifyBeaconVisit(context: Context, visit: PPiBeaconVisit) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_visit", visit)
    }

    fun notifyBeaconTagDepart(context: Context, tagVisit: PPiBeaconTagVisit) {
        sendBeaconTagBroadcast(context, "ppsdk_action_beacon_tag_depart", tagVisit)
    }

    fun notifyBeaconDepart(context: Context, visit: PPiBeaconVisit) {
        sendBeaconBroadcast(context, "ppsdk_action_beacon_depart", visit)
    }

    /**
     * For example, notifyBeaconTagDepart sends action "jp.evvetro.android.BEACON_TAG" with the
     * visit under "ppsdk_action_beacon_tag_depart".
     */
    private fun sendBeaconTagBroadcast(
        context: Context,
        action: String,
        tagVisit: PPiBeaconTagVisit
    ) {
        val broadcastLabel = "jp.evvetro.android.BEACON_TAG"
        Intent().apply {
            this.action = broadcastLabel
            // The cast selects the Serializable overload of putExtra.
            putExtra(action, tagVisit as Serializable)
            // setPackage limits delivery to components of the calling app's package.
            setPackage(context.packageName)
            context.sendBroadcast(this)
        }
    }

    private fun sendBeaconBroadcast(
        context: Context,
        action: String,
        visit: PPiBeaconVisit
    ) {
        val broadcastLabel = "jp.evvetro.android.BEACON"
        Intent().apply {
            this.action = broadcastLabel
            putExtra(action, visit as Serializable)
            setPackage(context.packageName)
            context.sendBroadcast(this)
        }
    }
}
