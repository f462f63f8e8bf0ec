/*
 * Both fields are non-null strings that start empty, so readers need no null check.
 */
package jp.evvetro.android.log

/**
 * The device's advertising id and its limit-ad-tracking flag (or the error text that reading them
 * gave), as the ibeacon_act log sends them.
 */
class AdvertisingInfo {
    var adid: String = ""
    var adTrackingLimit: String = ""
}
