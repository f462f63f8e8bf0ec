/*
 * Turns wifi and wifi-tag events into broadcasts that go only to the host app's package. Each
 * public method passes a fixed event key to one of two private senders. These set the action to
 * "jp.evvetro.android.WIFI_TAG" or "jp.evvetro.android.WIFI", store the visit as a Serializable
 * extra under the event key, log the action and send. Receivers filter on the action and read
 * arrive, visit or depart from whichever extra key is present.
 */
package jp.evvetro.android.sender

import android.content.Context
import android.content.Intent
import jp.evvetro.android.PPWifiTagVisit
import jp.evvetro.android.PPWifiVisit
import jp.evvetro.android.util.LogUtil
import java.io.Serializable

/**
 * PPWifiListenerSender
 */
internal object WifiBroadcaster {

    /** Callers reach the object as WifiBroadcaster.instance. */
    val instance get() = this

    fun notifyWifiTagArrive(context: Context, tagVisit: PPWifiTagVisit) {
        sendWifiTagBroadcast(context,"ppsdk_action_wifi_tag_arrive", tagVisit)
    }

    fun notifyWifiArrive(context: Context, visit: PPWifiVisit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_arrive", visit)
    }

    fun notifyWifiTagVisit(context: Context, tagVisit: PPWifiTagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_visit", tagVisit)
    }

    fun notifyWifiVisit(context: Context, visit: PPWifiVisit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_visit", visit)
    }

    fun notifyWifiTagDepart(context: Context, tagVisit: PPWifiTagVisit) {
        sendWifiTagBroadcast(context, "ppsdk_action_wifi_tag_depart", tagVisit)
    }

    fun notifyWifiDepart(context: Context, visit: PPWifiVisit) {
        sendWifiBroadcast(context, "ppsdk_action_wifi_depart", visit)
    }

    /**
     * The log line records only the action, not the event key, so tag arrive, visit and depart
     * look the same in the log.
     */
    private fun sendWifiTagBroadcast(context: Context, action: String, tagVisit: PPWifiTagVisit) {
        val broadcastLabel = "jp.evvetro.android.WIFI_TAG"
        Intent().apply {
            this.action = broadcastLabel
            putExtra(action, tagVisit as Serializable)
            setPackage(context.packageName)
            LogUtil.logInfo("[PPWifiListenerSender][sendPPSdkBroadcastWifiTag] sendBroadcast action: $broadcastLabel")
            context.sendBroadcast(this)
        }
    }

    /**
     * For example, notifyWifiArrive ends here with action "jp.evvetro.android.WIFI" and the visit
     * stored under "ppsdk_action_wifi_arrive".
     */
    private fun sendWifiBroadcast(context: Context, action: String, visit: PPWifiVisit) {
        val broadcastLabel = "jp.evvetro.android.WIFI"
        Intent().apply {
            this.action = broadcastLabel
            putExtra(action, visit as Serializable)
            setPackage(context.packageName)
            LogUtil.logInfo("[PPWifiListenerSender][sendPPSdkBroadcastWifi] sendBroadcast action: $broadcastLabel")
            context.sendBroadcast(this)
        }
    }
}
