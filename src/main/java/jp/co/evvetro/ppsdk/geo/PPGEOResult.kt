package jp.co.evvetro.ppsdk.geo

import androidx.annotation.Keep

import ah.GeoEvent

import java.io.Serializable
import java.util.Date

/**
 * GEO search result
 *
 * Carries no data of its own, so all instances compare equal.
 */
class PPGEOResult : Serializable {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PPGEOResult) return false
    return true
  }

  /**
   * The hash is constant because equals treats every instance as equal, which keeps the two
   * consistent.
   */
  override fun hashCode(): Int = 0

  /**
   * The text is fixed. Every listed field shows a default value, since no data is stored.
   */
  override fun toString(): String =
    "PPGEOResult(geoId=0, geoName=null, geoEvent=null, geoDwellTime=0, geoAtTime=null, geoLastUpdateTime=null, geoKind=null, centerCoordinate=null, geoRadius=0.0, apexCoordinates=null, geoTags=null)"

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
