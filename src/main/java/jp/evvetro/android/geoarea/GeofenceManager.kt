/*
 * Keeps circular geofences registered with the Google Play services geofencing client, in two
 * kinds: "circle" geofences built from GeoAreaEntity data, and seven "polygon" geofences centred
 * on the device location. The polygon set is six small fences at hexagon vertices plus one large
 * fence. A single shared instance from getInstance holds the client, the pending geofences list,
 * the polygon timestamp lastAddTime and the in-flight registeredArray. Circle updates flow from
 * addCircleGeoAreaDataList through stale-ID removal, a rebuilt pending list and addGeofences,
 * whose asynchronous success callback persists registeredArray. Location changes reach
 * updatePolygonGeofence, which is throttled to once per 30 s and removes the old polygon IDs
 * before adding new ones. All add and remove calls use the same broadcast PendingIntent aimed at
 * PPGeoAreaReceiver.
 */
package jp.evvetro.android.geoarea

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.text.TextUtils
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import jp.evvetro.android.control.PPSDKController
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.geoarea.receiver.PPGeoAreaReceiver
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.GeoAreaTask
import jp.evvetro.android.tasks.PPAppConfigManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.GeoSharedPreferences
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * os標準のジオフェンス（円中心ジオ）管理用のラッパークラス.
 */
internal class GeofenceManager private constructor(private var context: Context?) {

    /** ジオフェンスクライアント.  */
    private var geofencingClient: GeofencingClient? = null

    /** 登録予定のジオフェンスリスト.  */
    private val geofences = ArrayList<Geofence>()

    /** 最終ポリゴン対応地追加時刻.  */
    private var lastAddTime: Long = 0

    /** 登録済みジオリスト.  */
    private var registeredArray: JSONArray? = JSONArray()

    /**
     * Tries to create the client once at construction; if the geo permission preference is off,
     * the client stays null and each later add or remove call retries creation through
     * initGoogleClient.
     */
    init {
        LogUtil.logInfo("[PPGeofenceManager] コンストラクタ.")
        initGoogleClient()
    }

