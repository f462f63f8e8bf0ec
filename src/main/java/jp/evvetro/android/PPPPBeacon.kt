/*
 * Beacon identified by a product number rather than a UUID, carrying a name, converted tags and
 * the remaining battery level.
 */
package jp.evvetro.android

import jp.evvetro.android.data.entity.BeaconTag
import jp.evvetro.android.beacon.session.BeaconSession

class PPPPBeacon internal constructor(val productNo: String,
                                      override var name: String?,
                                      entityTags: List<BeaconTag>?,
                                      private val remainingBattery: Int
) : PPiBeacon() {

    init {
        // Converted through BeaconSession; no entity tags leaves tags null rather than an empty
        // list.
        this.tags = if (entityTags != null) BeaconSession.createBeaconTags(entityTags) else null
    }

    /**
     * Battery level as decimal text; for example, 80 becomes "80".
     */
    val batteryStr: String
        get() = this.remainingBattery.toString()

    /**
     * The product number alone serves as the ID, unlike the UUID_major_minor form.
     */
    override val beaconID: String
        get() = productNo

    companion object {
        private const val serialVersionUID = 1L
    }

}
