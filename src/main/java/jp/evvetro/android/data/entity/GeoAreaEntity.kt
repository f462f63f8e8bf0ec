/*
 * Holds one area with its points in three lists and its tags. Every list defaults to null, so
 * readers must check before use.
 */
package jp.evvetro.android.data.entity

/**
 * One geo area of the geo-area list (table geo_area_data): name, shape (2 = polygon) and type,
 * the polygon's bounding box, its tags and its points.
 */
class GeoAreaEntity : GeoAreaBase() {
    var geoAreaId: Int = 0
    var geoAreaName: String = ""
    var southWestLat: Double = 0.0
    var southWestLon: Double = 0.0
    var northEastLat: Double = 0.0
    var northEastLon: Double = 0.0
    /**
     * Both codes are plain ints that default to 0.
     */
    var shapeType: Int = 0
    var type: Int = 0
    var outlinePoints: List<GeoAreaDataEntity>? = null
    var innerPoints: List<GeoAreaDataEntity>? = null
    var tags: List<GeoAreaTag>? = null
    var dataList: List<GeoAreaDataEntity>? = null
}
