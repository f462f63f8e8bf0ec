/*
 * Tag row linked to its Wi-Fi by wifiId; every field is nullable.
 */
package jp.evvetro.android.data.entity

/**
 * One tag of a Wi-Fi (table wifi_tag_data).
 */
class TagRecord {
    var wifiId: String? = null
    var tagId: String? = null
    var tagName: String? = null
}
