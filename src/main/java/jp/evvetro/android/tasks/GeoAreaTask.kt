/*
 * Keeps geofences for nearby geo areas in step with the device's location and judges inside pushes
 * against those areas. Starting or restarting monitoring loads nearby areas from the database,
 * sends them to a debug broadcast, and registers them as circle geofences before the polygon
 * geofences are refreshed. The location used for the last successful registration is kept in
 * memory, and it decides whether a restart must register again. An inside push first drops the
 * areas that an existing session already places inside, then judges the rest against a cached or
 * freshly requested location. The nested store builds the tags, centres and session IDs that the
 * results use and writes one log per tag; INSIDE tags read the push ID held by this object, so
 * that ID must be set before any judgement runs.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.content.Intent
import android.location.Location
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.PPGeoAreaTag
import jp.evvetro.android.beacon.db.GeoAreaDataOperator
import jp.evvetro.android.data.entity.GeoAreaDataEntity
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.geoarea.GeoAreaSessionOperator
import jp.evvetro.android.geoarea.GeofenceManager
import jp.evvetro.android.geoarea.PushLocationManager
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.model.RequestData
import jp.evvetro.android.request.InsidePushListRequest
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.LogsSharedPreferences
import java.io.Serializable
import java.util.UUID

internal object GeoAreaTask {

    // >=========================================================== [直近位置情報保有]

    private var lastLocation: Location? = null

    /** The inside push being judged: its INSIDE results' tags carry it as their event. */
    private var insidePushId: String? = null

    // ========================================================== [サークルジオエリア関連]

    fun startGeoAreaMonitoring(context: Context, currentLocation: Location?): Boolean {
        LogUtil.logInfo("[PPGeoAreaTask][startGeoAreaMonitoring] location : $currentLocation")
        // This is the only path that returns false; a failed database fetch still returns true.
        if (LocationUtil.isExistingLocationLib(context).not()) {
            LogUtil.logInfo("[PPGeoAreaTask][startGeoAreaMonitoring] ライブラリチェック Error.")
            return false
        }
        // A null list marks a database error. An empty list is not null, so it is still registered
        // and still replaces lastLocation.
        val geoAreaList = GeoAreaDataOperator.getCloseGeoAreas(context, currentLocation)
        if (geoAreaList != null) {
            LogUtil.logInfo("[PPGeoAreaTask][startGeoAreaMonitoring] gadCircleEntityList: ${geoAreaList.size}")
            // This is updated only after a successful fetch, so isReTensionNeeded compares against
            // the location of the set that was actually registered.
            this.lastLocation = currentLocation
            GeoAreaTask.broadcastCircleGeoAreaList(context, geoAreaList, currentLocation)
            if (AppMeta.isSdkDevelop(context)) {
                // 登録時間格納(検証アプリ用)
                LogsSharedPreferences.setGeoAreaRegisterTime(context, System.currentTimeMillis())
            }
            val gfmInst = GeofenceManager.getInstance(context)
            gfmInst.addCircleGeoAreaDataList(geoAreaList)
        } else {
            LogUtil.logInfo("[PPGeoAreaTask][startGeoAreaMonitoring] 登録サークルジオのDB取得でエラー発生したため処理せず、前回設定位置情報もメモリ保存しない.")
        }
        // ポリゴンジオ 位置変化毎に再設定
        // 登録サークルジオの再設定とポリゴンジオの再設定の順番を間違えないように!!!!!!!!!!!!!
        GeofenceManager.getInstance(context).updatePolygonGeofence(currentLocation)
        // Polygon geofences have already been refreshed by this point, whatever the circle fetch
        // returned.
        return true
    }

    /**
     * Circles are registered again when forced, when no geofence is registered, or when
     * isReTensionNeeded holds. Polygons are reset only when isResetGeoMonitoring is set, unlike
     * startGeoAreaMonitoring, which always resets them.
     */
    fun reStartGeoAreaMonitoring(context: Context, currentLocation: Location?, forceUpdateFlag: Boolean, isResetGeoMonitoring: Boolean) {
        LogUtil.logInfo("[PPGeoAreaTask][reStartGeoAreaMonitoring] forceUpdateFlag: $forceUpdateFlag, " +
                "isResetGeoMonitoring: $isResetGeoMonitoring, location: $currentLocation, メモリ保存の過去位置情報: $lastLocation")
        if (LocationUtil.isExistingLocationLib(context).not()) {
            return
        }
        // サークルジオ再登録(強制フラグあり or 登録中geofencingなし or サークルジオ登録が必要な変動)
        if (forceUpdateFlag || !GeofenceManager.getInstance(context).hasGeofences() || GeoAreaTask.isReTensionNeeded(currentLocation, this.lastLocation)) {
            LogUtil.logInfo("[PPGeoAreaTask][reStartGeoAreaMonitoring] サークルジオの再登録")
            // ①登録サークルジオ設定し成功したら
            val geoAreaList = GeoAreaDataOperator.getCloseGeoAreas(context, currentLocation)
            // The broadcast runs before the null check, so on a database error debug receivers get
            // an empty list.
            GeoAreaTask.broadcastCircleGeoAreaList(context, geoAreaList, currentLocation)
            // On success both lastLocation and the register time are updated; the time is written
            // here without the isSdkDevelop check that startGeoAreaMonitoring applies.
            if (geoAreaList != null) {
                // ①-1: メモリに保存している前回設定の位置情報を更新
                this.lastLocation = currentLocation
                // 再登録時間格納(検証用)
                LogsSharedPreferences.setGeoAreaRegisterTime(context, System.currentTimeMillis())
                GeofenceManager.getInstance(context).addCircleGeoAreaDataList(geoAreaList)
            } else {
                LogUtil.logInfo("[PPGeoAreaTask][reStartGeoAreaMonitoring] 登録サークルジオのDB取得でエラー発生したため処理せず、前回設定位置情報もメモリ保存(更新)しない.")
            }
        } else {
            // 再登録不要
            LogUtil.logInfo("[PPGeoAreaTask][reStartGeoAreaMonitoring] サークルジオの再登録を行わない。")
        }
        // ②ポリゴンリセットフラグの状態で実行
        if (isResetGeoMonitoring) {
            LogUtil.logInfo("[PPGeoAreaTask][reStartGeoAreaMonitoring] ポリゴン用ジオをリセット。")
            // ポリゴンジオのリセット
            GeofenceManager.getInstance(context).updatePolygonGeofence(currentLocation)
        }
    }

    /**
     * Returns false only when both locations are present, the last one is under 12 hours old, and
     * the two lie within a distance of 3000. A null on either side forces registration.
     */
    private fun isReTensionNeeded(currentLocation: Location?, lastLocation: Location?): Boolean {
        LogUtil.logInfo("[PPGeoAreaTask][isReTensionCircleGeoArea] サークルジオエリアを張り直すか確認")
        // 位置情報null以外の場合
        if (currentLocation != null && lastLocation != null) {
            // 直近位置情報が半日以上前の場合
            val isExpired = GeoAreaTask.isLastLocationOld(lastLocation)
            // 位置情報が動いた距離内かどうか
            val isWithinDistance = LocationUtil.isWithinDistance(
                currentLocation.latitude,
                currentLocation.longitude,
                lastLocation.latitude,
                lastLocation.longitude,
                3000)
            // Example: a last location 1 hour old and a current point 500 away gives isExpired
            // false and isWithinDistance true, so there is no registration; the same point 13
            // hours later gives true.
            if (!isExpired && isWithinDistance) {
                // 最終位置保存からの経過時間OK かつ 距離変化なし
                return false
            }
        }
        // Geofenceを再登録する場合
        return true
    }

    /**
     * Does nothing when the location library is missing. Otherwise it removes geofences and all
     * sessions but leaves lastLocation as it was.
     */
    fun stopGeoAreaMonitoring(context: Context) {
        if (LocationUtil.isExistingLocationLib(context).not()) {
            return
        }
        val gfmInst = GeofenceManager.getInstance(context)
        gfmInst.stopGeofence()
        GeoAreaSessionOperator.deleteAllSessions(context)
    }

    //==============================================================>[ジオエリアPush通知系]
    ///ジオエリアinsideプッシュ通知(FCM経由)
    fun geoInsidePushFCM(context: Context, insidePushId: String) {
        LogUtil.logInfo("[PPGeoAreaTask][geoInsidePushFCM] insidePushId : $insidePushId")
        // This is set before the permission check, so an early return still leaves the new ID in
        // place for later INSIDE tags.
        this.insidePushId = insidePushId
        if (!LocationUtil.isLocationEnabled(context) || !LocationUtil.hasLocationPermission(context)) {
            LogUtil.logInfo("[PPGeoAreaTask][geoInsidePushFCM] 端末設定OFF or アプリ権限拒否により位置情報が取得できないため処理終了.")
            return
        }
        // A null result means the list request failed.
        val insidePushListRequest = InsidePushListRequest(context, insidePushId).startApiRequest()
        if ((insidePushListRequest == null)) {
            LogUtil.logInfo("[PPGeoAreaTask][geoInsidePushFCM] リスト取得に失敗しているので処理終了.")
            return
        } else {
            val insideJudgeList = mutableListOf<GeoAreaEntity>()
            insidePushListRequest.bodies!!.forEach {
                try {
                    // shapeType 1 is judged as a circle session; any other value is judged as a
                    // polygon session. A true result means a session already holds the area
                    // inside, so that area is left out.
                    val isSessionOHofPP = if (1 == it.shapeType) {
                        GeoAreaCircleSessionTask.judgeInsideGeoAreaCircleSession(context, it)
                    } else {
                        GeofenceEventHandler.judgeInsideGeoAreaPolygonSession(context, it)
                    }
                    if (!isSessionOHofPP) {
                        insideJudgeList.add(it)
                    }
                } catch (e: Exception) {
                    // An area whose session check throws is not added, and the loop goes on to the
                    // next area.
                    LogUtil.logException("[PPGeoAreaTask][geoInsidePushFCM] セッション判定でエラー. : ${e.message}", e)
                }
            }
            // 判定の対象が無い場合は終了
            if (insideJudgeList.size == 0) {
                LogUtil.logInfo("[PPGeoAreaTask][geoInsidePushFCM] ジオが全てセッションでIN判定のため、処理終了.")
                return
            }
            // Replacing bodies means that both the direct judgement and the location request carry
            // only the areas still to judge.
            insidePushListRequest.bodies = insideJudgeList
            LogUtil.logInfo("[PPGeoAreaTask][geoInsidePushFCM] IN判定対象数: ${insidePushListRequest.bodies!!.size}")
            // A cached location is judged right away; without one, the filtered request is handed
            // to PushLocationManager with a fresh location request.
            val location: Location? = LocationUtil.getLastKnownLocationForInside(context)
            if (location == null) {
                LogUtil.logInfo("[PPGeoAreaTask][geoInsidePushFCM] 最新リクエスト開始.")
                val pushLocationManager = PushLocationManager.getInstance()
                pushLocationManager.requestLocationUpdates(context, insidePushListRequest)
            } else {
                LogUtil.logInfo("[PPGeoAreaTask][geoInsidePushFCM] 最終保存位置情報を使用 : $location")
                GeoAreaTask.geoInsidePush(context, insidePushListRequest, location)
            }
        }
    }

    ///ジオエリアinsideプッシュ通知
    fun geoInsidePush(context: Context?, insidePushListRequest: RequestData?, currentLocation: Location) {
        // A null context or request ends the call before insidePushId is touched.
        if (context == null || insidePushListRequest == null) {
            LogUtil.logInfo("[PPGeoAreaTask][geoInsidePush] インサイドプッシュ情報が空なので処理しない.")
            return
        }
        LogUtil.logInfo("[PPGeoAreaTask][geoInsidePush] insidePushId: ${insidePushListRequest.endpoint}, " +
                "currentLocation:$currentLocation")
        // This is set from the request being judged, so the INSIDE tags built in the loop carry
        // this request's endpoint.
        this.insidePushId = insidePushListRequest.endpoint
        // The polygon flag is read once, and that value applies to every area in the loop.
        val isPolygonEnable = AppConfigPreferences.isPolygonEnable(context)
        insidePushListRequest.bodies!!.forEach {
            try {
                // Circles are always judged; polygons are judged only when polygons are enabled.
                // An exception is logged for its area and does not stop the loop.
                if (1 == it.shapeType) {
                    GeoAreaCircleSessionTask.judgeInsideGeoAreaCircle(context, it, currentLocation)
                } else {
                    if (isPolygonEnable) {
                        GeofenceEventHandler.judgeInsideGeoAreaPolygon(context, it, currentLocation)
                    } else {
                        LogUtil.logInfo("[PPGeoAreaTask][geoInsidePush] ポリゴン無効のためIN判定しない. geoAreaID :${it.geoAreaId}")
                    }
                }
            } catch (e: Exception) {
                LogUtil.logException("[PPGeoAreaTask][geoInsidePush] : ${e.message}", e)
            }
        }
        LogUtil.logInfo("[PPGeoAreaTask][geoInsidePush] 処理終了.")
    }

    ///検証用に登録サークルリストをbroadcast送信
    private fun broadcastCircleGeoAreaList(context: Context?, geoAreaDataEntityList: List<GeoAreaEntity>?, currentLocation: Location?) {
        LogUtil.logInfo("[PPGeoAreaTask][broadcastCircleGeoAreaList][検証用] 登録サークルリスト送信処理.")
        // The broadcast goes out only with a context and the debug flag set. setPackage keeps it
        // inside the app's own package.
        context?.let {
            if (AppMeta.isDebugGeoArea(it)) {
                try {
                    with(Intent()) {
                        action = "jp.evvetro.location.android.PP_GEO_AREA_ACTION"
                        // The location extra is left out when there is no location, while the list
                        // extra is always sent.
                        if(currentLocation != null) {
                            putExtra("pp_geo_area_location_list", currentLocation)
                        }
                        LogUtil.logInfo("[PPGeoAreaTask][broadcastCircleGeoAreaList][検証用] geoAreaDataEntityList: ${geoAreaDataEntityList?.size}")
                        // A null list is sent as an empty ArrayList.
                        putExtra("pp_geo_area_list", (geoAreaDataEntityList ?: ArrayList<GeoAreaEntity>()) as Serializable)
                        setPackage(context.packageName)
                        context.sendBroadcast(this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtil.logInfo("[PPGeoAreaTask][broadcastCircleGeoAreaList][検証用] 登録サークルリスト送信失敗.")
                }
            } else {
                LogUtil.logInfo("[PPGeoAreaTask][broadcastCircleGeoAreaList][検証用] context is null. or 検証フラグがfalse.")
            }
        } ?: run {
            LogUtil.logInfo("[PPGeoAreaTask][broadcastCircleGeoAreaList][検証用] context is null. or 検証フラグがfalse.")
        }
    }

    // 取得間隔が12時間以上の場合is true
    private fun isLastLocationOld(lastLocation: Location): Boolean {
        LogUtil.logInfo("[PPGeoAreaTask][checkLastLocationDate] timeInterval:43200")
        // 43200 is 12 hours counted in seconds, as the comment above states, measured from the fix
        // time of the Location.
        return DateUtil.isExpired(lastLocation.time, 43200)
    }

    /**
     * What the circle and polygon sessions build their results from (the area's tags, its circle
     * centres, a new session ID), and the geo-area logs of their results: one per tag, with the
     * result's status as its action.
     */
    object GeoAreaResultStore {

        /**
         * Each data row becomes a Location whose provider string is the area ID. A null list gives
         * an empty list.
         */
        fun getCircleLocations(geoAreaID: String, dataList: List<GeoAreaDataEntity>?): List<Location> {
            return dataList.orEmpty().map {
                Location(geoAreaID).apply {
                    latitude = it.latitude
                    longitude = it.longitude
                }
            }
        }

        /**
         * The area's tags. Their event is the inside push's ID for an INSIDE result (its notices
         * lie under that push), else none (the tag's own notices).
         */
        fun getTags(geoArea: GeoAreaEntity, status: PPGeoAreaResult.PPGeoAreaResultStatus): List<PPGeoAreaTag> {
            // Example: an INSIDE result while insidePushId is "p1" gives each tag the event "p1".
            // Any other status, or a null insidePushId, gives "".
            val event = if (PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE == status) insidePushId.orEmpty() else ""
            return geoArea.tags.orEmpty().map { PPGeoAreaTag(it.geoAreaTagId, it.geoAreaTagName, event) }
        }

        /**
         * A random UUID is drawn on each call, so two calls never share an ID in practice.
         */
        fun generateSessionId(): String = UUID.randomUUID().toString()

        /**
         * The three wrappers differ only in the action they log: "at" for save, "inside" for
         * update, and "left" for delete.
         */
        fun saveResult(context: Context, geoAreaID: String, result: PPGeoAreaResult) = log(context, geoAreaID, result, "at")

        fun updateResult(context: Context, geoAreaID: String, result: PPGeoAreaResult) = log(context, geoAreaID, result, "inside")

        fun deleteResult(context: Context, geoAreaID: String, result: PPGeoAreaResult) = log(context, geoAreaID, result, "left")

        private fun log(context: Context, geoAreaID: String, result: PPGeoAreaResult, action: String) {
            // One log is written per tag of the result, so an area with no tags writes nothing.
            // Dwell time is logged as its string form.
            for (tag in result.ppGeoArea.tags) {
                LogCreateHandler.createGeoAreaLog(context, geoAreaID, result.ppGeoArea.geoAreaName, tag.geoAreaTagID,
                    result.dwellTime.toString(), result.geoAreaSessionID, action)
            }
        }
    }
}
