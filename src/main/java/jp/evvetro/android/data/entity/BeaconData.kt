/*
 * Holds one beacon row in mutable fields with non-null defaults, so readers can fill it one field
 * at a time.
 */
package jp.evvetro.android.data.entity

/**
 * One iBeacon of the beacon list (table beacon_data) with its tags.
 */
class BeaconData {
    var id: Int = 0
    var beaconUuid: String = ""
    var major: Int = 0
    var minor: Int = 0
    var beaconName: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var beaconProperty: String = ""
    /**
     * Null by default, not an empty list.
     */
    var tags: List<BeaconTag>? = null
    var created: String? = null
    var modified: String? = null
    var ngFlag: Int = 0
    var updateClass: String? = null
}
