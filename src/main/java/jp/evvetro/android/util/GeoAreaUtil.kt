/*
 * Parses server JSON into geo-area entities and keeps a stored monitoring list for a local check
 * of leaving circle areas. parseTagMap builds the tag id-to-name map that parseGeoAreaList needs,
 * so tag data must be parsed first. Each area then passes through parseIntValue,
 * parseCoordinateList and parseTagList, plus readBounds when the shape type is 2.
 * registerSessionGeoMonitoringList adds registered circle geofences that have a session to the
 * monitoring list in GeoSharedPreferences; judgeLeftGeoArea later reads that list, runs LEFT
 * handling for entries the location is outside of, and saves back only the rest.
 */
package jp.evvetro.android.util

import android.content.Context
import android.location.Location
import android.text.TextUtils
import jp.evvetro.android.appconfig.GeoSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.data.entity.GeoAreaDataEntity
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.data.entity.GeoAreaTag
import jp.evvetro.android.geoarea.GeoAreaSessionOperator
import jp.evvetro.android.tasks.GeoAreaCircleSessionTask
import jp.evvetro.android.tasks.PPAppConfigManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

object GeoAreaUtil {

    /**
     * 受け取ったジオエリアリストからエンティティ一覧を作成して返却する.
     * @param geoDataListStr : サーバから受け取ったジオエリア情報一覧
     * @param tagMap : タグid:タグ名のマップ
     * @return IDと半径が有効でタグを持つエリアのみ返却.
     */
    @Throws(JSONException::class)
    fun parseGeoAreaList(
        geoDataListStr : String,
        tagMap : HashMap<String, String>
    ): List<GeoAreaEntity> {
        // Stays empty and is returned at once when the input string is null or empty.
        val geoAreaList = ArrayList<GeoAreaEntity>()
        if (TextUtils.isEmpty(geoDataListStr)) {
            LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] geoDataListStr is null.")
            return geoAreaList
        }
        // Malformed top-level JSON throws JSONException out of this method, unlike errors inside a
        // single item, which the loop catches.
        val geoDataList = JSONArray(geoDataListStr)

