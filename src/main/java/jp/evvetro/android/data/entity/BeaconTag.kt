/*
 * Plain mutable holder. beaconDataId is text, not the Int id of BeaconData, and beaconKind tells
 * which of the two key forms it holds.
 */
package jp.evvetro.android.data.entity

/**
 * One tag of a beacon (table beacon_tag_data): the beacon it belongs to (iBeacon
 * "uuid_major_minor" or PP beacon product number), the tag's id and name, and the beacon kind
 * ("i" or "p").
 */
class BeaconTag {
    var id: Int = 0
    var beaconDataId: String = ""
    var beaconTagId: String = ""
    var beaconTagName: String = ""
    var beaconKind: String = ""
    var created: String? = null
    var modified: String? = null
    var ngFlag: Int = 0
    var updateClass: String? = null
}
