/*
 * Names a detected element by kind and id; a PPiBeacon, for instance, answers "beacon" and its
 * beaconID.
 */
package jp.evvetro.android

/**
 * What a tag was detected on (a beacon, a geo area, a Wi-Fi): its kind and its id, which the
 * notification request and its action log carry as detect_kind and detect_id.
 */
interface PPElementInf {
    val kind: String
    val id: String
}
