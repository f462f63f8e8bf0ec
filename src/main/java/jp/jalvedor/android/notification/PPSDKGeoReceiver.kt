package jp.jalvedor.android.notification

import android.util.Log
import georesult.GeoResultListener
import jp.co.evvetro.ppsdk.geo.PPGEOResult

class PPSDKGeoReceiver : GeoResultListener() {

    override fun onGeoResult(result: PPGEOResult): Boolean {

        // ジオ情報
        var geo_id = 0                                               // ジオID
        var geo_name: String? = null                                 // ジオ名
        var geo_tag_info: String? = null                             // ジオタグ情報

        // Entries are logged under the tag PPSDK機能, with geo_id starting at 0 and the two text
        // fields at null.
        Log.d("PPSDK機能", "ジオ検知(ジオID): $geo_id")
        Log.d("PPSDK機能", "ジオ検知(ジオ名): $geo_name")
        Log.d("PPSDK機能", "ジオ検知(ジオタグ情報): $geo_tag_info")

        throw NullPointerException()
    }
}
