/*
 * Persists circle and polygon geo-area sessions as JSON records in two text files, one per shape,
 * inside a shared session directory. Save methods build a flat JSON object from the IDs and
 * timestamps and hand it to FileUtil. Polygon saves also embed the serialized GeoAreaEntity as a
 * string value. Get methods look a record up by a geo_area_id keyword and parse it back into
 * GeoAreaSession or GeoAreaPolygonSession. Update methods rebuild a record from the stored start
 * time and the current time and replace it by session ID, while delete methods remove records by
 * session ID or drop both files.
 */
package jp.evvetro.android.geoarea

import android.content.Context
import jp.evvetro.android.data.entity.GeoAreaBase
import jp.evvetro.android.data.entity.GeoAreaDataEntity
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.data.entity.GeoAreaTag
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.StringUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * Holds no state beyond the two file-name constants; each call derives the session directory from
 * the Context it is given.
 */
object GeoAreaSessionOperator {

    //ローカルに保存するセッションファイル名
    private val SESSION_FILE_NAME = "pp_geo_session.txt"

    //ローカルに保存するポリゴンセッションファイル名
    private val POLYGON_SESSION_FILE_NAME = "pp_geo_polygon_session.txt"

    /**
     * セッションファイルを保存するディレクトリを取得
     * @param context
     * @return ファイルディレクトリ
     */
    private fun sessionDirPath(context: Context): String {
        // Both session files live in this one directory, which is why deleteAllSessions can clear
        // both with a single path.
        return FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
    }

    /**
     * サークル領域のセッションを取得(json)
     * @param context
     * @param geoAreaID
     */
    fun getCircleSession(context: Context, geoAreaID: String): GeoAreaSession? {
        val filePath = sessionDirPath(context)
        // The keyword ends with the closing quote, so geoAreaID 12 gives geo_area_id":"12", which
        // does not match geo_area_id":"123" because there the character after 12 is 3, not a
        // quote. It matches only if the stored JSON has no whitespace around the colon.
        val keyWord = "geo_area_id\":\"$geoAreaID\""
        // A null return from FileUtil means no circle session is recorded for this area.
        val geoAreaSessionStr = FileUtil.grepWordFromFile(SESSION_FILE_NAME, filePath, keyWord)

        // A record that is found but fails to parse also ends as null, because parseCircleSession
        // catches the error.
        return if (geoAreaSessionStr != null) {
            parseCircleSession(geoAreaSessionStr)
        } else null

    }

    /**
     * ポリゴンエリアのセッションを取得(json)
     * @param context
     * @param geoAreaID
     */
    fun getPolygonSession(context: Context, geoAreaID: String): GeoAreaPolygonSession? {
        val filePath = sessionDirPath(context)
        // Uses the same keyword form as getCircleSession but searches the polygon file, so circle
        // and polygon sessions for the same area ID are kept apart.
        val keyWord = "geo_area_id\":\"$geoAreaID\""
        val geoAreaSessionJsonStr = FileUtil.grepWordFromFile(POLYGON_SESSION_FILE_NAME, filePath, keyWord)
        if (geoAreaSessionJsonStr != null) {
            // The embedded area list is parsed as well; a malformed record yields null rather than
            // throwing.
            return parsePolygonSession(geoAreaSessionJsonStr)
        }
        return null
    }

    /**
     * サークルセッション情報を追加(json)
     * @param context
     * @param geoAreaID
     * @param geoAreaSessionID
     * @param startDate
     */
    fun saveCircleSession(context: Context, geoAreaID: String, geoAreaSessionID: String, startDate: Date) {
        LogUtil.logInfo("[PPGeoAreaSessionOperator][addCircleSessionInfo] サークルセッション保存 ジオエリアID : " + geoAreaID +
                ", セッションID : " + geoAreaSessionID)
        // Timestamps are stored as formatted strings with millisecond precision, and the update
        // methods use the same pattern, so start and update times share one format.
        val startTimeStr = DateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS")
        // A new session starts with its start time and last update time equal; only
        // updateCircleSession later moves the update time forward.
        val sessionJson = buildCircleSessionJson(geoAreaID, geoAreaSessionID, startTimeStr, startTimeStr)
        // Writes to the circle file only; getCircleSession and updateCircleSession read from the
        // same file name.
        FileUtil.writeLineToFile(SESSION_FILE_NAME, sessionDirPath(context), sessionJson, true)
    }

