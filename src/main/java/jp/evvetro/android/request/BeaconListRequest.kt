/*
 * Downloads the beacon list file from S3 storage and replaces the locally stored beacons and their
 * tags with its contents. startApiRequest drives the flow: prepare builds the URL, S3
 * authentication headers are set only when the app uses S3 auth, and the response JSON is
 * flattened and checked for status code 2000. A stored "created" time lets an unchanged list
 * return early without touching the database. saveBeaconData rebuilds the beacon and tag records
 * and keeps the two stored modified-time preferences consistent with whether the save worked.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.beacon.db.BeaconDbOperator
import jp.evvetro.android.data.entity.BeaconData
import jp.evvetro.android.data.entity.BeaconTag
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.StringUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ビーコン一覧リクエスト
 */
class BeaconListRequest(context: Context) : BaseRequest(context) {
    @Throws(Exception::class)
    override fun prepare() {
        // With no auth key the method returns without setting url, so the later request runs with
        // whatever url already holds.
        if (authKey == null) {
            LogUtil.logEvent("PPBeaconListRequest", "auth key is null", "")
            return
        }

        val s3fileName = "beacon_list.json.gz"
        url = NetworkParamsEditor.getS3FileUrl(authKey!!, "beacon", s3fileName, appId)
    }

    @Throws(Exception::class)
    override fun cleanup() {
    }

    override fun setHeader() {
        LogUtil.logInfo("[PPiBeaconListRequest][setHeader] endpoint : $url")

        // Needs url from prepare, so it must run after prepare.
        setAws4S3AccessToken(url, appId)
    }

    @Throws(ParseException::class, Exception::class)
    fun startApiRequest(): Boolean {
        LogUtil.logInfo("[PPiBeaconListRequest] ビーコン一覧取得開始")

        var isSuccess = false
        try {
            prepare()

            // When S3 auth is in use, a missing or expired access key is obtained through
            // AppAuthRequest first; if that fails the method returns false before any download.
            if(!AppMeta.isS3AuthDisuse(appContext)) {
                if (!checkS3AccessKeyExpiration()) {
                    // AWSトークンが無いなら発行する
                    if (!AppAuthRequest(appContext).isRequestSucceeded()) {
                        return false
                    }
                }
                LogUtil.logInfo("[PPiBeaconListRequest] S3認証する")
                setHeader()
            } else {
                LogUtil.logInfo("[PPiBeaconListRequest] S3認証しない")
            }

            var flatten: HashMap<String, String> = HashMap()
            var response: String? = ""

            LogUtil.logDebug("[PPiBeaconListRequest] サーバ処理開始【ビーコン】")
            // A failed request is logged and swallowed; response keeps its empty default, flatten
            // stays empty and the status code stays 0, so the run ends in the failure branch.
            try {
                // ビーコン一覧リクエスト
                response = networkManager?.requestWithURL(headers, null, url,
                        "beacon_list_last_modified")
            } catch (e: Exception) {
                LogUtil.logError(e.message, e)
                LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e))
            }

            LogUtil.logDebug("[PPiBeaconListRequest] サーバ処理終了【ビーコン】response:$response")

            if (!TextUtils.isEmpty(response)) {
                val _obj = JSONObject(response!!)
                flatten = JsonParser.flattenJsonObject(_obj)
            }

            // Stays 0 when status_code is absent or not numeric, which counts as failure since
            // only 2000 is success.
            var iResultCode = 0

            if (!TextUtils.isEmpty(flatten["status_code"])) {
                try {
                    iResultCode = flatten["status_code"]!!.toInt()
                } catch (e: NumberFormatException) {
                    LogUtil.logError(    "${javaClass.name}#startApiRequest can not parse status code.",e)
                }
            }

