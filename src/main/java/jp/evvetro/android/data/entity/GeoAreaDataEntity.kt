/*
 * Single point tied to its GeoAreaEntity by geoAreaId; a radius left at its default 0 does not
 * make a circle.
 */
package jp.evvetro.android.data.entity

/**
 * One point of a geo area (table geo_area_location_data): the centre of a circle (radius > 0) or
 * a polygon's vertex number geoAreaLocationNum.
 */
class GeoAreaDataEntity : GeoAreaBase() {
    var geoAreaId: Int = 0
    var geoAreaLocationNum: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var radius: Int = 0
}
