/*
 * Serializable Wi-Fi element whose id is its BSSID and whose kind is always "wifi". The name and
 * tags are read-only from outside the class.
 */
package jp.evvetro.android

import java.io.Serializable
import java.util.ArrayList

/**
 * WI-FI 情報です.
 */
class PPWifi(val wifiId: String, wifiName: String, val bssid: String, val wifiUuid: String, tags: List<PPWifiTag>) : Serializable, PPElementInf {

    var name: String
        private set
    var tags: List<PPWifiTag>
        private set

    /**
     * {@inheritDoc}
     */
    override val id: String
        get() = bssid


    override val kind: String get() {
        return "wifi"
    }

    init {
        this.name = wifiName
        // The tags are copied into a new ArrayList, so later changes to the caller's list do not
        // affect this object.
        this.tags = ArrayList(tags)
    }

    companion object {
        private val serialVersionUID = 1L
    }
}