            if (2000 == iResultCode) {
                val bcCreateTime = LogsSharedPreferences.getCreateTime(appContext, "beacon_list_created_date")
                val wkCreateTime = DateUtil.parseDateMillis(flatten["created"], "yyyy-MM-dd HH:mm:ss")
                // Both sides are epoch millis; the stored value is written only after a successful
                // save, so a matching "created" value means the local tables already hold this
                // list. This path returns true without changing isSuccess.
                if (bcCreateTime == wkCreateTime) {
                    // ビーコン作成日が一致（更新不要）
                    return true
                } else {
                    // ビーコンデータのパース処理
                    LogUtil.logInfo("[PPiBeaconListRequest] ビーコンデータのパース処理")
                    // The created time is stored only on success, so a failed save is attempted
                    // again on the next run even if the server list is unchanged.
                    isSuccess = saveBeaconData(flatten)
                    if (isSuccess) {
                        // ビーコン作成日の保管
                        LogsSharedPreferences.setCreateTime(appContext, "beacon_list_created_date", DateUtil.parseDateMillis(flatten["created"], "yyyy-MM-dd HH:mm:ss"))
                    }
                    LogUtil.logInfo("[PPiBeaconListRequest] " + "ビーコンデータのパース処理 終了: $isSuccess")
                }
                LogUtil.logInfo("[PPiBeaconListRequest] 正常終了")
            } else {
                LogUtil.logInfo("[PPiBeaconListRequest] リクエスト失敗 異常終了 statusCode: ${flatten["status_code"]}")
            }

        } catch (e: ParseException) {
            LogUtil.logException( "[PPiBeaconListRequest][startApiRequest] : ${e.message}",e)
        } catch (e: JSONException) {
            LogUtil.logException( "[PPiBeaconListRequest][startApiRequest] : ${e.message}",e)
        } catch (e: Exception) {
            LogUtil.logException( "[PPiBeaconListRequest][startApiRequest] : ${e.message}",e)
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e))
        }

        return isSuccess
    }

    @Throws(Exception::class)
    private fun saveBeaconData(flatten: HashMap<String, String>): Boolean {
        var result = false

        try {
            val beaconList: MutableList<BeaconData> = ArrayList()

            // The data and tags entries hold JSON array text inside the flattened map and are
            // parsed again here.
            val dataArray = JSONArray(flatten["data"])
            val tagsArray = JSONArray(flatten["tags"])

            // ビーコンタグのIDと名前をMappingしたMap
            val tagsMap = HashMap<String, String>()
            for (i in 0 until tagsArray.length()) {
                val tagsObject = tagsArray.getJSONObject(i)
                // A repeated tag id keeps the name from its last occurrence.
                tagsMap[tagsObject.getString("id")] = tagsObject.getString("name")
            }

            for (i in 0 until dataArray.length()) {
                val `object` = dataArray.getJSONObject(i)

                val ids = JSONArray(`object`.getString("beacon_tags"))

                val name = `object`.getString("name")
                val uuid = `object`.getString("beacon_uuid")
                val major: Int
                val minor: Int
                try {
                    major = `object`.getString("beacon_major").toInt()
                    minor = `object`.getString("beacon_minor").toInt()
                } catch (e: NumberFormatException) {
                    LogUtil.logError(    "${javaClass.name}#setBeaconData can not parse beacon_major/minor",e)
                    // An entry with a non-numeric major or minor is skipped; the other entries are
                    // still saved.
                    continue
                }

                val property = `object`.getString("property")

                // uuid + major + minor から beaconKeyを作成
                val beaconKey = "${uuid}_${major}_$minor"

                // ビーコンタグのオブジェクトをBeaconTag構造で取得
                val tags: ArrayList<BeaconTag> = ArrayList()
                for (j in 0 until ids.length()) {
                    val beaconTag = BeaconTag()
                    beaconTag.beaconDataId = beaconKey
                    beaconTag.beaconTagId = ids[j] as String
                    // A tag id that is not in the tags array throws here, which ends the whole
                    // save in the catch blocks with result false.
                    beaconTag.beaconTagName = tagsMap[ids[j] as String]!!
                    // Kind "i" matches the kind deleted below, so only tags written by this
                    // request are replaced.
                    beaconTag.beaconKind = "i"
                    tags.add(beaconTag)
                }

                // ビーコンデータのオブジェクトをBeaconData構造で取得してリストに格納
                val beacon = BeaconData()

                beacon.beaconUuid = uuid
                beacon.beaconName = name
                beacon.major = major
                beacon.minor = minor
                // Coordinates that do not parse are stored as 0.0 instead of skipping the beacon.
                beacon.latitude = StringUtil.toDoubleOrZero(`object`.getString("latitude"))
                beacon.longitude = StringUtil.toDoubleOrZero(`object`.getString("longitude"))
                beacon.beaconProperty = property
                beacon.tags = tags

                beaconList.add(beacon)
            }

            // Existing rows are removed before registering so the table mirrors the downloaded
            // list; if either delete fails, the finally block still rolls back the modified time.
            if (BeaconDbOperator.isBeaconDataTableExists(appContext)) {
                if (!BeaconDbOperator.deleteAllBeaconData(appContext)
                    || !BeaconDbOperator.deleteBeaconTagData(appContext, "i")
                ) {
                    return false
                }
            }

            if (beaconList.size > 0) {
                result = BeaconDbOperator.registerBeaconData(appContext, beaconList)
            } else {
                // An empty list is a success, leaving the tables empty after the deletes above.
                result = true
                LogUtil.logInfo("[PPiBeaconListRequest][setBeaconData] ビーコン一覧 data is empty.")
            }

            // On success the modified time of the fetched file becomes the saved time; on failure
            // the modified time is reset to the last saved value, so the two keys differ only
            // while a download has not yet been stored.
            if (result) {
                LogsSharedPreferences.setModifiedTime(appContext,
                    "beacon_list_db_save_date",
                    LogsSharedPreferences.getModifiedTime(appContext,  "beacon_list_last_modified"))
            } else {
                LogsSharedPreferences.setModifiedTime(appContext, "beacon_list_last_modified",
                    LogsSharedPreferences.getModifiedTime(appContext, "beacon_list_db_save_date"))
            }

            LogUtil.logInfo("[PPiBeaconListRequest][setBeaconData] ビーコン一覧 DB保存 PPBeaconListRequest end result:$result")
        } catch (e: JSONException) {
            LogUtil.logException( "[PPiBeaconListRequest][setBeaconData] : ${e.message}",e)
        } catch (e: Exception) {
            LogUtil.logException( "[PPiBeaconListRequest][setBeaconData] : ${e.message}",e)
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e))
        } finally {
            // Covers the early return and exception paths, where the reset above is not reached.
            if (!result) {
                LogsSharedPreferences.setModifiedTime(appContext, "beacon_list_last_modified",
                    LogsSharedPreferences.getModifiedTime(appContext, "beacon_list_db_save_date"))
            }
        }

        return result
    }

    companion object
}
