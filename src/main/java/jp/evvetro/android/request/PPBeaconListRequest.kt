package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.beacon.db.BeaconDataBaseOperator
import jp.evvetro.android.beacon.db.BeaconDbOperator
import jp.evvetro.android.data.entity.BeaconDataEntity
import jp.evvetro.android.data.entity.BeaconTag
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.StringUtil
import jp.evvetro.android.appconfig.LogsSharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.HashMap
import java.util.ArrayList

/**
 * PPビーコン一覧APIリクエスト
 */
class PPBeaconListRequest(context: Context) : BaseRequest(context) {

    companion object {
        private const val JSON_KEY_LATITUDE = "latitude"
        private const val JSON_KEY_LONGITUDE = "longitude"
    }

    /**
     * リクエストURLを設定
     */
    override fun prepare() {
        // Without an auth key, the URL is not set.
        if (authKey == null) {
            LogUtil.logEvent("PPBeaconListRequest", "auth key is null", "")
            return
        }
        val authKey: String = this.authKey!!
        val setUrl = NetworkParamsEditor.getS3FileUrl(authKey, "beacon", "ppbeacon_list.json.gz", appId)
        url = setUrl
    }

    /**
     * レスポンス結果を解析してDBに保存
     * @param responseMap
     * @return 保存成否
     */
    private fun saveBeaconData(responseMap: HashMap<String, String>): Boolean {
        var ret = false
        try {
            val beaconList = ArrayList<BeaconDataEntity>()
            val jsonBeaconArray = JSONArray(responseMap["data"])
            val jsonTagArray = JSONArray(responseMap["tags"])
            val listTags = HashMap<String, String>()
            for (i in 0 until jsonTagArray.length()) {
                val jsonTag = jsonTagArray.getJSONObject(i)
                val tagId: String = jsonTag.getString("id")
                val tagName: String = jsonTag.getString("name")
                listTags.put(tagId, tagName)
            }
            for (i in 0 until jsonBeaconArray.length()) {
                val jsonBeacon = jsonBeaconArray.getJSONObject(i)
                val id = jsonBeacon.getString("product_no")
                // The field is read as text and parsed again, so it is handled whether it holds an
                // array or an array encoded as a string.
                val tagArray = JSONArray(jsonBeacon.getString("beacon_tags"))
                val listBeaconTag = ArrayList<BeaconTag?>()
                LogUtil.logInfo(
                    "[PPBeaconListRequest][setBeaconData] tags.length:" + tagArray.length()
                )
                for (j in 0 until tagArray.length()) {
                    val beaconTag = BeaconTag()
                    beaconTag.beaconDataId = id
                    // A tag id must be a JSON string. A numeric id fails this cast and aborts the
                    // save.
                    val tagId = tagArray.get(j) as String
                    beaconTag.beaconTagId = tagId
                    // A beacon that names a tag id missing from "tags" throws here. The generic
                    // catch then makes the whole save return false.
                    beaconTag.beaconTagName = listTags[tagId]!!
                    // Tags from this list are stored with type "p". The delete above removes only
                    // type "p" tags, so tags of other types are kept.
                    beaconTag.beaconKind = "p"
                    listBeaconTag.add(beaconTag)
                }
                val beaconData = BeaconDataEntity()
                beaconData.productNo = id
                beaconData.name = jsonBeacon.getString("name")
                beaconData.latitude = StringUtil.toDoubleOrZero(
                    jsonBeacon.getString(JSON_KEY_LATITUDE)
                )
                beaconData.longitude = StringUtil.toDoubleOrZero(
                    jsonBeacon.getString(JSON_KEY_LONGITUDE)
                )
                beaconData.property = jsonBeacon.getString("property")
                beaconData.beaconKey = jsonBeacon.getString("beaconkey")
                beaconData.hashKey = jsonBeacon.getString("hashkey")
                beaconData.beaconDate = jsonBeacon.getString("beacon_date")
                beaconData.serverDate = jsonBeacon.getString("server_date")
                beaconData.tags = listBeaconTag
                beaconList.add(beaconData)
            }
            // テーブルが存在する場合は既存のデータを削除する
            if (BeaconDataBaseOperator.isBeaconDataTableExisting(appContext)) {
                // Old rows are deleted before the new list is registered. Both deletes must
                // succeed. If registerBeaconData then fails, the table is left empty and the
                // method returns false.
                if (!BeaconDataBaseOperator.deleteAllBeaconData(appContext)
                    || !BeaconDbOperator.deleteBeaconTagData(
                        appContext,
                        "p"
                    )
                ) {
                    return false
                }
            }
            // Reset so that only the branch below decides the result.
            ret = false
            if (beaconList.size > 0) {
                ret = BeaconDataBaseOperator.registerBeaconData(appContext, beaconList)
            } else {
                // An empty list counts as success. Old rows stay deleted and the save date is
                // advanced.
                ret = true
                LogUtil.logInfo(
                    "[PPBeaconListRequest][setBeaconData] PPビーコン一覧 data is empty."
                )
            }
            if (ret) {
                LogsSharedPreferences.setModifiedTime(
                    appContext, "ppbeacon_list_db_save_date",
                    LogsSharedPreferences.getModifiedTime(
                        appContext, "ppbeacon_list_last_modified"
                    )
                )
            } else {
                LogsSharedPreferences.setModifiedTime(
                    appContext, "ppbeacon_list_last_modified",
                    LogsSharedPreferences.getModifiedTime(
                        appContext, "ppbeacon_list_db_save_date"
                    )
                )
            }
            LogUtil.logInfo("[PPBeaconListRequest][setBeaconData] PPビーコン一覧 DB保存 PPPPBeaconListRequest end result: " + ret)
        } catch (e: Exception) {
            // Any exception returns false. By this point old data may already have been deleted.
            LogUtil.logException("[PPBeaconListRequest][setBeaconData] : " + e.message, e)
        } finally {
            if (!ret) {
                LogsSharedPreferences.setModifiedTime(
                    appContext, "ppbeacon_list_last_modified",
                    LogsSharedPreferences.getModifiedTime(
                        appContext, "ppbeacon_list_db_save_date"
                    )
                )
            }
        }
        return ret
    }

