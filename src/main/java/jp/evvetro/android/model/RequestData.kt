/*
 * Mutable holder for an endpoint, an auth key and GeoAreaEntity bodies, all null until set.
 */
package jp.evvetro.android.model

import jp.evvetro.android.data.entity.GeoAreaEntity

class RequestData {
    var endpoint: String? = null
    var authKey: String? = null
    var bodies: List<GeoAreaEntity>? = null
}
