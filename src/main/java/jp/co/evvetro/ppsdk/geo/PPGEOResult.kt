package jp.co.evvetro.ppsdk.geo

import androidx.annotation.Keep

import java.io.Serializable
import java.util.Date

/**
 * GEO search result
 *
 */
@Keep
data class PPGEOResult(
  /**
   * Geo ID
   */
  val geoId: Int,
  /**
   * Geo name
   */
  val geoName: String?,
  /**
   * Geo event
   */
  val geoEvent: GeoEvent?,
  /**
   * Geo dwell time
   */
  val geoDwellTime: Long,
  /**
   * Geo set time
   */
  val geoAtTime: Date?,
  /**
   * Geo last update time
   */
  val geoLastUpdateTime: Date?,
  /**
   * Geo kind
   */
  val geoKind: String?,
  /**
   * Center of a circle geo
   */
  val centerCoordinate: PPGEOResult.PPGEOLocation?,
  /**
   * Radius of a circle geo
   */
  val geoRadius: Double,
  /**
   * Apexes of a polygon geo
   */
  val apexCoordinates: List<PPGEOResult.PPGEOLocation>?,
  /**
   * Geo tags
   */
  val geoTags: List<PPGEOResult.PPGEOTagResult>?
) : Serializable {

  /**
   * GEO tag result
   *
   */
  @Keep
  data class PPGEOTagResult (
    /**
     * Geo tag ID
     */
    val geoTagId: Int,
    /**
     * Geo tag name
     */
    val geoTagName: String,
    /**
     *  Geo tag event
     */
    val geoTagEvent: GeoEvent,
    /**
     * Geo tag dwell time
     */
    val geoTagDwellTime: Long,
    /**
     * Geo tag set time
     */
    val geoTagAtTime: Date?,
    /**
     * Geo tag last update time
     */
    val geoTagLastUpdateTime: Date?
  ) : Serializable

  @Keep
  data class PPGEOLocation(
    val latitude: Double,
    val longitude: Double
  ) : Serializable
}
