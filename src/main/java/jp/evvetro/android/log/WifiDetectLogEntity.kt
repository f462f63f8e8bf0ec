/*
 * Builds a "wifi_detect" entry in which the Wi-Fi map, detection time and detection location are
 * each sent only when non-null.
 */
package jp.evvetro.android.log

import android.content.Context
import org.json.JSONObject

class WifiDetectLogEntity(context: Context, wifiJsonMap: HashMap<String, String>?, private val detectTime: String?, private val detectLocation: String?)
    : LogBaseEntity(context) {
    override val type: String
        get() = "wifi_detect"

    private var wifiJsonMap: HashMap<String, String>? = null

    init {
        // The map is copied so that later changes to the caller's map don't alter what gets
        // serialized.
        if(wifiJsonMap !== null) {
            this.wifiJsonMap = HashMap(wifiJsonMap)
        }
    }

    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_act", "wifi_detect")
        if (this.wifiJsonMap !== null) {
            // The copied map becomes a JSON object string, so an empty map still sends "{}".
            val json = JSONObject(this.wifiJsonMap as Map<*, *>?)
            queryBuilder.appendQueryParameter("cp_wifi_info_json", json.toString())
        }
        if(detectTime !== null) {
            queryBuilder.appendQueryParameter("cp_detect_time", detectTime)
        }
        if(detectLocation !== null) {
            queryBuilder.appendQueryParameter("cp_detect_location", detectLocation)
        }
    }

    companion object
}
