package jp.evvetro.android.tasks

import android.content.Context
import android.location.Location
import com.google.android.gms.location.GeofencingEvent
import jp.evvetro.android.PPGeoAreaPolygon
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.PPGeoAreaResult.PPGeoAreaResultStatus
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.beacon.db.GeoAreaDataOperator
import jp.evvetro.android.data.entity.GeoAreaDataEntity
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.geoarea.GeoAreaSession
import jp.evvetro.android.geoarea.GeoAreaSessionOperator
import jp.evvetro.android.geoarea.GeoFenceChecker
import jp.evvetro.android.sender.GeoAreaBroadcaster
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import java.util.Date

/**
 * ポリゴンジオエリアの判定: on each geofence event (the polygon helper geofences around the last
 * position and the circle areas) the polygon areas are judged at the triggering location. Entering
 * a polygon opens its session (AT), leaving it closes the session (LEFT), as the circle areas do.
 */
internal object GeofenceEventHandler {

    private const val DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"

    fun handleGeofenceEvent(context: Context, geofencingEvent: GeofencingEvent) {
        val location = geofencingEvent.triggeringLocation
        if (location == null || !AppConfigPreferences.isPolygonEnable(context)) {
            LogUtil.logInfo("[PPGeofenceEventHandler][handleGeofenceEvent] 位置情報なし or ポリゴン無効のため判定しない.")
            return
        }
        val insideIds = ArrayList<String>()
        for (geoArea in GeoAreaDataOperator.getInsideGeoAreas(context, location).orEmpty()) {
            if (isInside(geoArea, location)) {
                insideIds.add(geoArea.geoAreaId.toString())
                handleAtGeoAreaPolygon(context, geoArea)
            }
        }
        for (session in GeoAreaSessionOperator.getPolygonSessions(context).orEmpty()) {
            if (session.geoAreaID !in insideIds) {
                handleLeftGeoAreaPolygon(context, session.geoAreaID!!, session.geoArea, session)
            }
        }
    }

    /**
     * セッション IN判定: true when the area already has a session, whose INSIDE is then sent.
     */
    fun judgeInsideGeoAreaPolygonSession(context: Context, geoArea: GeoAreaEntity): Boolean {
        val session = GeoAreaSessionOperator.getPolygonSession(context, geoArea.geoAreaId.toString()) ?: return false
        val result = createResult(geoArea, session, PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE) ?: return false
        GeoAreaTask.GeoAreaResultStore.updateResult(context, geoArea.geoAreaId.toString(), result)
        GeoAreaBroadcaster.notifyGeoAreaInside(context, result)
        return true
    }

    /**
     * 内在判定: INSIDE is sent when the location lies in the polygon; no session is stored.
     */
    fun judgeInsideGeoAreaPolygon(context: Context, geoArea: GeoAreaEntity, currentLocation: Location) {
        val isInside = isInside(geoArea, currentLocation)
        LogUtil.logInfo("[PPGeofenceEventHandler][judgeInsideGeoAreaPolygon] geoAreaID : ${geoArea.geoAreaId}, IN判定 : $isInside")
        if (isInside) {
            val result = createResult(geoArea, null, PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE) ?: return
            GeoAreaTask.GeoAreaResultStore.updateResult(context, geoArea.geoAreaId.toString(), result)
            GeoAreaBroadcaster.notifyGeoAreaInside(context, result)
        }
    }

    private fun handleAtGeoAreaPolygon(context: Context, geoArea: GeoAreaEntity) {
        val geoAreaID = geoArea.geoAreaId.toString()
        val session = GeoAreaSessionOperator.getPolygonSession(context, geoAreaID)
        if (session != null) {
            GeoAreaSessionOperator.updatePolygonSession(context, session)
            return
        }
        if (PPAppConfigManager.getInstance(context).isGeoAreaDetectable()) {
            LogUtil.logInfo("[PPGeofenceEventHandler][atGeoAreaPolygon] ジオ検知数が上限を超えているため、進入イベント処理を行わない")
            return
        }
        val result = createResult(geoArea, null, PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT) ?: return
        GeoAreaBroadcaster.notifyGeoAreaAt(context, result)
        GeoAreaTask.GeoAreaResultStore.saveResult(context, geoAreaID, result)
        GeoAreaSessionOperator.savePolygonSession(context, geoAreaID, result.geoAreaSessionID, result.startTime, geoArea)
        PPAppConfigManager.getInstance(context).addGeoAreaDetectCount()
        LogUtil.logInfo("[PPGeofenceEventHandler][atGeoAreaPolygon] ジオ検知をカウント：Polygon $geoAreaID")
    }

    private fun handleLeftGeoAreaPolygon(context: Context, geoAreaID: String, geoArea: GeoAreaEntity?, session: GeoAreaSession) {
        // The area stored with the session, or the list's own when the row lacks it.
        val area = geoArea ?: GeoAreaDataOperator.getGeoArea(context, geoAreaID.toIntOrNull() ?: 0)
        val result = area?.let { createResult(it, session, PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT) }
        if (result != null) {
            GeoAreaBroadcaster.notifyGeoAreaLeft(context, result)
            GeoAreaTask.GeoAreaResultStore.deleteResult(context, geoAreaID, result)
        }
        GeoAreaSessionOperator.deletePolygonSession(context, session.geoAreaSessionID)
    }

    /** The polygon's vertices in their order, closed back to the first one. */
    private fun isInside(geoArea: GeoAreaEntity, location: Location): Boolean {
        val ring: MutableList<GeoAreaDataEntity> = geoArea.dataList.orEmpty().sortedBy { it.geoAreaLocationNum }.toMutableList()
        if (ring.size < 3) {
            return false
        }
        if (ring.first().latitude != ring.last().latitude || ring.first().longitude != ring.last().longitude) {
            ring.add(ring.first())
        }
        return GeoFenceChecker.isInsidePolygon(ring, location)
    }

    /**
     * Without a session, start and end are now and a new session ID is made; with one, its ID and
     * start carry over. Null when the stored start time does not parse.
     */
    private fun createResult(geoArea: GeoAreaEntity, session: GeoAreaSession?, status: PPGeoAreaResultStatus): PPGeoAreaResult? {
        val endTime = Date()
        val startTime = if (session == null) endTime else DateUtil.parseDate(session.startTime, DATE_FORMAT) ?: return null
        val sessionId = session?.geoAreaSessionID ?: GeoAreaTask.GeoAreaResultStore.generateSessionId()
        val apexes = geoArea.dataList.orEmpty().sortedBy { it.geoAreaLocationNum }.map {
            Location(geoArea.geoAreaId.toString()).apply {
                latitude = it.latitude
                longitude = it.longitude
            }
        }
        val polygon = PPGeoAreaPolygon(geoArea.geoAreaId.toString(), geoArea.geoAreaName,
            GeoAreaTask.GeoAreaResultStore.getTags(geoArea, status), apexes)
        return PPGeoAreaResult(sessionId, startTime, endTime, DateUtil.getDiffSeconds(endTime, startTime), status, polygon)
    }
}
