/*
 * Mutable record for one Wi-Fi id with a timestamp, level, count and optional detail entity, all
 * numbers starting at zero.
 */
package jp.evvetro.android.wifi.entry

import jp.evvetro.android.data.entity.WifiDataEntity

class WifiEntry internal constructor(private val wifiId: String) {

    var timestamp: Long = 0
    var level: Int = 0
    var count: Int = 0
    var detail: WifiDataEntity? = null

    /**
     * Sets only detail and count, leaving timestamp and level at 0.
     */
    constructor(wifiId: String, detail: WifiDataEntity?, count: Int) : this(wifiId) {
        this.detail = detail
        this.count = count

    }
}
