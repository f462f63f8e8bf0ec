package jp.evvetro.android.notification.poi

/**
 * A notice's POI condition (notice list "conditions"): the POI types (home, work, other) the user
 * must have, and the geo-area tag they are looked up for.
 */
class PoiConfig {
    var poiTypes: Array<String>? = null
    var geoAreaTagId: String? = null
}
