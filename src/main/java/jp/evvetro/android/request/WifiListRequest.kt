/*
 * Downloads a gzipped Wi-Fi list from an S3 URL and replaces the local Wi-Fi and Wi-Fi tag tables
 * with its contents. fetchWifiList builds the URL in prepare, signs the request with AWS4 headers
 * unless S3 auth is disabled, and sends it with the "wifi_list_last_modified" key. It then
 * flattens the JSON reply and, on status 2000, compares its "created" time with the stored one to
 * skip unchanged data. parseWifiData turns the data into entities, empties both tables and
 * registers the new rows. It keeps two preference times, "wifi_list_last_modified" and
 * "wifi_list_db_save_date", in step: any failed save copies the DB save time back into the
 * last-modified time.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import java.util.ArrayList
import java.util.HashMap
import jp.evvetro.android.beacon.db.WifiDataRepository
import jp.evvetro.android.data.entity.TagRecord
import jp.evvetro.android.data.entity.WifiDataEntity
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.PPNetworkManager
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.LogsSharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WifiListRequest(context: Context) : BaseRequest(context) {

    override fun prepare() {

        // Without an auth key, url is left unassigned and the later request uses its previous
        // value.
        if (authKey == null) {

            LogUtil.logEvent("PPWifiListRequest", "auth key is null", "")

        } else {

            url = NetworkParamsEditor.getS3FileUrl(authKey!!, "wifi", "wifi_list.json.gz", appId)

        }
    }

    /**
     * This request has no body; fetchWifiList passes null parameters and only headers.
     */
    override fun cleanup() {

    }

    override fun setHeader() {

        LogUtil.logInfo("[PPWifiListRequest][setHeader] endpoint : $url")
        // Signing uses url, so prepare must have run before this call, as fetchWifiList ensures.
        setAws4S3AccessToken(url, appId)
    }

    fun fetchWifiList(): Boolean {

        var result = false
        LogUtil.logInfo("[PPWifiListRequest] Wifi一覧取得開始")

        try {
            prepare()

            if (!AppMeta.isS3AuthDisuse(sharedContext)) {
                // The method stops with false before any request only when
                // checkS3AccessKeyExpiration() returns false and a new AppAuthRequest also fails.
                // The auth request runs only in that first case.
                if (!checkS3AccessKeyExpiration() && !AppAuthRequest(sharedContext).isRequestSucceeded()) {
                    return result
                }

                LogUtil.logInfo("[PPWifiListRequest] S3認証する")
                setHeader()
            } else {
                LogUtil.logInfo("[PPWifiListRequest] S3認証しない")
            }

            var props = HashMap<String, String>()

            LogUtil.logDebug("[PPWifiListRequest] サーバ処理開始")
            var response: String? = ""
            // Network errors are caught here so that response stays "". props then stays empty,
            // statusCode stays 0 and the failure branch is taken.
            try {
                val networkManager: PPNetworkManager? = credentials

                response = networkManager?.requestWithURL(headers, null, url, "wifi_list_last_modified")
            } catch (ex: Exception) {
                LogUtil.logError(ex.message, ex)
                LogCreateHandler.createErrorLog(sharedContext, ExceptionConverter.fromThrowable(ex))
            }

            LogUtil.logDebug("[PPWifiListRequest] サーバ処理終了【Wifi】response:$response")

            if (!TextUtils.isEmpty(response)) {

                val data = JSONObject(response!!)
                props = JsonParser.flattenJsonObject(data)
            }

            var statusCode = 0
            // A missing or non-numeric status_code leaves statusCode at 0, e.g. "abc" fails to
            // parse, stays 0 and counts as a failed request.
            if (!TextUtils.isEmpty(props["status_code"])) {
                try {
                    statusCode = Integer.parseInt(props["status_code"]!!)
                } catch (e: NumberFormatException) {
                    LogUtil.logError("[PPWifiListRequest] startApiRequest can not parse status code.", e)
                }
            }

            if (2000 == statusCode) {

                val saveDate = LogsSharedPreferences.getCreateTime(sharedContext, "wifi_list_created_date")
                val createdDate = DateUtil.parseDateMillis(props["created"], "yyyy-MM-dd HH:mm:ss")

                // An unchanged "created" time means the list was already saved, so the method
                // returns true without touching the database.
                if (saveDate == createdDate) {
                    return true
                } else {
                    LogUtil.logInfo("[PPWifiListRequest] Wifiデータのパース処理")
                    result = parseWifiData(props)
                    if (result) {
                        // The created time is stored only after a successful save, so a failed
                        // save leaves the old time and the next fetch parses the list again.
                        LogsSharedPreferences.setCreateTime(sharedContext, "wifi_list_created_date", DateUtil.parseDateMillis(props["created"], "yyyy-MM-dd HH:mm:ss"))
                    }

                    LogUtil.logInfo("[PPWifiListRequest] Wifiデータのパース処理 終了:" + result)
                }

                LogUtil.logInfo("[PPWifiListRequest] 正常終了")
            } else {

                LogUtil.logInfo("[PPWifiListRequest] リクエスト失敗 異常終了 statusCode:" + props["status_code"])
            }

        } catch (e: ParseException) {
            LogUtil.logException("[PPWifiListRequest][startApiRequest] : " + e.message, e)
        } catch (e: JSONException) {
            LogUtil.logException("[PPWifiListRequest][startApiRequest] : " + e.message, e)
        } catch (e: NullPointerException) {
            LogUtil.logException("[PPWifiListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(sharedContext, ExceptionConverter.fromThrowable(e))
        } catch (e: Exception) {
            LogUtil.logException("[PPWifiListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(sharedContext, ExceptionConverter.fromThrowable(e))
        }

        return result
    }

    /**
     * Expects props["data"] to hold a JSON array of Wi-Fi objects and props["tags"], if present, a
     * JSON array of {id, name} tag objects. Returns true when the tables were refreshed.
     */
    private fun parseWifiData(props: HashMap<String, String>): Boolean {

        var result = false
        try {
            val wifiList = ArrayList<WifiDataEntity>()
            val dataArray = JSONArray(props["data"])
            var tagArray = JSONArray()
            // Without tags, the name map stays empty.
            if (props["tags"] != null) {
                tagArray = JSONArray(props["tags"])
            }

            val tagNames = HashMap<String, String>()
            for (i in 0 until tagArray.length()) {
                val obj = tagArray.getJSONObject(i)
                val id = obj.getString("id")
                val name = obj.getString("name")
                tagNames[id] = name
            }
            for (i in 0 until dataArray.length()) {
                val data = dataArray.getJSONObject(i)
                val tagDatas = mutableListOf<TagRecord>()
                // wifi_tags holds a JSON array of tag id strings. An id that has no entry in the
                // tag list throws at the !!, which the outer catch turns into false.
                if (!data.isNull("wifi_tags")) {
                    val tags = JSONArray(data.getString("wifi_tags"))
                    for (j in 0 until tags.length()) {
                        val tag = TagRecord()
                        tag.wifiId = data.getString("id")
                        tag.tagId = tags.get(j) as String
                        tag.tagName = tagNames[tags.get(j) as String]!!
                        tagDatas += tag
                    }
                }

                val m = WifiDataEntity()
                m.wifiId = data.getString("id")
                m.wifiUuid = data.getString("wifi_uuid")
                m.bssid = data.getString("bssid")
                m.wifiName = data.getString("name")
                m.latitude = data.getString("latitude")
                m.longitude = data.getString("longitude")
                m.visibility = data.getInt("visibility")
                m.tags = tagDatas

                wifiList += m
            }

            // tableの削除処理
            if (WifiDataRepository.isExistingWifiDataTable(sharedContext)) {
                // Deletion happens only after every entry has parsed, so a parse error leaves the
                // old rows in place. If the Wi-Fi delete fails, the tag delete is not attempted,
                // and the last-modified time is rolled back.
                if (!WifiDataRepository.deleteAllWifiData(sharedContext)
                        || !WifiDataRepository.deleteAllWifiTagData(sharedContext)) {

                    LogsSharedPreferences.setModifiedTime(sharedContext, "wifi_list_last_modified", LogsSharedPreferences.getModifiedTime(sharedContext, "wifi_list_db_save_date"))
                    return result
                }
            }

            // An empty list still counts as success, which leaves both tables empty.
            result = if (wifiList.isNotEmpty()) {
                WifiDataRepository.registerWifiData(sharedContext, wifiList)
            } else {
                LogUtil.logInfo("[PPWifiListRequest][setWifiData] Wifi一覧 data is empty.")
                true
            }

            LogUtil.logInfo("[PPWifiListRequest][setWifiData] Wifi一覧 DB保存 PPWifiListRequest end result:$result")

            if (result) {
                // DBの保存結果が成功なら、DB反映時間を更新する
                LogsSharedPreferences.setModifiedTime(sharedContext, "wifi_list_db_save_date", LogsSharedPreferences.getModifiedTime(sharedContext, "wifi_list_last_modified"))
            } else {
                // DBの保存結果が失敗の場合、DBの反映時刻は、変更を中止する
                LogsSharedPreferences.setModifiedTime(sharedContext, "wifi_list_last_modified", LogsSharedPreferences.getModifiedTime(sharedContext, "wifi_list_db_save_date"))
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPWifiListRequest][setWifiData] : " + e.message, e)
            // Any exception during parsing or saving gives the same rollback of the last-modified
            // time as a failed database write.
            LogsSharedPreferences.setModifiedTime(sharedContext, "wifi_list_last_modified", LogsSharedPreferences.getModifiedTime(sharedContext, "wifi_list_db_save_date"))
        }

        return result
    }

    companion object

}
