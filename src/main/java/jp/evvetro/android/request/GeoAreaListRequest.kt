/*
 * Downloads the gzipped geo-area list and parses the JSON response into a flat string map. When
 * the server reports status 2000 with a new "created" time, it replaces the stored geo areas.
 * fetchGeoAreas drives the flow: prepare builds the URL, setHeader signs it unless S3 auth is
 * turned off, the credentials object sends the request keyed by "geoarea_list_last_modified", and
 * saveGeoAreaData does the database and session work. Two preference times are kept in step:
 * "geoarea_list_db_save_date" takes the value of "geoarea_list_last_modified" after a successful
 * save, and on failure last_modified is copied back from db_save_date.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.beacon.db.GeoAreaDataOperator
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.geoarea.GeoAreaSessionOperator
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.GeoAreaUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.GeoSharedPreferences
import jp.evvetro.android.appconfig.LogsSharedPreferences
import org.json.JSONException
import org.json.JSONObject

internal class GeoAreaListRequest(context: Context) :
        BaseRequest(context) {

    override fun prepare() {
        // Without an auth key, url keeps whatever value it already had, and fetchGeoAreas still
        // carries on with it.
        if (authKey == null) {
            LogUtil.logEvent("PPGeoAreaListRequest", "auth key is null", "")
            return
        }
        // The URL is built from the auth key, the "geoarea" folder, the file name and appId.
        url = NetworkParamsEditor.getS3FileUrl(authKey, "geoarea", "geoarea_list.json.gz", appId)
    }

    override fun cleanup() {}

    override fun setHeader() {
        LogUtil.logInfo("[PPGeoAreaListRequest][setHeader] endpoint : $url")
        // Signing reads url, so prepare must run before this.
        setAws4S3AccessToken(url, appId)
    }

    /**
     * サーバーからジオエリアデータを取得、DBに保存する
     *
     * @return true 成功、false 失敗
     */
    fun fetchGeoAreas(): Boolean {
        LogUtil.logInfo("[PPGeoAreaListRequest] ジオエリア一覧取得開始")
        var isSave = false
        try {
            prepare()
            // When app meta disables S3 auth, no header is signed. Otherwise an expired access key
            // is refreshed through AppAuthRequest, and a failed refresh returns false before any
            // request is sent.
            if (!AppMeta.isS3AuthDisuse(sContext)) {
                if (!checkS3AccessKeyExpiration()) {
                    // S3アクセスキー取得の場合は、S3の認証キーを取得する
                    if (!AppAuthRequest(sContext).isRequestSucceeded()) {
                        return false
                    }
                }
                LogUtil.logInfo("[PPGeoAreaListRequest] S3認証する")
                setHeader()
            } else {
                LogUtil.logInfo("[PPGeoAreaListRequest] S3認証しない")
            }
            // Starting with an empty map means a null or empty response gives size 0 and a
            // statusCode of 0.
            var jsonHashMap: HashMap<String, String>? = HashMap()

            LogUtil.logDebug("[PPGeoAreaListRequest] サーバ処理開始【ジオエリア】")
            // サーバーへリクエスト送信
            val resultStr = credentials?.requestWithURL(headers, null, url, "geoarea_list_last_modified")
            LogUtil.logDebug("[PPGeoAreaListRequest] サーバ処理終了【ジオエリア】: $resultStr")

            // jsonインスタンス作成
            if (!TextUtils.isEmpty(resultStr)) {
                val jsonObj = JSONObject(resultStr!!)
                jsonHashMap = JsonParser.flattenJsonObject(jsonObj)
            }
            LogUtil.logDebug("[PPGeoAreaListRequest] parseJson complete: ${jsonHashMap!!.size}件")

            // statusCode stays 0 when status_code is missing or not numeric, which leads to the
            // non-2000 branch.
            var statusCode = 0
            if (!TextUtils.isEmpty(jsonHashMap["status_code"])) {
                try {
                    statusCode = jsonHashMap["status_code"]!!.toInt()
                } catch (e: NumberFormatException) {
                    LogUtil.logError("${javaClass.name}#startApiRequest can not parse status code.", e)
                }
            }
            // サーバーから正しく取得できた場合(statusCode=2000)
            if (2000 == statusCode) {
                // createdが更新されていない場合、処理終了
                if (LogsSharedPreferences.getCreateTime(sContext, "geoarea_list_created_date") == DateUtil.parseDateMillis(jsonHashMap["created"], "yyyy-MM-dd HH:mm:ss")) {
                    return true
                }

                // データを格納する
                if (saveGeoAreaData(jsonHashMap)) {
                    // The created time is stored only after a successful save, so after a failed
                    // save the check above will not match the next time.
                    LogsSharedPreferences.setCreateTime(sContext, "geoarea_list_created_date", DateUtil.parseDateMillis(jsonHashMap["created"], "yyyy-MM-dd HH:mm:ss"))
                    isSave = true
                }
                LogUtil.logInfo("[PPGeoAreaListRequest] saveDb complete.")
            } else {
                LogUtil.logInfo("[PPGeoAreaListRequest] statusCode:${jsonHashMap["status_code"]!!}")
            }
            return isSave
        } catch (e: ParseException) {
            LogUtil.logException("[PPGeoAreaListRequest][startApiRequest] : " + e.message, e)
            return isSave
        } catch (e: JSONException) {
            LogUtil.logException("[PPGeoAreaListRequest][startApiRequest] : " + e.message, e)
            return isSave
        } catch (e: Exception) {
            LogUtil.logException("[PPGeoAreaListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(sContext, ExceptionConverter.fromThrowable(e))
            return isSave
        }
    }

    /**
     * ジオエリアデータを保存ます。
     *
     * @param responseStr ジオエリアデータを含むレスポンスのマップ
     * @return true 成功、false 失敗
     */
    private fun saveGeoAreaData(responseStr: HashMap<String, String>): Boolean {
        // isSave starts true, so an empty new list still returns true.
        var isSave = true
        var isEmptyGeo = false
        var geoAreaList: MutableList<GeoAreaEntity>? = null
        var oldGeoAreaIdList: MutableList<Int>?
        try {
            var tagMap: HashMap<String, String>? = null
            // タグ一覧情報の取得
            if (responseStr["tags"] != null) {
                tagMap = GeoAreaUtil.parseTagMap(responseStr["tags"]!!)
            }
            // Entities are parsed only when both "tags" and "data" exist. Otherwise geoAreaList
            // stays null, a later !! throws, and the catch returns false.
            if (responseStr["data"] != null && tagMap != null) {
                geoAreaList = GeoAreaUtil.parseGeoAreaList(responseStr["data"]!!, tagMap).toMutableList()
            }
            tagMap?.clear()

            // 前回のジオID一覧を取得
            oldGeoAreaIdList = GeoAreaDataOperator.getGeoAreaIds(sContext)?.toMutableList()
            LogUtil.logInfo("[PPGeoAreaListRequest][setGeoAreaData] oldGeoIdList : $oldGeoAreaIdList")

            // ローカルに前回取得リストがある場合
            if (oldGeoAreaIdList != null && oldGeoAreaIdList.size > 0) {
                val removedGeoIdList = ArrayList<String>()
                // ジオリストIDのマッチ検索
                for (geoId in oldGeoAreaIdList) {
                    // An old ID is marked removed when no new entity has it. For example, old IDs
                    // [1,2,3] against new IDs [2,3,4] give removedGeoIdList ["1"].
                    val isExist = geoAreaList!!.any { it.geoAreaId == geoId }

                    if (!isExist) {
                        removedGeoIdList.add(geoId.toString())
                    }
                }
                oldGeoAreaIdList.clear()

                // 削除されたジオエリア監視とセッションを削除する
                for (strGeo in removedGeoIdList) {
                    LogUtil.logInfo("[PPGeoAreaListRequest][setGeoAreaData] 削除されたジオエリアID : $strGeo")
                    // Both circle and polygon sessions are deleted for each removed ID. The circle
                    // monitoring entries are then removed in one batch call.
                    GeoAreaSessionOperator.deleteCircleSession(sContext, strGeo)
                    GeoAreaSessionOperator.deletePolygonSession(sContext, strGeo)
                }
                GeoSharedPreferences.deleteCircleGeoMonitoringWithGeoId(sContext, removedGeoIdList)
            }

            // Returning here skips the geofence flag below; last_modified is rolled back first.
            if (GeoAreaDataOperator.isGeoAreaEnabled(sContext)) {
                if (!GeoAreaDataOperator.hasGeoAreaData(sContext)) {
                    LogsSharedPreferences.setModifiedTime(sContext, "geoarea_list_last_modified", LogsSharedPreferences.getModifiedTime(sContext, "geoarea_list_db_save_date"))
                    return false
                }
            }

            // ジオIDが０以上の場合、ジオエリアDB保存
            if (geoAreaList!!.size <= 0) {
                isEmptyGeo = true
            } else {
                // The result of the DB registration becomes the method's result.
                isSave = GeoAreaDataOperator.registerGeoAreaData(sContext, geoAreaList)
            }
        } catch (e: Exception) {
            isSave = false
            LogUtil.logException("[PPGeoAreaListRequest][setGeoAreaData] : " + e.message, e)
            // On any failure in the first phase, last_modified is reset to the last successful
            // save time.
            LogsSharedPreferences.setModifiedTime(sContext, "geoarea_list_last_modified", LogsSharedPreferences.getModifiedTime(sContext, "geoarea_list_db_save_date"))
            return isSave
        }

        // This second try is separate, so errors while updating the flag or the times are only
        // logged and do not change the returned isSave.
        try {
            // ジオエリア一覧をチェックする
            if (isEmptyGeo) {
                LogUtil.logInfo("[PPGeoAreaListRequest][setGeoAreaData] ジオ一覧 data is empty.")
                GeoSharedPreferences.setGeofenceExist(sContext, false)
            } else {
                // The geofence flag follows the save result whenever the new list was not empty.
                GeoSharedPreferences.setGeofenceExist(sContext, isSave)
            }
            LogUtil.logInfo("[PPGeoAreaListRequest][setGeoAreaData] ジオ一覧 DB保存 PPGeoAreaListRequest end result:$isSave")

            // DBに保存した後、クエリ用の時間をセットられる
            if (isSave) {
                // On success, db_save_date moves forward to last_modified. On failure,
                // last_modified goes back to db_save_date.
                LogsSharedPreferences.setModifiedTime(sContext, "geoarea_list_db_save_date", LogsSharedPreferences.getModifiedTime(sContext, "geoarea_list_last_modified"))
            } else {
                LogsSharedPreferences.setModifiedTime(sContext, "geoarea_list_last_modified", LogsSharedPreferences.getModifiedTime(sContext, "geoarea_list_db_save_date"))
            }
            // geoAreaList is non-null here because the size check above already dereferenced it.
            geoAreaList!!.clear()

        } catch (e: Exception) {
            LogUtil.logException("[PPGeoAreaListRequest][setGeoAreaData] : " + e.message, e)
        }

        return isSave
    }

    companion object
}
