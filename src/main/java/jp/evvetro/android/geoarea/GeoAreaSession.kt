/*
 * Holds one session's ID, its geo area ID, and its start and last-update timestamp strings.
 */
package jp.evvetro.android.geoarea

public open class GeoAreaSession {

    lateinit var geoAreaSessionID: String

    var startTime: String? = null

    var lastUpdateTime: String? = null

    var geoAreaID: String? = null
}
