/*
 * Broadcasts geo-area results for the at, left and inside events within the host app's package.
 * Every event uses the same action "jp.evvetro.android.GEOAREA", and the event is told apart by
 * the extra key that holds the result.
 */
package jp.evvetro.android.sender

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import jp.evvetro.android.PPGeoAreaResult

internal object GeoAreaBroadcaster {

    fun notifyGeoAreaAt(context: Context, geoAreaResult: PPGeoAreaResult) {
        sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_at", geoAreaResult)
    }

    fun notifyGeoAreaLeft(context: Context, geoAreaResult: PPGeoAreaResult) {
        sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_left", geoAreaResult)
    }

    fun notifyGeoAreaInside(context: Context, geoAreaResult: PPGeoAreaResult) {
        sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_inside", geoAreaResult)
    }

    private fun sendGeoAreaBroadcast(context: Context, action: String, geoAreaResult: PPGeoAreaResult) {
        val broadcastLabel = "jp.evvetro.android.GEOAREA"
        Intent().apply {
            this.action = broadcastLabel
            // Unlike the beacon and wifi senders, the result is attached through the Parcelable
            // overload, so receivers must read it back as a Parcelable.
            putExtra(action, geoAreaResult as Parcelable)
            setPackage(context.packageName)
            context.sendBroadcast(this)
        }
    }
}