    /**
     * ポリゴンセッション情報を追加(json)
     * @param context
     * @param geoAreaID
     * @param geoAreaPolygonSessionID
     * @param startDate
     * @param geoAreaEntity
     */
    fun savePolygonSession(context: Context, geoAreaID: String, geoAreaPolygonSessionID: String, startDate: Date, geoAreaEntity: GeoAreaEntity) {
        LogUtil.logInfo("[PPGeoAreaSessionOperator][addPolygonSessionInfo] ポリゴンセッション保存 ジオエリアID : " + geoAreaID +
                ", セッションID : " + geoAreaPolygonSessionID)
        val startTimeStr = DateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS")
        // geoAreaEntity must have non-null tags and dataList, otherwise toGeoAreaJson throws
        // NullPointerException before anything is written. If serialization yields null, the
        // record is written without geo_polygon_area_list and later loads with geoArea null.
        val sessionJson = buildPolygonSessionJson(geoAreaID, geoAreaPolygonSessionID, startTimeStr, startTimeStr, toGeoAreaJson(geoAreaEntity))
        FileUtil.writeLineToFile(POLYGON_SESSION_FILE_NAME, sessionDirPath(context), sessionJson, true)
    }


    /**
     * ポリゴンセッションを更新
     * @param context
     * @param geoAreaSession
     */
    fun updatePolygonSession(context: Context, geoAreaSession: GeoAreaPolygonSession) {
        LogUtil.logInfo("[PPGeoAreaSessionOperator][updatePolygonSessionInfo] ポリゴンセッション更新 ジオエリアID : " + geoAreaSession.geoAreaID +
                ", セッションID : " + geoAreaSession.geoAreaSessionID)
        // Only the last update time is taken from now; the start time comes from the session
        // object, so it survives every update.
        val currentTime = DateUtil.formatDate(Date(), "yyyy/MM/dd HH:mm:ss.SSS")
        // geoAreaID and startTime must be non-null, as they are on sessions returned by the get
        // methods, or NullPointerException is thrown. A null geoArea drops the area list from the
        // rewritten record.
        val content = buildPolygonSessionJson(geoAreaSession.geoAreaID!!, geoAreaSession.geoAreaSessionID, geoAreaSession.startTime!!, currentTime, toGeoAreaJson(geoAreaSession.geoArea))
        // The record to replace is located by passing the session ID, not the geo area ID.
        FileUtil.updateFileRowData(POLYGON_SESSION_FILE_NAME, sessionDirPath(context), geoAreaSession.geoAreaSessionID, content)
    }

    /**
     * サークル領域のセッションを更新
     * @param context
     * @param geoAreaSession
     */
    fun updateCircleSession(context: Context, geoAreaSession: GeoAreaSession) {
        LogUtil.logInfo("[PPGeoAreaSessionOperator][updateCircleSessionInfo] サークルセッション更新 ジオエリアID : " + geoAreaSession.geoAreaID +
                ", セッションID : " + geoAreaSession.geoAreaSessionID)
        val currentTime = DateUtil.formatDate(Date(), "yyyy/MM/dd HH:mm:ss.SSS")
        // The same preconditions apply here. In addition, geoAreaSessionID must be initialized, or
        // Kotlin throws UninitializedPropertyAccessException.
        val content = buildCircleSessionJson(geoAreaSession.geoAreaID!!, geoAreaSession.geoAreaSessionID, geoAreaSession.startTime!!, currentTime)
        // Targets the circle file even when a GeoAreaPolygonSession is passed, since that type is
        // a subclass and is accepted here.
        FileUtil.updateFileRowData(SESSION_FILE_NAME, sessionDirPath(context), geoAreaSession.geoAreaSessionID, content)
    }

