/*
 * Logs each geofence result it receives, namely the geo ID, the geo name and the list of
 * tag-ID:tag-name pairs, then returns true.
 */
package jp.jalvedor.android.notification

import android.util.Log
import georesult.GeoResultListener
import jp.co.evvetro.ppsdk.geo.PPGEOResult

class PPSDKGeoReceiver : GeoResultListener() {

    override fun onGeoResult(result: PPGEOResult): Boolean {

        // ジオ情報
        var geo_id = result.geoId                                    // ジオID
        var geo_name: String? = result.geoName                       // ジオ名
        // joinToString separates pairs with ", ". When geoTags is null, the safe call makes
        // geo_tag_info null, which logs as the text null.
        var geo_tag_info: String? = result.geoTags?.joinToString { it.geoTagId.toString() + ":" + it.geoTagName } // ジオタグ情報

        // Entries are logged under the tag PPSDK機能.
        Log.d("PPSDK機能", "ジオ検知(ジオID): $geo_id")
        Log.d("PPSDK機能", "ジオ検知(ジオ名): $geo_name")
        Log.d("PPSDK機能", "ジオ検知(ジオタグ情報): $geo_tag_info")

        return true
    }
}
