/*
 * Extends the base session with the polygon's stored geo area entity, which may be null.
 */
package jp.evvetro.android.geoarea

import jp.evvetro.android.data.entity.GeoAreaEntity

public class GeoAreaPolygonSession : GeoAreaSession() {

    /** ジオエリア情報  */
    var geoArea: GeoAreaEntity? = null
}
