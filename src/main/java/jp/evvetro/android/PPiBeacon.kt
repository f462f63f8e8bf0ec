/*
 * Abstract base that every beacon kind extends. Subclasses supply beaconID, which id returns,
 * while kind is always "beacon"; name and tags start null until assigned.
 */
package jp.evvetro.android

import java.io.Serializable

/**
 * A detected beacon: an iBeacon (PPAppleiBeacon) or a PP beacon (PPPPBeacon), with its name and
 * tags from the beacon lists.
 */
abstract class PPiBeacon : Serializable, PPElementInf {

    abstract val beaconID: String

    open var name: String? = null

    var tags: List<PPiBeaconTag>? = null

    override val kind: String
        get() = "beacon"

    override val id: String
        get() = beaconID

    companion object {
        private const val serialVersionUID = 1L
    }
}
