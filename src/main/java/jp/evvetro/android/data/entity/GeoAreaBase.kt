/*
 * Shared row bookkeeping that geo areas, their points and their tags inherit.
 */
package jp.evvetro.android.data.entity

/**
 * The columns that every geo-area row has.
 */
abstract class GeoAreaBase {
    var id: Int = 0
    var created: String? = null
    var modified: String? = null
    var ngFlag: Int = 0
    var updateClass: String? = null
}