    /**
     * ジオフェンスオブジェクトの生成.
     *
     * @param location 位置情報オブジェクト
     * @param radius 半径
     * @return ジオフェンスオブジェクト
     */
    private fun createGeofence(location: Location, radius: Float): Geofence {
        // The request ID is taken from the Location's provider string, so callers put the geo ID
        // there (for example Location("123") yields requestId "123"). Each fence reports both
        // enter and exit and never expires.
        return Geofence.Builder()
                .setRequestId(location.provider)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(location.latitude, location.longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
    }

    /**
     * 事前に作成したジオフェンスデータをリストに加える.
     *
     * @param geofence ジオフェンス
     */
    private fun addGeofence(geofence: Geofence) {
        // Only IDs not already in the pending list are added, so the first geofence for an ID wins
        // and later ones are dropped; for example, two entities with geoAreaId 5 give one fence.
        if (geofence.requestId != null) {
            val geofenceId = geofence.requestId
            // 登録済みのジオフェンスでないか精査してから追加.
            if (!isSameGeofence(geofenceId)) {
                LogUtil.logInfo("[PPGeofenceManager][addGeofenceList] Add New Geofence:" + geofence.requestId)
                geofences.add(geofence)
            }
        }
    }

    /**
     * ジオフェンスをモニター開始する.
     *
     * @param geofenceList ジオフェンスリスト
     * @param isPolygon ポリゴン用ジオかどうか
     */
    private fun addGeofences(geofenceList: List<Geofence>, isPolygon: Boolean) {
        LogUtil.logInfo("[PPGeofenceManager][addGeofencesToGeofencingApi] GeofencingApiへのジオフェンス登録処理")
        // With an empty list no request is sent and no callback runs, so registeredArray and
        // lastAddTime keep their previous values.
        if (geofenceList.isEmpty()) {
            LogUtil.logInfo("[PPGeofenceManager][addGeofencesToGeofencingApi] ジオフェンスリストが空なので登録処理を回避")
            return
        }
        try {
            initGoogleClient()
            if (geofencingClient == null) {
                LogUtil.logInfo("[PPGeofenceManager][addGeofencesToGeofencingApi] mGeofenceClient is null.")
                return
            }

            // The completion callback runs later and reads registeredArray at that time, not at
            // request time, so the caller must leave that field holding the array to persist until
            // the callback fires.
            geofencingClient!!.addGeofences(createGeofencingRequest(geofenceList), createPendingIntent())
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // 登録に成功したらポリゴン用登録時刻を設定
                            LogUtil.logInfo("[PPGeofenceManager][addGeofencesToGeofencingApi][onComplete] ジオ登録 成功")
                            // Only a successful polygon registration updates this wall-clock time
                            // in ms, so a failed one does not start the 30 s throttle in
                            // updatePolygonGeofence.
                            if (isPolygon) {
                                lastAddTime = Date().time
                            } else {
                                // The persisted list is what getRemoveCircleGeoAreaList and
                                // rePasteCircleGeoAreaList read later; it is only overwritten
                                // after the API accepted the request.
                                GeoSharedPreferences.setRegisteredCircleGeofenceList(context!!, registeredArray)
                                registeredArray = null
                            }

                        } else {
                            // The failure path clears registeredArray for both polygon and circle
                            // requests, so the persisted circle list keeps its previous content.
                            val exception = task.exception
                            if (exception != null) {
                                LogUtil.logInfo("[PPGeofenceManager][addGeofencesToGeofencingApi][onComplete] ジオ登録 失敗:" + exception.localizedMessage)
                            } else {
                                LogUtil.logInfo("[PPGeofenceManager][addGeofencesToGeofencingApi][onComplete] ジオ登録 失敗")

                            }

                            // メモリ上の登録済サークルジオリストをクリア.
                            registeredArray = null
                            LogUtil.logInfo("[PPGeofenceManager][addGeofencesToGeofencingApi][onComplete] メモリ上の登録済サークルジオリストをクリア")

                        }
                    }
        } catch (ex: Exception) {
            // Only exceptions thrown while building or sending the request reach here and produce
            // an error log; failures reported to the callback are only logged.
            LogUtil.logException("[PPGeofenceManager][addGeofencesToGeofencingApi] : " + ex.message, ex)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(ex))
        }

    }

    /**
     * GeofenceIDが同値のジオフェンスが存在するかをチェックする.
     * @param requestId リクエストID
     * @return チェック結果<br></br>
     * 存在有り：true<br></br>
     * 存在無し：false
     */
    private fun isSameGeofence(requestId: String): Boolean {
        // Linear scan of the pending list, so building n geofences through addGeofence costs O(n²)
        // comparisons.
        for (geo in geofences) {
            if (geo.requestId == requestId) {
                LogUtil.logInfo("[PPGeofenceManager][isSameGeofence] Same GeofenceID:$requestId")
                return true
            }
        }
        LogUtil.logInfo("[PPGeofenceManager][isSameGeofence] New GeofenceID:$requestId")
        return false
    }

    /**
     * ジオフェンスを主軸としたリクエストを生成する.
     *
     * @param geofenceList ジオフェンスオブジェクトリスト
     * @return ジオフェンスリクエストオブジェクト
     */
    private fun createGeofencingRequest(geofenceList: List<Geofence>): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        // With INITIAL_TRIGGER_ENTER, the API reports an enter transition right away for any fence
        // the device is already inside when it is registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        builder.addGeofences(geofenceList)
        return builder.build()
    }

    /**
     * ポリゴン用ジオ登録の現在地用ジオエリア生成処理を行う.
     * ポリゴンの辺の頂点(6箇所)に精度用のジオを登録する.
     *
     * @param location 端末現在地
     * @return 登録用ジオエリアリスト
     */
    private fun createPolygonGeoAreaList(location: Location): List<Geofence> {
        // 現在地を中心とした6箇所の位置情報リストを取得.
        val locationList = createPolygonLocations(location)
        //ジオフェンスリスト生成
        val geofenceList = ArrayList<Geofence>()
        // デバッグログ生成
        if (context != null) {
            // In SDK develop builds the computed vertex locations are saved with the centre for
            // debugging; this does not affect registration.
            val isDevelop = AppMeta.isSdkDevelop(context!!)
            if (isDevelop) {
                LogsSharedPreferences.setPolygonGeoInfo(context!!, locationList, location)
            }
        }
        // ポリゴン用小ジオ生成
        for (nowLocation in locationList) {
            val geofence: Geofence
            // Each vertex gets a 70 m fence whose request ID comes from its provider,
            // "PolyGeoArea_0" to "PolyGeoArea_5". A failure skips only that vertex.
            val radius = POLY_GEO_SMALL_RADIUS
            try {
                geofence = createGeofence(nowLocation, radius)
                geofenceList.add(geofence)
            } catch (ex: Exception) {
                LogUtil.logException("[PPGeofenceManager][createPolygonGeoAreaList] : " + ex.message, ex)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(ex))
            }

        }
        // ポリゴン用大ジオ生成
        location.provider = POLY_GEO_ID_LARGE
        // The line before this overwrites the provider of the caller's Location, so the object
        // passed in leaves this method with provider "PolyGeoAreaLarge"; the large fence is 1000 m
        // around the device itself.
        val largeRadius = POLY_GEO_LARGE_RADIUS
        try {
            val geofence = createGeofence(location, largeRadius)
            geofenceList.add(geofence)
        } catch (ex: Exception) {
            LogUtil.logException("[PPGeofenceManager][createPolygonGeoAreaList] : " + ex.message, ex)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(ex))
        }

        // デバッグログ
        LogUtil.logInfo("[PPGeofenceManager][createPolygonGeoAreaList] ポリゴン用ジオエリア対応：$geofenceList")
        // Normally holds seven fences (six small and one large), or fewer if any creation threw.
        return geofenceList
    }

    /**
     * 登録済みジオのうち、登録予定リストに存在しないジオIDを抽出して返す.
     *
     * @param circleGeoList 登録予定のジオリスト
     * @return 解除するジオIDリスト
     */
    private fun getRemoveCircleGeoAreaList(circleGeoList: List<GeoAreaEntity>): List<String> {
        // Besides returning the stale IDs, this moves each stale geo that still has a circle
        // session into the LEFT monitoring list in preferences, so exits from fences no longer
        // registered can still be tracked.
        LogUtil.logInfo("[PPGeofenceManager][getRemoveCircleGeoAreaList]")
        // 返却するジオID
        val removeGeoIds = ArrayList<String>()
        try {
            // コンテキストがnullの場合は、ここで処理を終了.
            if (context == null) {
                LogUtil.logInfo("[PPGeofenceManager][initGoogleClient] context is null.")
                return removeGeoIds
            }
            // 独自LEFT監視ジオ情報の取得
            val leftMonitoringArray = GeoSharedPreferences.getCircleGeoMonitoringList(context!!)
            // 現在登録済みジオ情報(JSONArray)より、IDを比較してかぶってないものを削除.
            val registedGeofenceArray = GeoSharedPreferences.getRegisteredCircleGeofenceList(context!!)
            // The LEFT monitoring array is read once before the loop, appended to inside it, and
            // written back once after it, so an exception mid-loop leaves the stored list
            // unchanged.
            if (registedGeofenceArray.length() > 0) {
                for (i in 0 until registedGeofenceArray.length()) {
                    // removeGeoId stays null for a persisted entry without "geo_id", and the empty
                    // check below keeps such entries out of the removal list.
                    var removeGeoId: String? = null
                    var isRemove = true
                    // 登録済みジオ情報を取り出す
                    val geoObj = registedGeofenceArray.getJSONObject(i)
                    if (geoObj.has(KEY_GEO_ID)) {
                        // 登録済みサークルジオリストからジオIDを取得
                        removeGeoId = geoObj.getString(KEY_GEO_ID)
                        LogUtil.logInfo("[PPGeofenceManager][getRemoveCircleGeoAreaList] チェックID: $removeGeoId")

                        // 登録(予定)リストの先頭90件に存在するかチェック
                        for (k in 0 until Math.min(90, circleGeoList.size)) {
                            // Only the first 90 entries of the incoming list can keep an ID, and
                            // IDs are compared as strings. For example, with 100 incoming
                            // entities, a persisted ID matching entity index 95 is still returned
                            // for removal.
                            if (removeGeoId == circleGeoList[k].geoAreaId.toString()) {
                                LogUtil.logInfo("[PPGeofenceManager][getRemoveCircleGeoAreaList] 登録(予定)リストに存在: $removeGeoId")
                                // 登録予定リストにIDの被りあり(残すものなので削除はなし)
                                isRemove = false
                                break
                            }
                        }
                    }
                    // Example: persisted IDs "1","2","3" with incoming geoAreaIds 2 and 3 return
                    // ["1"], and "1" is also copied to the LEFT list if it has a session.
                    if (isRemove && !TextUtils.isEmpty(removeGeoId)) {
                        LogUtil.logInfo("[PPGeofenceManager][getRemoveCircleGeoAreaList] 前回のリストから削除: $removeGeoId")
                        // ジオ削除要情報として格納
                        removeGeoIds.add(removeGeoId!!)
                        // セッションが存在するジオは独自LEFT監視リストへ移し替える.
                        val geoAreaSessionEntity = GeoAreaSessionOperator.getCircleSession(context!!, removeGeoId)
                        // The whole persisted JSON object (id, lat, lon, radius) is appended, so
                        // the LEFT monitoring list keeps the fence geometry.
                        if (geoAreaSessionEntity != null) {
                            LogUtil.logInfo("[PPGeofenceManager][getRemoveCircleGeoAreaList] 独自LEFT監視リストへ追加: $geoObj")
                            leftMonitoringArray.put(geoObj)
                        }
                    }


                }

                // 独自LEFT監視リストの上書き更新.
                GeoSharedPreferences.setCircleGeoMonitoringList(context!!, leftMonitoringArray)
            } else {
                LogUtil.logInfo("[PPGeofenceManager][getRemoveCircleGeoAreaList] 登録済みジオが0件.")

            }
        } catch (e: Exception) {
            // On an exception the IDs collected so far are still returned, so the caller may
            // remove only part of the stale set.
            LogUtil.logException("[PPGeofenceManager][getRemoveCircleGeoAreaList] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        }

        return removeGeoIds
    }

    /**
     * ポリゴン計算用位置情報の生成.
     * 現在地から6角形の頂点分の位置情報を生成する.
     *
     * @param currentLocation 現在位置
     * @return 位置情報リスト
     */
    private fun createPolygonLocations(currentLocation: Location): List<Location> {
        // Builds six points at angles 60, 120, … 360 (i*60+60 for i = 0..5) at offset 0.1 from the
        // centre, named "PolyGeoArea_0" to "PolyGeoArea_5"; those names become request IDs.
        val locationList = ArrayList<Location>(6)
        for (i in 0..5) {
            val locationName = POLY_GEO_ID_SMALL_1 + i
            val angle = i * 60 + 60
            val distance = 0.1
            locationList.add(LocationOffsetCalculator.getMeasuredLocation(currentLocation, angle, distance, locationName))
        }
        return locationList
    }

    /**
     * 指定したジオエリアを登録から解除する. 全解除は別メソッド.
     *
     * @param geoAreaIds 解除するジオエリアID
     */
    private fun removeGeofences(geoAreaIds: List<String>) {
        // Removes by request ID, so fences registered under other IDs are untouched; an empty list
        // sends nothing.
        LogUtil.logInfo("[PPGeofenceManager][removeGeofencesFromGeofencingApi] 特定ジオフェンス解除処理: $geoAreaIds")
        try {
            if (geoAreaIds.isNotEmpty()) {
                initGoogleClient()
                // Geofencing APIへのリクエスト送信処理を行う.
                if (geofencingClient == null) {
                    LogUtil.logInfo("[PPGeofenceManager][removeGeofencesFromGeofencingApi] mGeofenceClient is null.")
                    return
                }
                // Completion only reaches the shared RemoveCompleteListener, which logs and
                // changes no state, so callers never wait for removal to finish.
                geofencingClient!!.removeGeofences(geoAreaIds)
                        .addOnCompleteListener(RemoveCompleteListener)
            }

        } catch (ex: Exception) {
            LogUtil.logException("[PPGeofenceManager][removeGeofencesFromGeofencingApi] : " + ex.message, ex)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(ex))
        }

    }

    /**
     * ポリゴンのジオIDリストを取得する.
     *
     * @return リスト
     */
    private val polygonGeofenceIds: List<String>
        get() {
            // These seven IDs must match the ones built by createPolygonLocations and
            // createPolygonGeoAreaList; changing the prefix or count in only one place would leave
            // old polygon fences registered.
            val ids = ArrayList<String>()
            for (i in 0..5) {
                ids.add(POLY_GEO_ID_SMALL_1 + i)
            }
            ids.add(POLY_GEO_ID_LARGE)
            return ids
        }

    /**
     * 遷移時に呼び出されるBroadcastReceiverを生成する.
     *
     * @return 生成したBroadcastReceiverインスタンス
     */
    private fun createPendingIntent(): PendingIntent? {
        // Without a context no PendingIntent can be built, and null is returned to the callers.
        if (context == null) {
            return null
        }
        val mLocationIntent = Intent(context, PPGeoAreaReceiver::class.java)
        // The same explicit Intent and request code 0 give a matching PendingIntent on every call,
        // which removeAllGeofences relies on to remove everything added with it. FLAG_MUTABLE lets
        // the system add the geofencing event extras.
        return PendingIntent.getBroadcast(context, 0, mLocationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    /**
     * Google API Client を生成する.
     */
    private fun initGoogleClient() {
        LogUtil.logInfo("[PPGeofenceManager][initGoogleClient]")
        // Context が null の場合、非活性状態のため処理を行わない.
        if (context == null) {
            LogUtil.logInfo("[PPGeofenceManager][initGoogleClient] context is null.")
            return
        }
        // Once created, the client is kept even if the permission preference is later turned off;
        // only a null client is re-created.
        if (PermissionPreferences.isStartPermissionsGeoarea(context!!)) {
            // ジオ通知許可されている場合のみインスタンスを生成.
            if (geofencingClient == null) {
                LogUtil.logInfo("[PPGeofenceManager][initGoogleClient] GeofenceClientを生成.")
                geofencingClient = LocationServices.getGeofencingClient(context!!)
            }
        } else {
            LogUtil.logInfo("[PPGeofenceManager][initGoogleClient] ジオ停止してるためGeofenceClientは生成しない.")
        }
    }

    /**
     * 全ジオデータを削除する.
     */
    private fun clearGeofences() {
        // Clears only the in-memory pending list; fences already registered with the API stay
        // active.
        if (hasGeofences()) {
            geofences.clear()
        }
    }

    /**
     * 特定ジオフェンス解除の完了リスナー.
     */
    internal object RemoveCompleteListener : OnCompleteListener<Void> {

        /**
         * Shared by every removal by ID. A failure with an exception logs its message and returns
         * early; other outcomes log a fixed message.
         */
        override fun onComplete(task: Task<Void>) {
            val message: String
            if (task.isSuccessful) {
                message = "[PPGeofenceManager][removeGeofencesFromGeofencingApi][onComplete] ジオ選択解除 成功"
            } else {
                val exception = task.exception
                if (exception != null) {
                    LogUtil.logInfo("[PPGeofenceManager][removeGeofencesFromGeofencingApi][onComplete] ジオ選択解除 失敗:" + exception.localizedMessage)
                    return
                }
                message = "[PPGeofenceManager][removeGeofencesFromGeofencingApi][onComplete] ジオ選択解除 失敗"
            }
            LogUtil.logInfo(message)
        }
    }

    /**
     * Holds the single manager; the Context given on the first getInstance call is kept, and
     * contexts passed later are ignored.
     */
    companion object {

        /** マネージャインスタンス.  */
        private var instance: GeofenceManager? = null

        /** ポリゴン用小ジオのIDプレフィックス.  */
        private val POLY_GEO_ID_SMALL_1 = "PolyGeoArea_"

        /** ポリゴン用大ジオのID.  */
        private val POLY_GEO_ID_LARGE = "PolyGeoAreaLarge"

        /** ポリゴン用小ジオの半径(m).  */
        private val POLY_GEO_SMALL_RADIUS = 70f

        /** ポリゴン用大ジオの半径(m).  */
        private val POLY_GEO_LARGE_RADIUS = 1000f

        /** 登録済みジオ情報のキー.  */
        private const val KEY_GEO_ID = "geo_id"
        /**
         * Together with KEY_GEO_ID these form each persisted circle entry, e.g.
         * {"geo_id":"12","lat":35.6,"lon":139.7,"radius":100}, written by addCircleGeoAreaDataList
         * and read by rePasteCircleGeoAreaList.
         */
        private const val KEY_LATITUDE = "lat"
        private const val KEY_LONGITUDE = "lon"
        private const val KEY_RADIUS = "radius"

        /**
         * インスタンス取得メソッド.
         *
         * @param context コンテキスト
         * @return マネージャインスタンス
         */
        @Synchronized
        fun getInstance(context: Context): GeofenceManager {
            // @Synchronized makes concurrent first calls create only one instance.
            if (instance == null) {
                instance = GeofenceManager(context)
            }
            return instance as GeofenceManager
        }
    }


    /**
     * モニタリング解除処理.
     */
    private fun removeAllGeofences() {
        // Removes by PendingIntent, so every fence added through createPendingIntent goes, circle
        // and polygon alike. On success only the persisted circle list is cleared; lastAddTime is
        // left unchanged.
        LogUtil.logInfo("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi] ジオフェンス全解除処理.")
        try {
            initGoogleClient()
            if (geofencingClient == null) {
                LogUtil.logInfo("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi] mGeofenceClient is null.")
                return
            }

            geofencingClient!!.removeGeofences(createPendingIntent())
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            LogUtil.logInfo("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi][onComplete] ジオ全解除 成功")
                            GeoSharedPreferences.clearRegisteredCircleGeofenceList(context!!)
                        } else {
                            val exception = task.exception
                            if (exception != null) {
                                LogUtil.logInfo("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi][onComplete] ジオ全解除 失敗:" + exception.localizedMessage)
                            } else {
                                LogUtil.logInfo("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi][onComplete] ジオ全解除 失敗")
                            }
                        }
                    }
        } catch (ex: Exception) {
            LogUtil.logException("[PPGeofenceManager][removeAllGeofencesFromGeofencingApi] : " + ex.message, ex)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(ex))
        }

    }

    /**
     * ポリゴンジオの登録処理.
     * 位置情報が変化があり、かつポリゴン用ジオの登録時間が30秒以上前の場合に実行.
     *
     * @param changedLocation 変化した位置情報のオブジェクト.
     */
    fun updatePolygonGeofence(changedLocation: Location?) {
        // Public entry for polygon updates, reached from handleLocationChanged after its
        // permission and limit checks.
        try {
            LogUtil.logInfo("[PPGeofenceManager][setPolygonGeofence] changedLocation :$changedLocation")
            // 変化した位置情報がnullでないかを確認、及び、ジオ登録状況を確認してから作成処理を行う.
            if (changedLocation == null || context == null || !GeoSharedPreferences.getGeofenceExist(context!!)) {
                LogUtil.logInfo("[PPGeofenceManager][setPolygonGeofence] 位置情報がnull or DBにジオ登録数が1件もないため、ポリゴン用ジオの登録処理を行わない.")
                return
            }
            // A skip happens only when lastAddTime is set and the current time lies in
            // [lastAddTime, lastAddTime+30000]. For example, with lastAddTime 1,000,000, a call at
            // 1,030,000 is skipped, one at 1,030,001 proceeds, and one at 999,999 (clock moved
            // back) proceeds.
            val currentTime = Date().time
            LogUtil.logInfo("[PPGeofenceManager][setPolygonGeofence] lastAddTime: $lastAddTime, currentTime: $currentTime")
            // 前回ポリゴン用登録時刻と現在時刻を比較して30秒以上経っていない場合は、処理スキップ.
            if (lastAddTime != 0L
                    && lastAddTime + 30000L >= currentTime
                    && lastAddTime <= currentTime) {
                LogUtil.logInfo("[PPGeofenceManager][setPolygonGeofence] ポリゴン検知用ジオ登録時間外のため、登録を行わない.")
                return
            }

            // 古いポリゴンジオ登録状態を解除.
            removeGeofences(polygonGeofenceIds)

            // ポリゴンAPIの設定内容を確認
            if (AppConfigPreferences.isPolygonEnable(context!!)) {
                // The removal of old polygon IDs above is sent before this without waiting for its
                // callback. It also runs when polygons are disabled, in which case monitoring is
                // restarted through GeoAreaTask instead.
                LogUtil.logInfo("[PPGeofenceManager][setPolygonGeofence] ポリゴン有効")
                // 7つのジオ情報を取得、登録する
                addGeofences(createPolygonGeoAreaList(changedLocation), true)
            } else {
                LogUtil.logInfo("[PPGeofenceManager][setPolygonGeofence] ポリゴン無効")
                // ジオエリア監視を再開する.
                GeoAreaTask.reStartGeoAreaMonitoring(context!!, changedLocation, forceUpdateFlag = false, isResetGeoMonitoring = false)
            }

        } catch (e: NumberFormatException) {
            // A NumberFormatException is logged and recorded; any other exception is only recorded
            // in the error log.
            LogUtil.logError("[PPGeofenceManager][onLocationChanged] ", e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        } catch (ex: Exception) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(ex))
        }

    }

    /**
     * 円中心モデルのジオの登録処理.
     *
     * @param gadCircleEntityList ジオエリアデータリスト
     */
    fun addCircleGeoAreaDataList(gadCircleEntityList: List<GeoAreaEntity>) {
        // The order matters: stale IDs are found and removed using the persisted list, then the
        // pending list is rebuilt from scratch, then all of it is submitted.
        LogUtil.logInfo("[PPGeofenceManager][addCircleGeoAreaDataList]")
        // もし、DBから取得したジオ領域データリストが空なら新規登録・編集対象なし.
        if (gadCircleEntityList.isEmpty()) {
            // With an empty input every persisted ID counts as stale, so geos with sessions still
            // move to the LEFT list; the returned IDs are discarded because removeAllGeofences
            // removes every fence, polygon ones included.
            LogUtil.logInfo("[PPGeofenceManager][addCircleGeoAreaDataList] 登録ジオフェンスが空のため、登録を全解除して処理終了.")
            // 空でもリムーブジオリストの再取得処理も行う.
            getRemoveCircleGeoAreaList(ArrayList())
            // ジオ全解除処理を実行.
            removeAllGeofences()
            return
        }
        LogUtil.logInfo("[PPGeofenceManager][addCircleGeoAreaDataList] ジオフェンスを登録. 件数: " + gadCircleEntityList.size)
        // 解除対象ジオIDの取得.
        val removeGeoIds = getRemoveCircleGeoAreaList(gadCircleEntityList)
        // ジオ解除処理の実行.
        removeGeofences(removeGeoIds)

        // 保持している新規登録ジオデータを一旦削除.
        clearGeofences()

        // 新規登録リストのジオフェンス登録処理の実行.
        registeredArray = JSONArray()
        // Entities with a null or empty dataList are skipped, and only dataList[0] of each is used
        // as the circle's centre and radius.
        for (gaDataList in gadCircleEntityList) {
            // ジオデータリストを生成.
            val dataList = gaDataList.dataList ?: // リストデータがnullの場合はスキップ.
                    continue
            if (dataList.isEmpty()) {
                // リストが空の場合はスキップ.
                continue
            }
            try {
                // 位置情報のオブジェクトを生成.
                val gadLocationCircle = dataList[0]
                // The geo ID becomes the Location provider and so the fence's request ID, which
                // getRemoveCircleGeoAreaList later matches against geoAreaId.toString().
                val geoId = gaDataList.geoAreaId.toString()
                val location = Location(geoId)
                location.latitude = gadLocationCircle.latitude
                location.longitude = gadLocationCircle.longitude

                //ジオリストに追加
                addGeofence(createGeofence(location, gadLocationCircle.radius.toFloat()))

                // 登録済みデータとして保持
                val gadLocationJson = JSONObject()
                // An entry is recorded for every entity processed here, including one whose ID
                // addGeofence dropped as a duplicate.
                gadLocationJson.put(KEY_GEO_ID, geoId)
                gadLocationJson.put(KEY_LATITUDE, gadLocationCircle.latitude)
                gadLocationJson.put(KEY_LONGITUDE, gadLocationCircle.longitude)
                gadLocationJson.put(KEY_RADIUS, gadLocationCircle.radius)
                registeredArray!!.put(gadLocationJson)
            } catch (e: Exception) {
                LogUtil.logException("[PPGeofenceManager][addCircleGeoAreaDataList] : " + e.message, e)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
            }

        }

        // Submits the whole pending list, not only new IDs; the list is not cleared afterwards, so
        // hasGeofences stays true until the next clearGeofences.
        addGeofences(geofences, false)
    }

    /**
     * ポリゴン対応地エリアの再登録処理を行う(ライブラリ経由で呼び出し).
     *
     * @param resetLocation true:現在地で再設定して検知位置を再算出 / false:現在の登録済みポリゴン用ジオを解除
     */
    fun resetPolygonGeoArea(resetLocation: Boolean) {
        // Unlike updatePolygonGeofence, this neither throttles nor removes first when
        // resetLocation is true; the same seven request IDs are registered again and replace the
        // existing fences.
        LogUtil.logInfo("[PPGeofenceManager][resetPolygonGeoArea] ポリゴン用ジオエリアのリセット.")
        if (context == null) {
            LogUtil.logInfo("[PPGeofenceManager][resetPolygonGeoArea] Contextがnullのため、処理終了.")
            return
        }
        // ジオ検知停止状態の場合は処理スキップ.
        if (!PermissionPreferences.isGeoareaStarted(context!!)) {
            LogUtil.logInfo("[PPGeofenceManager][resetPolygonGeoArea] ジオ検知が停止しているのでジオ関連の処理は行わない.")
            return
        }
        if (resetLocation) {
            // 現在地を取得.
            val nowLocation = LocationUtil.getBestLastKnownLocation(context!!)
            if (nowLocation != null) {
                // ポリゴン用ジオエリアの場所を再設定する.
                addGeofences(createPolygonGeoAreaList(nowLocation), true)
            }
        } else {
            // 登録済みのポリゴン用ジオを解除する.
            removeGeofences(polygonGeofenceIds)
        }
    }

    /**
     * 登録済みのジオ領域が存在するかどうか.
     *
     * @return 存在フラグ. True：存在する / False：存在しない
     */
    fun hasGeofences(): Boolean {
        // Reflects only the in-memory pending list, not what the geofencing API currently has
        // registered.
        return geofences.size > 0
    }

    /**
     * ジオフェンス検知を停止する.
     * 完全に登録済みのジオ領域を解除する.
     */
    fun stopGeofence() {
        // The order is API removal (asynchronous), then the in-memory list, then the persisted geo
        // data, so the preferences are cleared before the removal result arrives.
        LogUtil.logInfo("[PPGeofenceManager][stopGeofence] ジオフェンス検知を停止.")
        if (context == null) {
            LogUtil.logInfo("[PPGeofenceManager][stopGeofence] Contextがnullのため、処理終了.")
            return
        }
        // 全ジオ解除.
        removeAllGeofences()
        // ライブラリ保持のジオリストも全削除.
        clearGeofences()
        // 登録数などのデータを全削除.
        GeoSharedPreferences.clearGeofenceData(context!!)
    }

    /**
     * ポリゴン対応地対応→位置情報変化取得時にジオ計算する.
     *
     * @param changedLocation 変化した位置情報
     */
    fun handleLocationChanged(changedLocation: Location) {
        // The checks below run in order: context, permission and started state, at least one
        // stored geo, then the detection limit; only when all pass is the polygon update run.
        LogUtil.logInfo("[PPGeofenceManager][doLocationChanged]")
        // Contextが破棄/null時は処理をしない.
        if (context == null) {
            LogUtil.logInfo("[PPGeofenceManager][doLocationChanged] Contextがnullのため、処理終了.")
            return
        }
        // ジオ検知未許可・リモート停止中・ジオ検知停止中の場合、ジオ関係の処理をしない.
        if (!PermissionPreferences.isStartPermissionsGeoarea(context!!)
                || PermissionPreferences.isRemoteStopGeoarea(context!!)
                || !PermissionPreferences.isGeoareaStarted(context!!)) {
            LogUtil.logInfo("[PPGeofenceManager][doLocationChanged] ジオ検知起動未許可 or ジオ検知停止中 or リモートジオ停止中の場合ジオフェンス関連の処理を行わない")
            return
        }

        // ジオの登録数が1件もない場合はスキップ.
        if (!GeoSharedPreferences.getGeofenceExist(context!!)) {
            LogUtil.logInfo("[PPGeofenceManager][doLocationChanged] ジオ登録数が1件もないため、ジオフェンス関連の処理を行わない")
            return
        }

        // ジオ検知数が上限に達している場合は処理を行わない.
        if (PPAppConfigManager.getInstance(context!!).isGeoAreaDetectable()) {
            // This branch runs when isGeoAreaDetectable() returns true; it stops monitoring
            // through PPSDKController if geo detection is still marked as started, and never
            // updates polygons.
            LogUtil.logInfo("[PPGeofenceManager][doLocationChanged] ジオ検知数が上限に達しているため、ジオフェンス関連の処理を行わない")
            // 上限に達しているが、ジオ停止していない場合は、停止処理を実行.
            if (PermissionPreferences.isGeoareaStarted(context!!)) {
                LogUtil.logInfo("[PPGeofenceManager][doLocationChanged] ジオ検知上限に達しているがジオ停止していないため、停止処理呼び出し.")
                PPSDKController.getInstance().innerStopGeofenceMonitoring(context!!)
            }
            return
        }


        // Location changes that pass every check still meet the 30 s throttle inside
        // updatePolygonGeofence.
        updatePolygonGeofence(changedLocation)


    }

    /**
     * サークルジオの再登録処理を行う(ライブラリ経由で呼び出し).
     */
    fun rePasteCircleGeoAreaList() {
        // Rebuilds the pending list from the persisted circle list and registers it again, for
        // example after the API dropped its fences.
        try {
            LogUtil.logInfo("[PPGeofenceManager][rePasteCircleGeoAreaList]")
            // Contextが破棄/null時は処理をしない.
            if (context == null) {
                LogUtil.logInfo("[PPGeofenceManager][rePasteCircleGeoAreaList] Contextがnullのため、処理終了.")
                return
            }

            // デバッグログ生成
            if (AppMeta.isSdkDevelop(context!!)) {
                LogsSharedPreferences.setGeoAreaRegisterTime(context!!, System.currentTimeMillis())
            }

            // 登録済みサークルジオ情報の取得.
            val geoInfoList = GeoSharedPreferences.getRegisteredCircleGeofenceList(context!!)
            // With nothing persisted, the pending list is left as it was and no request is sent.
            if (geoInfoList.length() == 0) {
                LogUtil.logInfo("[PPGeofenceManager][rePasteCircleGeoAreaList] 登録済サークルジオが空のため処理しない.")
                return
            }


            // ライブラリ保持のジオリストもクリア.
            clearGeofences()
            var obj: JSONObject
            // ライブラリ保持のジオリストに再登録しなおす.
            for (i in 0 until geoInfoList.length()) {
                // A missing key or wrong type throws and ends the whole rebuild; the catch below
                // only logs it, so no error log is created here.
                obj = geoInfoList.getJSONObject(i)
                // 位置情報を生成
                val resetGeoLocation = Location(obj.getString(KEY_GEO_ID))
                resetGeoLocation.latitude = obj.getDouble(KEY_LATITUDE)
                resetGeoLocation.longitude = obj.getDouble(KEY_LONGITUDE)
                // ジオリストに追加
                addGeofence(createGeofence(resetGeoLocation, obj.getInt(KEY_RADIUS).toFloat()))
            }
            //　ジオ登録.
            registeredArray = geoInfoList
            // registeredArray is set to the array just read, so a successful registration writes
            // the same list back, and a failed one leaves the persisted list as it was.
            addGeofences(geofences, false)

        } catch (e: Exception) {
            LogUtil.logException("[PPGeofenceManager][rePasteCircleGeoAreaList] : " + e.message, e)
        }

    }

}