        val listNum = geoDataList.length()
        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] geoAreaList size : $listNum")
        for (i in 0 until listNum) {
            // Any exception for one item (missing key, wrong type, unknown tag) is caught below,
            // so only that item is dropped and the loop goes on.
            try {
                val geoObject = geoDataList.getJSONObject(i)
                val geoDetailObject = geoObject.getJSONObject("geoarea_detail")
                val id = geoObject.getString("geoarea_id")
                // The id arrives as a string; a non-numeric id such as "abc" becomes 0, and a
                // literal "0" gives the same result, so both are skipped.
                val geoAreaId = parseIntValue(id, 0)
                if (geoAreaId == 0) {
                    continue
                }
                // 緯度経度リストを取得
                val coordinateList = parseCoordinateList(geoDetailObject, geoAreaId)
                // Null means the radius was not an integer, so the area cannot be monitored and is
                // skipped.
                if (null == coordinateList) {
                    continue
                }

                // タグがないものはスキップ
                val geoTagList = geoObject.getJSONArray("geoarea_tags")
                // A missing "geoarea_tags" key throws instead and drops the item through the
                // catch; only a present but empty array reaches this skip.
                if (0 == geoTagList.length()) {
                    continue
                }

                val geoAreaEntity = GeoAreaEntity()
                geoAreaEntity.dataList = coordinateList
                // parseTagList throws if any tag id is missing from tagMap, which discards this
                // whole area, not just that tag.
                geoAreaEntity.tags = parseTagList(geoAreaId, geoTagList, tagMap)
                geoAreaEntity.geoAreaId = geoAreaId
                geoAreaEntity.type = geoObject.getInt("area_type")
                geoAreaEntity.geoAreaName = geoObject.getString("name")
                val shapeType = geoObject.getInt("shape_type")
                geoAreaEntity.shapeType = shapeType
                // ポリゴン形状の場合は外接矩形を読み込む
                if (2 == shapeType) {
                    val outLineObject = geoDetailObject.getJSONObject("outline_top_coordinate")
                    readBounds(geoAreaEntity, outLineObject)
                }

                // i is the index in the input array, not in the result, so if early items were
                // skipped, fewer than ten kept areas are logged in detail.
                if (10 > i) {
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] ------------------------------------")
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] geoAreaID:" + geoAreaEntity.geoAreaId)
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] geoAreaName:" + geoAreaEntity.geoAreaName)
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] areaType:" + geoAreaEntity.type)
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] shapeType:" + geoAreaEntity.shapeType)
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] northEastLat:" + geoAreaEntity.northEastLat)
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] northEastLon:" + geoAreaEntity.northEastLon)
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] southWestLat:" + geoAreaEntity.southWestLat)
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] southWestLon:" + geoAreaEntity.southWestLon)

                    // dataList and tags were both assigned above from non-null results, so the
                    // non-null assertions hold here.
                    for (locationDataEntity in geoAreaEntity.dataList!!) {
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] ------------------------------------")
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] ジオID:" + locationDataEntity.geoAreaId)
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] 頂点番号:" + locationDataEntity.geoAreaLocationNum)
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] 緯度:" + locationDataEntity.latitude)
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] 軽度:" + locationDataEntity.longitude)
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][locationDataEntity] 半径:" + locationDataEntity.radius)
                    }

                    for (tagDataEntity in geoAreaEntity.tags!!) {
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][tagDataEntity] ------------------------------------")
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][tagDataEntity] ジオID:" + tagDataEntity.geoAreaId)
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][tagDataEntity] タグID:" + tagDataEntity.geoAreaTagId)
                        LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList][tagDataEntity] タグ名:" + tagDataEntity.geoAreaTagName)
                    }
                    LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaDataEntityList] ------------------------------------")
                }

                // Added only after every required field was read without an exception.
                geoAreaList.add(geoAreaEntity)
            } catch (e: Exception) {
                LogUtil.logInfo(e.localizedMessage)
                LogUtil.logException("[PPGeoAreaUtil][getGeoAreaDataEntityList] : " + e.message, e)
            }
        }
        return geoAreaList
    }

    /**
     * Fills the bounding box from the north_east and south_west objects; a missing key throws
     * JSONException, which the caller's catch turns into skipping the area.
     */
    @Throws(JSONException::class)
    private fun readBounds(geoAreaEntity: GeoAreaEntity, outLineObject: JSONObject) {
        // 北東の緯度経度を取得
        val nElocation = outLineObject.getJSONObject("north_east")
        var value = nElocation.getString("latitude")
        geoAreaEntity.northEastLat = StringUtil.toDoubleOrZero(value)
        value = nElocation.getString("longitude")
        geoAreaEntity.northEastLon = StringUtil.toDoubleOrZero(value)
        // 南西の緯度経度を取得
        val swLocation = outLineObject.getJSONObject("south_west")
        value = swLocation.getString("latitude")
        geoAreaEntity.southWestLat = StringUtil.toDoubleOrZero(value)
        value = swLocation.getString("longitude")
        geoAreaEntity.southWestLon = StringUtil.toDoubleOrZero(value)
    }

    /**
     * ジオエリアID,タグID,タグ名の一覧から、ジオエリアIDに対応したタグ一覧を作成する.
     * @return : 渡されたジオエリアに紐づくタグ一覧
     */
    private fun parseTagList(geoAreaId : Int, geoTagList : JSONArray, tagMap : HashMap<String, String>): List<GeoAreaTag> {

        val tagList = ArrayList<GeoAreaTag>()
        val tagLength = geoTagList.length()
        for (j in 0 until tagLength) {
            val tag = GeoAreaTag()
            tag.geoAreaId = geoAreaId
            // The cast needs each tag id to be a JSON string; a numeric id would be an Integer and
            // throw ClassCastException, dropping the area in the caller.
            tag.geoAreaTagId = geoTagList.get(j) as String
            // An id with no entry in tagMap throws here, by design of the caller's per-item catch.
            tag.geoAreaTagName = tagMap[geoTagList.get(j) as String] ?: throw NullPointerException()
            tagList.add(tag)
        }
        return tagList
    }
    /**
     * ジオエリア詳細JSONから緯度経度一覧を作成して返す.
     * @param geoAreaJson
     * @param geoAreaId
     * @return 緯度経度リスト。半径が数値でなければnull
     */
    @Throws(JSONException::class)
    private fun parseCoordinateList(geoAreaJson: JSONObject, geoAreaId: Int): List<GeoAreaDataEntity>? {
        // -1 doubles as the error value, so a radius of "-1" is treated like a non-numeric one;
        // for example "100" gives 100, while "abc" or "12.5" gives -1 and null.
        val radius = geoAreaJson.getString("radius")
        val radNum = parseIntValue(radius, -1)
        if (-1 == radNum) {
            return null
        }

        val coordinateList = ArrayList<GeoAreaDataEntity>()
        val locationList = geoAreaJson.getJSONArray("coordinate_list")

        val locationListSize = locationList.length()
        for (j in 0 until locationListSize) {
            val locationObject = locationList.getJSONObject(j)
            val coordinate = GeoAreaDataEntity()
            coordinate.geoAreaId = geoAreaId
            // "num" is kept as each point's vertex number; points are stored in array order, not
            // sorted by it.
            coordinate.geoAreaLocationNum = locationObject.getInt("num")
            val lat = locationObject.getString("latitude")
            coordinate.latitude = StringUtil.toDoubleOrZero(lat)
            val lng = locationObject.getString("longitude")
            coordinate.longitude = StringUtil.toDoubleOrZero(lng)
            // Every point of the area carries the same radius from the detail object.
            coordinate.radius = radNum

            coordinateList.add(coordinate)
        }
        return coordinateList
    }

    /**
     * タグ一覧のJSON文字列からタグID:タグ名のMapを作成して返す.
     * @param geoAreaTagListStr
     * @return <タグID : タグ名>のMap
     */
    @Throws(JSONException::class)
    fun parseTagMap(geoAreaTagListStr: String): HashMap<String, String> {
        // Returned empty when the input string is null or empty, which makes every area fail its
        // tag lookup in parseGeoAreaList.
        val tagMap = HashMap<String, String>()
        if (TextUtils.isEmpty(geoAreaTagListStr)) {
            LogUtil.logInfo("[PPGeoAreaUtil][getGeoAreaTagMap] geoAreaTagListStr is null.")
            return tagMap
        }
        val tagList = JSONArray(geoAreaTagListStr)
        val tagLength = tagList.length()
        for (i in 0 until tagLength) {
            val tagObject = tagList.getJSONObject(i)
            val id = tagObject.getString("id")
            val name = tagObject.getString("name")
            // A repeated id overwrites the earlier name, so the last entry wins.
            tagMap[id] = name
        }
        return tagMap
    }

    /**
     * 数値変換に失敗した場合はエラー値を返すint parseのラッパー.
     * @param str : 数字文字列の可能性があるもの
     * @param errorNum : 数字ではなかった際に返すエラー値
     * @return : 変換した数値、またはエラー値.
     */
    private fun parseIntValue(str : String, errorNum : Int): Int {
        // Stays errorNum when toInt throws, for example on "", " 5" or "3.0", since only plain
        // integer text parses.
        var result = errorNum
        try {
            result = str.toInt()
        } catch (e : NumberFormatException) {
            LogUtil.logError("[PPGeoAreaUtil][getIntValue] int parse Error.", e)
        }
        return result
    }

    /**
     * 監視中のサークルジオごとに現在地が範囲外か判定し、範囲外ならLEFT処理を行う.
     * @param context : アプリのContextを受け取る
     * @param currentLocation : 現在地
     */
    fun judgeLeftGeoArea(context : Context, currentLocation : Location) {
        try {
            // Each entry is an object with "geo_id", "lat", "lon" and "radius", as written by
            // registerSessionGeoMonitoringList.
            val circleMonitoringList = GeoSharedPreferences.getCircleGeoMonitoringList(context)
            LogUtil.logInfo("[PPGeoAreaUtil][judgeLeftGeoArea] 独自LEFT判定 location: $currentLocation, monitoringList: $circleMonitoringList")

            if (circleMonitoringList.length() == 0) {
                LogUtil.logInfo("[PPGeoAreaUtil][judgeLeftGeoArea] 監視リストが空のため処理終了.")
                return
            }

            // Collects the entries still inside their circle; it replaces the stored list, so
            // entries that were left are removed.
            val afterLeftList = JSONArray()
            val listSize = circleMonitoringList.length()
            for (i in 0 until listSize) {
                val listObject = circleMonitoringList.getJSONObject(i)

                // 現在地がジオエリアの範囲内か判定.
                val isWithinDistance = LocationUtil.isWithinDistance(
                    currentLocation.latitude,
                    currentLocation.longitude,
                    listObject.getDouble("lat"),
                    listObject.getDouble("lon"),
                    listObject.getInt("radius")
                )
                // 外ならLEFT処理.
                if (!isWithinDistance) {
                    // LEFT handling runs once per entry found outside on this call; the entry is
                    // not copied to afterLeftList, so it is not checked again.
                    GeoAreaCircleSessionTask.handleLeftGeoAreaCircle(context, listObject.getString("geo_id"))
                } else {
                    // LEFTしていないジオIDのみ保持.
                    afterLeftList.put(listObject)
                }
            }

            // Comparing lengths tells whether anything was left; when nothing was, the stored list
            // is not rewritten.
            if (afterLeftList.length() != circleMonitoringList.length()) {
                LogUtil.logInfo("[PPGeoAreaUtil][judgeLeftGeoArea] 独自LEFT判定で1件以上LEFT発生.")
                GeoSharedPreferences.setCircleGeoMonitoringList(context, afterLeftList)
            }
        } catch (e : Exception) {
            // Any failure, such as a missing key in one entry, stops the loop, and the stored list
            // is not saved on this call.
            LogUtil.logException("[PPGeoAreaUtil][judgeLeftGeoArea] : " + e.message, e)
            return
        }
    }

    /**
     * ジオエリアのバックグラウンド起動可否を判定
     */
    fun judgeGeoAreaStart(context: Context): Boolean {
        // Checks run in a fixed order and the first failing one returns false: permissions,
        // package detection, detection limit, remote stop, already started.
        LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart]")

        // パーミッション判定
        if (!PermissionPreferences.isStartPermissionsPpsdk(context) ||
            !PermissionPreferences.isStartPermissionsGeoarea(context)
        ) {
            LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart] PPSDKサービス起動許可 : ${PermissionPreferences.isStartPermissionsPpsdk(context)}")
            LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart] ジオ起動許可 : ${PermissionPreferences.isStartPermissionsGeoarea(context)}")
            LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart] PPSDKサービス起動許可 or ジオ起動許可がないため、処理終了.")
            return false
        }

        // パッケージ判定
        if (!PackageUtil.isDetectionEnabled(context, 0)) {
            LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart] 設定パーミッション(AndroidManifest/端末設定)が検知不可のため、処理終了.")
            return false
        }

        // 検知数限界判定
        val appConfigManager = PPAppConfigManager.getInstance(context)
        // A true result from isGeoAreaDetectable ends the check with false.
        val isLimit = appConfigManager.isGeoAreaDetectable()
        if (isLimit) {
            LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart] 検知数が上限値に到達したため、処理終了.")
            return false
        }

        // リモート停止判定
        if (PermissionPreferences.isRemoteStopPpsdk(context) ||
            PermissionPreferences.isRemoteStopGeoarea(context)
        ) {
            LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart] リモート全停止フラグ : ${PermissionPreferences.isRemoteStopPpsdk(context)}")
            LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart] リモートジオ停止フラグ : ${PermissionPreferences.isRemoteStopGeoarea(context)}")
            LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart] リモート停止中(全停止/ジオ停止)のため、処理終了.")
            return false
        }

        // ジオ起動済みか否か
        if (PermissionPreferences.isGeoareaStarted(context)) {
            LogUtil.logInfo("[PPGeoAreaUtil][judgeGeoAreaStart] 既にジオ起動中のため、以降の処理を行わない.")
            return false
        }

        // Reached only when every check above has passed.
        return true
    }

    /**
     * 登録済みサークルジオのうちセッション情報があるものを独自LEFT判定の監視リストへ加える.
     * @param context : アプリのContextを受け取る
     */
    fun registerSessionGeoMonitoringList(context : Context) {
        try {
            // Entries are read from the registered circle geofence list and copied whole,
            // including lat, lon and radius, into the monitoring list.
            val registeredCircleGeofenceList = GeoSharedPreferences.getRegisteredCircleGeofenceList(context)
            if (registeredCircleGeofenceList.length() == 0) {
                LogUtil.logInfo("[PPGeoAreaUtil][registerSessionGeoMonitoringList] 登録済サークルジオが空のため処理しない.")
                return
            }

            var isChange = false
            // New entries are appended to the existing list without a duplicate check, so a geo_id
            // already there is added again.
            val circleMonitoringList = GeoSharedPreferences.getCircleGeoMonitoringList(context)

            var listSize = registeredCircleGeofenceList.length()
            for (i in 0 until listSize) {
                val listObject = registeredCircleGeofenceList.getJSONObject(i)
                val geofenceId = listObject.getString("geo_id")

                // ジオID存在判定
                if (TextUtils.isEmpty(geofenceId)) {
                    continue
                }

                // セッション情報が無ければ読み飛ばす
                GeoAreaSessionOperator.getCircleSession(context, geofenceId) ?: continue

                // 監視リストへ追加
                LogUtil.logInfo("[PPGeoAreaUtil][registerSessionGeoMonitoringList] 独自LEFT監視リストへ追加: $listObject")
                // Reached only when the id is non-empty and getCircleSession returned a session.
                circleMonitoringList.put(listObject)
                isChange = true
            }
            // 監視リストを変更しているので保存
            if (isChange) {
                // Written only when at least one entry was appended; an exception before this
                // point leaves the stored list unchanged.
                GeoSharedPreferences.setCircleGeoMonitoringList(context, circleMonitoringList)
            }
        } catch (e : Exception) {
            LogUtil.logException("[PPGeoAreaUtil][registerSessionGeoMonitoringList] : " + e.message, e)
            return
        }
    }

}
