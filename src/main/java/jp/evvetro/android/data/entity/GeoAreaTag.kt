/*
 * Tag row linked to its area through geoAreaId, plus the inherited bookkeeping fields.
 */
package jp.evvetro.android.data.entity

/**
 * One tag of a geo area (table geo_area_tag_data).
 */
class GeoAreaTag : GeoAreaBase() {
    var geoAreaId: Int = 0
    var geoAreaTagId: String = ""
    var geoAreaTagName: String = ""
}
