/*
 * Tag found on a beacon. It has no event folder, always uses beacon_tag_id as its folder, and
 * learns its beacon only through the visit it is linked to.
 */
package jp.evvetro.android

import java.io.Serializable

/**
 * A beacon tag (id, name and the beacon kind it was listed for: "i" iBeacon, "p" PP beacon).
 */
class PPiBeaconTag(override val tagId: String, val tagName: String, val tagKind: String) : Serializable, PPTagInf {

    // Stays null until setParentBeaconTagVisit is called; element is then that visit's beacon.
    private var parentBeaconTagVisit: PPiBeaconTagVisit? = null

    override val event: String?
        get() = null

    override val targetTagDir: String
        get() = "beacon_tag_id"

    override val element: PPElementInf?
        get() = parentBeaconTagVisit?.ppiBeaconVisit?.pPiBeacon

    /**
     * The link is kept in a non-transient field, so serializing the tag also writes the whole
     * linked visit.
     */
    fun setParentBeaconTagVisit(parentBeaconTagVisit: PPiBeaconTagVisit) {
        this.parentBeaconTagVisit = parentBeaconTagVisit
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