    override fun cleanup() {
    }

    override fun setHeader() {
        LogUtil.logInfo("[PPPPBeaconListRequest][setHeader] endpoint : " + url)
        setAws4S3AccessToken(url, appId)
    }

    /**
     * PPビーコンリスト取得リクエスト
     * @return boolean  成否
     */
    fun startApiRequest(): Boolean {
        LogUtil.logInfo("[PPBeaconListRequest] PPビーコン一覧取得開始")
        var ret = false
        try {
            // リクエストの準備
            prepare()
            // With S3 auth disabled, no signed headers are set.
            if (AppMeta.isS3AuthDisuse(appContext)) {
                LogUtil.logInfo("[PPBeaconListRequest] S3認証しない")
            } else {
                // S3アクセスキーの有効期限を判定
                if (!checkS3AccessKeyExpiration()) {
                    val appAuthRequest = AppAuthRequest(appContext)
                    if (!appAuthRequest.isRequestSucceeded()) {
                        return false
                    }
                }
                LogUtil.logInfo("[PPBeaconListRequest] S3認証する")
                // ヘッダー情報の設定
                setHeader()
            }
            var responseMap = HashMap<String, String>()
            LogUtil.logDebug("[PPBeaconListRequest] サーバ処理開始【PPビーコン】")
            var response: String? = ""
            try {
                response = networkManager?.requestWithURL(
                    headers, null, url, "ppbeacon_list_last_modified"
                )
            } catch (e: Exception) {
                // Request errors are logged but not rethrown. The response stays empty and is
                // rejected by the status check.
                LogUtil.logError(e.message, e)
                LogCreateHandler.createErrorLog(
                    appContext,
                    ExceptionConverter.fromThrowable(e)
                )
            }
            val serverTime = networkManager!!.serverTime
            LogUtil.logDebug(
                "[PPBeaconListRequest] サーバ処理終了【PPビーコン】response:" + response + " serverTime:" +
                        serverTime + " serverDate:" + DateUtil.formatDate(
                    Date(serverTime), "yyyy/MM/dd HH:mm:ss"
                ) + " clientTime:" + Date().time +
                        " clientDate:" + DateUtil.formatNow("yyyy/MM/dd HH:mm:ss")
            )
            // An empty or failed response leaves responseMap empty, so the status check below
            // fails.
            if (!TextUtils.isEmpty(response)) {
                val jsonObject = JSONObject(response!!)
                responseMap = JsonParser.flattenJsonObject(jsonObject)
            }
            var statusCode = 0
            if (!TextUtils.isEmpty(responseMap["status_code"])) {
                try {
                    statusCode = responseMap["status_code"]!!.toInt()
                } catch (e: NumberFormatException) {
                    LogUtil.logError(
                        javaClass.name + " startApiRequest can not parse status code.", e
                    )
                }
            }
            // Only 2000 counts as success. A missing, empty or non-numeric status_code leaves 0
            // here and fails the request.
            if (2000 != statusCode) {
                LogUtil.logInfo(
                    "[PPBeaconListRequest] リクエスト失敗 異常終了 statusCode:" +
                            responseMap["status_code"]
                )
                return ret
            }
            // サーバ日時、クライアント日時を保存
            LogsSharedPreferences.setCreateTime(
                appContext, "ppbeacon_list_server_date", serverTime
            )
            LogsSharedPreferences.setCreateTime(
                appContext, "ppbeacon_list_client_date", Date().time
            )
            val createdDate = LogsSharedPreferences.getCreateTime(
                appContext, "ppbeacon_list_created_date"
            )
            val saveDate = DateUtil.parseDateMillis(
                responseMap["created"], "yyyy-MM-dd HH:mm:ss"
            )
            // The list is unchanged since the last save, so the method reports success without
            // touching the DB. The server and client times above are still updated.
            if (createdDate == saveDate) { //日付が同じなら更新しない
                return true
            }
            // The created date is stored only after a successful save, so a failed save is retried
            // on the next request.
            if (saveBeaconData(responseMap)) {
                LogsSharedPreferences.setCreateTime(
                    appContext, "ppbeacon_list_created_date",
                    DateUtil.parseDateMillis(
                        responseMap["created"], "yyyy-MM-dd HH:mm:ss"
                    )
                )
                ret = true
            }
            LogUtil.logInfo("[PPBeaconListRequest] 正常終了")
        } catch (e: ParseException) {
            LogUtil.logException("[PPBeaconListRequest][startApiRequest] : " + e.message, e)
            ret = false
        } catch (e: JSONException) {
            LogUtil.logException("[PPBeaconListRequest][startApiRequest] : " + e.message, e)
            ret = false
        } catch (e: NullPointerException) {
            LogUtil.logException("[PPBeaconListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.fromThrowable(e)
            )
            ret = false
        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.fromThrowable(e)
            )
            ret = false
        }
        return ret
    }
}