    /**
     * すべてのポリゴンセッションをローカルセッションファイルから取得(json)
     * @param context
     */
    fun getPolygonSessions(context: Context): List<GeoAreaPolygonSession>? {
        // A null from FileUtil is passed through as null, which is distinct from the empty list
        // returned when records exist but none parse.
        val listData = FileUtil.loadAllFileData(POLYGON_SESSION_FILE_NAME, sessionDirPath(context))
        if (listData == null) {
            return null
        }
        val polygonList = ArrayList<GeoAreaPolygonSession>()
        // Each record is parsed on its own; a record that fails is logged by parsePolygonSession
        // and skipped, so the result may be shorter than the record count.
        for (jsonStr in listData) {
            val geoAreaBaseSession = parsePolygonSession(jsonStr)
            if (geoAreaBaseSession != null) {
                polygonList.add(geoAreaBaseSession)
            }
        }
        return polygonList
    }

    /**
     * すべてのセッションファイルを削除
     * @param context
     */
    fun deleteAllSessions(context: Context) {
        LogUtil.logInfo("[PPGeoAreaSessionOperator][deleteGeoAreaSessionFile] セッションファイル全削除.")
        // Clears every circle and polygon session at once by deleting both files in the shared
        // directory, rather than removing records one by one.
        val filePath = sessionDirPath(context)
        FileUtil.deleteFile(SESSION_FILE_NAME, filePath)
        FileUtil.deleteFile(POLYGON_SESSION_FILE_NAME, filePath)
    }

    /**
     * サークル領域のセッションを削除
     * @param context
     * @param geoAreaSessionID
     */
    fun deleteCircleSession(context: Context, geoAreaSessionID: String) {
        LogUtil.logInfo("[PPGeoAreaSessionOperator][deletePolygonSessionWithSessionId] サークルセッション削除 セッションID : $geoAreaSessionID")
        // Only the bare session ID is passed, with no key around it, unlike the lookups, which
        // match on the geo_area_id key and value together.
        FileUtil.deleteFileRowsContaining(SESSION_FILE_NAME, sessionDirPath(context), geoAreaSessionID)
    }

    /**
     * ポリゴンセッションを削除
     * @param context
     * @param geoAreaPolygonSessionID
     */
    fun deletePolygonSession(context: Context, geoAreaPolygonSessionID: String) {
        LogUtil.logInfo("[PPGeoAreaSessionOperator][deletePolygonSessionWithSessionId] ポリゴンセッション削除 セッションID : $geoAreaPolygonSessionID")
        // Removes records by bare session ID in the same way, applied to the polygon file.
        FileUtil.deleteFileRowsContaining(POLYGON_SESSION_FILE_NAME, sessionDirPath(context), geoAreaPolygonSessionID)
    }


    //region ///////////////////パーサ

    /**
     * セッション情報からjsonへ組み替え
     * @param geoAreaId
     * @param sessionId
     * @param startTime
     * @param updateTime
     */
    private fun buildCircleSessionJson(geoAreaId: String, sessionId: String, startTime: String, updateTime: String): String {
        // Every value is a string. The keys go into a HashMap, whose iteration order is
        // unspecified, so nothing here fixes the key order of the resulting JSON.
        val objMap = HashMap<String, String>()
        objMap["geo_area_id"] = geoAreaId
        objMap["geo_area_session_id"] = sessionId
        objMap["geo_area_start_time"] = startTime
        objMap["geo_area_last_update_time"] = updateTime
        return StringUtil.mapToJson(objMap)
    }

