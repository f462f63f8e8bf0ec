/*
 * Wi-Fi row kept as nullable strings, coordinates included. tags is a MutableList, so tag rows can
 * be added after the list is set.
 */
package jp.evvetro.android.data.entity

/**
 * One Wi-Fi of the Wi-Fi list (table wifi_data) with its tags.
 */
class WifiDataEntity {
    var wifiId: String? = null
    var wifiUuid: String? = null
    var bssid: String? = null
    var ssid: String? = null
    var wifiName: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var visibility: Int = 0
    var tags: MutableList<TagRecord>? = null
}