    /**
     * セッション情報からjsonへ組み替え
     * @param geoAreaId
     * @param sessionId
     * @param startTime
     * @param updateTime
     * @param areaList
     */
    private fun buildPolygonSessionJson(geoAreaId: String, sessionId: String, startTime: String, updateTime: String, areaList: String?): String {
        val objMap = HashMap<String, String>()
        objMap["geo_area_id"] = geoAreaId
        objMap["geo_area_session_id"] = sessionId
        objMap["geo_area_start_time"] = startTime
        objMap["geo_area_last_update_time"] = updateTime
        // The area list is already a JSON string, so it is stored as a string value and must be
        // parsed a second time on load. A null list omits the key, which parsePolygonSession
        // checks with has.
        if (areaList != null) {
            objMap["geo_polygon_area_list"] = areaList
        }
        return StringUtil.mapToJson(objMap)
    }

    /**
     * ポリゴン領域情報パーサのエリア部分を組み替え
     * @param entity
     */
    private fun toGeoAreaJson(entity: GeoAreaEntity?): String? {
        // A null entity gives null, which makes buildPolygonSessionJson leave out the area list.
        if (entity == null) {
            return null
        }
        // Stays null if a JSONException is thrown, so a failed serialization also drops the area
        // list from the record.
        var jsonStr: String? = null
        try {
            val rootJson = JSONObject()
            // These keys must match those read in parseGeoArea. areaType holds entity.type, and
            // the bounding box is written as the four southWest/northEast corner values.
            rootJson.put("geoAreaID", entity.geoAreaId)
            rootJson.put("geoAreaName", entity.geoAreaName)
            rootJson.put("southWestLat", entity.southWestLat)
            rootJson.put("southWestLon", entity.southWestLon)
            rootJson.put("northEastLat", entity.northEastLat)
            rootJson.put("northEastLon", entity.northEastLon)
            rootJson.put("shapeType", entity.shapeType)
            rootJson.put("areaType", entity.type)
            // Any JSONException inside writeBaseFields is swallowed there, so this object is still
            // completed.
            writeBaseFields(rootJson, entity)

            // タグ情報組み替え
            val tagJsonArray = JSONArray()
            // tags must be non-null. A null throws NullPointerException, which the JSONException
            // catch below does not handle, so it reaches the caller.
            for (tag in entity.tags!!) {
                val tagJson = JSONObject()
                tagJson.put("geoAreaID", tag.geoAreaId)
                tagJson.put("geoAreaTagID", tag.geoAreaTagId)
                tagJson.put("geoAreaTagName", tag.geoAreaTagName)
                writeBaseFields(tagJson, tag)
                tagJsonArray.put(tagJson)
            }
            rootJson.put("geoAreaTags", tagJsonArray)

            // ジオエリアポイントデータ組み替え
            val pointJsonArray = JSONArray()
            // dataList has the same non-null requirement. Each point keeps its own geoAreaID,
            // position number num and radius alongside its coordinates.
            for (point in entity.dataList!!) {
                val pointJson = JSONObject()
                pointJson.put("geoAreaID", point.geoAreaId)
                pointJson.put("num", point.geoAreaLocationNum)
                pointJson.put("geoAreaLatitude", point.latitude)
                pointJson.put("geoAreaLongitude", point.longitude)
                pointJson.put("geoAreaRadius", point.radius)
                writeBaseFields(pointJson, point)
                pointJsonArray.put(pointJson)
            }
            rootJson.put("geoAreaLocations", pointJsonArray)
            jsonStr = rootJson.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonStr
    }

    /**
     * json文字列をGeoAreaEntityオブジェクトへ組み替え
     * @param geoAreaJsonData
     */
    private fun parseGeoArea(geoAreaJsonData: String): GeoAreaEntity {
        // The entity is created before parsing, so it is always returned, even for malformed JSON;
        // callers get a partly filled object instead of null.
        val geoAreaEntity = GeoAreaEntity()
        try {
            // If a required key is missing, its getter throws and every field after it keeps its
            // default. For example, with geoAreaTags absent the header fields are set, but tags
            // and dataList are not assigned here.
            val jsObj = JSONObject(geoAreaJsonData)
            geoAreaEntity.geoAreaId = jsObj.getInt("geoAreaID")
            geoAreaEntity.geoAreaName = jsObj.getString("geoAreaName")
            geoAreaEntity.southWestLat = jsObj.getDouble("southWestLat")
            geoAreaEntity.southWestLon = jsObj.getDouble("southWestLon")
            geoAreaEntity.northEastLat = jsObj.getDouble("northEastLat")
            geoAreaEntity.northEastLon = jsObj.getDouble("northEastLon")
            geoAreaEntity.shapeType = jsObj.getInt("shapeType")
            geoAreaEntity.type = jsObj.getInt("areaType")
            // readBaseFields catches its own JSONException, so missing base fields never stop the
            // tag and location parsing that follows.
            readBaseFields(geoAreaEntity, jsObj)

            //ジオタグ情報
            val tagJsonArray = jsObj.getJSONArray("geoAreaTags")
            val tagList = ArrayList<GeoAreaTag>()
            for (i in 0 until tagJsonArray.length()) {
                // An element that is not a JSONObject throws ClassCastException, which the
                // JSONException catch does not handle. It propagates to parsePolygonSession, which
                // turns it into a null session.
                val tagJsonObject = tagJsonArray.get(i) as JSONObject
                val geoAreaTag = GeoAreaTag()
                geoAreaTag.geoAreaId = tagJsonObject.getInt("geoAreaID")
                geoAreaTag.geoAreaTagId = tagJsonObject.getString("geoAreaTagID")
                geoAreaTag.geoAreaTagName = tagJsonObject.getString("geoAreaTagName")
                readBaseFields(geoAreaTag, tagJsonObject)
                tagList.add(geoAreaTag)
            }
            // The list is assigned only after every tag has parsed, so an error midway leaves tags
            // unassigned rather than partly filled.
            geoAreaEntity.tags = tagList

            //ジオポイントデータ
            val locationJsonArray = jsObj.getJSONArray("geoAreaLocations")
            val locationList = ArrayList<GeoAreaDataEntity>()
            for (i in 0 until locationJsonArray.length()) {
                val localJsonObject = locationJsonArray.get(i) as JSONObject
                val geoAreaPoint = GeoAreaDataEntity()
                geoAreaPoint.geoAreaId = localJsonObject.getInt("geoAreaID")
                // Points are added in array order, so the order stored in the file is preserved
                // alongside each num value.
                geoAreaPoint.geoAreaLocationNum = localJsonObject.getInt("num")
                geoAreaPoint.latitude = localJsonObject.getDouble("geoAreaLatitude")
                geoAreaPoint.longitude = localJsonObject.getDouble("geoAreaLongitude")
                geoAreaPoint.radius = localJsonObject.getInt("geoAreaRadius")
                readBaseFields(geoAreaPoint, localJsonObject)
                locationList.add(geoAreaPoint)
            }
            // Like tags, the locations are assigned only once the whole array has parsed.
            geoAreaEntity.dataList = locationList
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return geoAreaEntity
    }

    private fun readBaseFields(geoAreaBase: GeoAreaBase, jsObj: JSONObject) {
        try {
            // Fields are read in order, and the first missing one stops the rest. If id is absent,
            // created, modified, ngFlag and updateClass are all left unchanged.
            geoAreaBase.id = jsObj.getInt("id")
            geoAreaBase.created = jsObj.getString("created")
            geoAreaBase.modified = jsObj.getString("modified")
            geoAreaBase.ngFlag = jsObj.getInt("ngFlag")
            geoAreaBase.updateClass = jsObj.getString("updateClass")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun writeBaseFields(jsonObject: JSONObject, geoAreaBase: GeoAreaBase) {
        try {
            // Writes the five base fields under the keys readBaseFields expects. With org.json,
            // putting a null value removes the key, so a null string here later makes
            // readBaseFields stop at that key.
            jsonObject.put("id", geoAreaBase.id)
            jsonObject.put("created", geoAreaBase.created)
            jsonObject.put("modified", geoAreaBase.modified)
            jsonObject.put("ngFlag", geoAreaBase.ngFlag)
            jsonObject.put("updateClass", geoAreaBase.updateClass)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * ポリゴンセッションをjson文字列からGeoAreaPolygonSessionオブジェクトへ組み替え
     * @param polygonJsonData
     */
    private fun parsePolygonSession(polygonJsonData: String): GeoAreaPolygonSession? {
        // Declared outside the try so the catch can reset it to null, which gives callers null for
        // any failure instead of a partly filled session.
        var polygonGeoAreaSession: GeoAreaPolygonSession? = null
        try {
            polygonGeoAreaSession = GeoAreaPolygonSession()
            val jsonObject = JSONObject(polygonJsonData)
            // geoAreaSessionID is lateinit, so this assignment is what makes the returned object
            // usable. A missing key jumps to the catch instead.
            polygonGeoAreaSession.geoAreaID = jsonObject.getString("geo_area_id")
            polygonGeoAreaSession.geoAreaSessionID = jsonObject.getString("geo_area_session_id")
            polygonGeoAreaSession.lastUpdateTime = jsonObject.getString("geo_area_last_update_time")
            polygonGeoAreaSession.startTime = jsonObject.getString("geo_area_start_time")

            // The area list is optional; records saved with a null area leave geoArea null.
            if (jsonObject.has("geo_polygon_area_list")) {
                val polygonGeoAreaListJson: String = jsonObject.getString("geo_polygon_area_list")
                // parseGeoArea returns an object even when its inner JSON is bad, so a damaged
                // area list gives a partial geoArea here, not a null session. Only non-JSON
                // exceptions from it reach the catch below.
                val geoAreaEntity = parseGeoArea(polygonGeoAreaListJson)
                polygonGeoAreaSession.geoArea = geoAreaEntity
            }

        } catch (e: Exception) {
            // Catches every Exception, so a ClassCastException from parseGeoArea also ends as
            // null.
            polygonGeoAreaSession = null
            LogUtil.logException("[PPGeoAreaSessionOperator][getGeoAreaPolygonSession] : " + e.message, e)
        }

        return polygonGeoAreaSession
    }

    /**
     * サークル領域のセッションをjson文字列からGeoAreaSessionオブジェクトへ組み替え
     * @param geoAreaSession
     */
    private fun parseCircleSession(geoAreaSession: String): GeoAreaSession? {
        // Follows the same null-on-failure pattern as parsePolygonSession, without any area list.
        var geoAreaSessionEntity: GeoAreaSession? = null
        try {
            geoAreaSessionEntity = GeoAreaSession()
            val jsonObject = JSONObject(geoAreaSession)
            // All four keys are required; any missing one makes the whole session null.
            geoAreaSessionEntity.geoAreaID = jsonObject.getString("geo_area_id")
            geoAreaSessionEntity.geoAreaSessionID = jsonObject.getString("geo_area_session_id")
            geoAreaSessionEntity.lastUpdateTime = jsonObject.getString("geo_area_last_update_time")
            geoAreaSessionEntity.startTime = jsonObject.getString("geo_area_start_time")
        } catch (e: Exception) {
            geoAreaSessionEntity = null
            LogUtil.logException("[PPGeoAreaSessionOperator][getCircleGeoAreaSession] : " + e.message, e)
        }

        return geoAreaSessionEntity
    }
    //endregion
}
