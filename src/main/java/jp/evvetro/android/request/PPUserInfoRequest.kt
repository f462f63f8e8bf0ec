/*
 * Fetches the user's geo-area tag ids and member group ids for the current app. When they were
 * saved less than five minutes ago it serves them from shared preferences, and otherwise it asks
 * the server. prepare sets the getuserinfo URL, cleanup puts a JSON body into paramNames and
 * setHeader adds a form content type. requestUserInfo runs these in that order, sends the request
 * and passes the reply to parseUserInfo, which also refreshes the preference cache.
 * requestFcmUserInfo instead hands the body to FcmManager and returns only a cached result. Both
 * return a map keyed by home, work, other and member_group_id, or null.
 */
package jp.evvetro.android.request

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import java.util.HashMap
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.tasks.FcmManager
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.appconfig.SharedPrefsAccessor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ユーザ情報をサーバより取得通信クラス
 *
 */
class PPUserInfoRequest
/**
 * [コンストラクタ]
 */
    (context: Context) : BaseRequest(context) {

    /**
     * [パラメータのセット]
     */
    override fun prepare() {

        // URLの設定
        if (authKey == null) {
            // With no auth key, url is not assigned here, so any later request uses whatever url
            // already held.
            LogUtil.logInfo("[PPUserInfoRequest][setUrl] auth key is null.")
        } else {
            this.url = NetworkParamsEditor.getApiUrl("getuserinfo")
            LogUtil.logInfo("[PPUserInfoRequest][setUrl] url : " + this.url)
        }
    }

    /**
     * [Body]
     */
    override fun cleanup() {

        // The JSON body goes into paramNames. requestFcmUserInfo reads it back as the first entry,
        // and requestUserInfo passes paramNames to the network call.
        try {
            // リクエストに必要な応答データをセット
            val jsonData = JSONObject()
            jsonData.put("os", "android")
            jsonData.put("app", PackageUtil.getAppPackageName(context))
            jsonData.put("app_key", authKey)
            jsonData.put("uuid", PPSDKConfig.getInstance(context).getUuid())
            val input = jsonData.toString()

            // 引数の設定
            val params = paramNames
            params.add(input)

            LogUtil.logInfo("[PPUserInfoRequest][setBody] INPUT USER:$input")

        } catch (e: Exception) {
            // A failure is only logged, so paramNames may end up without this body;
            // requestFcmUserInfo checks the size before reading entry 0.
            LogUtil.logException("[PPUserInfoRequest][setBody] : " + e.message, e)
        }

    }

    /**
     * [プレファレンスユーザ情報取得]
     */
    private val prefUserInfo: HashMap<String, Array<String>>?
        get() {

            // Returns the cached map only when the stored fetch time is recent. A missing time, an
            // old time or any exception yields null, which sends callers to the server.
            try {

                val time: String? = SharedPrefsAccessor.getString2(context, "pref_user_info_data", "last_user_info_get_time")

                if (!TextUtils.isEmpty(time)) {

                    // An unparsable time becomes 0, which makes the age the whole epoch time, so
                    // it never falls inside the cache window.
                    val beforeTime: Long = try {
                        time!!.toLong()
                    } catch (nfe: NumberFormatException) {
                        LogUtil.logError(javaClass.name + "#startApiRequest can not parse time.", nfe)
                        0
                    }

                    val currentTime = System.currentTimeMillis()
                    val subtractTime = currentTime - beforeTime

                    // The window runs from 1 ms to 299,999 ms. Saved at 1,000,000 and read at
                    // 1,200,000 gives 200,000, so the cache is used. A difference of 0, or a
                    // negative one after the clock moves back, falls through to null.
                    if (1 <= subtractTime && 5 * 60 * 1000 > subtractTime) {

                        val result = HashMap<String, Array<String>>()

                        // Missing entries are simply left out, so an empty map can be returned,
                        // and callers treat it as a cache hit because it is not null.
                        if (SharedPrefsAccessor.getString2(context, "pref_user_info_data", "poi_geoareatag_id") != null) {

                            val poi_geoareatag_id = SharedPrefsAccessor.getString2(context, "pref_user_info_data", "poi_geoareatag_id")
                            // The stored string is the raw poi_geoareatag_id text saved by
                            // parseUserInfo. Malformed JSON throws, and the getter then returns
                            // null.
                            val jsonPoiGeo = JSONObject(poi_geoareatag_id!!)
                            if (!jsonPoiGeo.isNull("home")) {
                                var listArray: JSONArray = jsonPoiGeo.getJSONArray("home")
                                result.put("home", JsonParser.toStringArray(listArray))
                            }

                            if (!jsonPoiGeo.isNull("work")) {
                                var listArray: JSONArray = jsonPoiGeo.getJSONArray("work")
                                result.put("work", JsonParser.toStringArray(listArray))
                            }

                            if (!jsonPoiGeo.isNull("other")) {
                                var listArray: JSONArray = jsonPoiGeo.getJSONArray("other")
                                result.put("other", JsonParser.toStringArray(listArray))
                            }
                        }

                        if (SharedPrefsAccessor.getString2(context, "pref_user_info_data", "member_group_id") != null) {

                            val member_group_id = SharedPrefsAccessor.getString2(context, "pref_user_info_data", "member_group_id")
                            // member_group_id is stored as JSON array text and parsed again on
                            // every read.
                            val jsonMember = JSONArray(member_group_id)
                            result.put("member_group_id", JsonParser.toStringArray(jsonMember))

                        }

                        LogUtil.logInfo("[PPUserInfoRequest][getPrefUserInfo] プリファレンスユーザ情報取得正常終了")
                        return result

                    }
                }
            } catch (e: Exception) {
                LogUtil.logException("[PPUserInfoRequest][getPrefUserInfo] : " + e.message, e)
            }

            return null

        }


    /**
     * [会員情報の取得(FCM用)]
     */
    fun requestFcmUserInfo(notificationList: List<NotificationData>, ppTagInf: PPTagInf): HashMap<String, Array<String>>? {
        LogUtil.logDebug("[PPUserInfoRequest][FCM] ユーザ情報取得開始")
        // The body is built before the cache check so that paramNames holds it if the FCM path is
        // needed.
        cleanup()
        try {
            val prefResult = prefUserInfo

            // A cache hit returns at once. On a miss the request goes to FcmManager with the
            // notifications and tag info, and this method itself returns null.
            if (prefResult != null) {
                return prefResult
            } else {
                if (paramNames.size > 0) {
                    val input = paramNames[0]
                    try {
                        val jsonObject = JSONObject(input)
                        FcmManager.getManager(context).requestUserInfo(jsonObject, notificationList, ppTagInf)
                    } catch (e: Exception) {
                        LogUtil.logException("[PPUserInfoRequest][requestFCMUserInfo] : " + e.message, e)
                    }

                }
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPUserInfoRequest][requestFCMUserInfo] : " + e.message, e)
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        }

        return null
    }


    /**
     * [ユーザ情報の取得(S3用)]
     */
    fun requestUserInfo(): HashMap<String, Array<String>>?{
        LogUtil.logDebug("[PPUserInfoRequest][S3] ユーザ情報取得開始")
        // prepare must run first so url is set before sending. If the auth key is null, url is not
        // assigned by it.
        prepare()
        cleanup()
        setHeader()
        try {
            // The cache is checked only after the URL, body and header have been built.
            val prefResult = prefUserInfo
            if (prefResult != null) {
                return prefResult
            }

            // If networkManager is null, the !! below throws; the catch writes an error log and
            // the method returns null.
            val response =
                networkManager?.requestWithURL(null, paramNames, url, null)
            return parseUserInfo(response!!)


        } catch (e: Exception) {
            LogUtil.logError("Exception", e)
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        }
        return null
    }

    /**
     * [結果取得処理]
     */
    fun parseUserInfo(jsonData: String): HashMap<String, Array<String>>?{

        var jsonObject: JSONObject
        var statusCode = 0
        var result: HashMap<String, Array<String>>? = null

        var respHashMap: HashMap<String, String> = HashMap<String, String>()

        // An empty reply leaves respHashMap empty and statusCode at 0, so the method returns null
        // without touching the cache.
        try {

            if (!TextUtils.isEmpty(jsonData)) {
                jsonObject = JSONObject(jsonData)
                respHashMap = JsonParser.toStringMap(jsonObject)
            }

            // A non-numeric status_code is also treated as 0.
            if (!TextUtils.isEmpty(respHashMap["status_code"])) {
                try {
                    statusCode = respHashMap["status_code"]!!.toInt()
                } catch (e: NumberFormatException) {
                    LogUtil.logError("PPAppAuthRequest#startApiRequest can not parse status code.", e)
                    statusCode = 0
                }

            }


            // Only status 2000 counts as success; any other code leaves result null and the cache
            // unchanged.
            if (2000 == statusCode) {


                result = HashMap<String, Array<String>>()

                // The nested values arrive as JSON text inside the flat string map, so they are
                // parsed again here. A null home, work or other entry is skipped.
                if (respHashMap["poi_geoareatag_id"] != null) {

                    var jsonPoiInfo = respHashMap["poi_geoareatag_id"]

                    var poiInfoObject = JSONObject(jsonPoiInfo!!)

                    if (!poiInfoObject.isNull("home")) {
                        var listArray: JSONArray = poiInfoObject.getJSONArray("home")
                        result.put("home", JsonParser.toStringArray(listArray))
                    }

                    if (!poiInfoObject.isNull("work")) {
                        var listArray: JSONArray = poiInfoObject.getJSONArray("work")
                        result.put("work", JsonParser.toStringArray(listArray))
                    }

                    if (!poiInfoObject.isNull("other")) {
                        var listArray: JSONArray = poiInfoObject.getJSONArray("other")
                        result.put("other", JsonParser.toStringArray(listArray))
                    }

                }

                if (respHashMap["member_group_id"] != null) {

                    var jsonMemberInfo = respHashMap["member_group_id"]
                    var jsonArray = JSONArray(jsonMemberInfo!!)
                    result.put("member_group_id", JsonParser.toStringArray(jsonArray))
                }

                //プレファレンスに書き込む
                SharedPrefsAccessor.putString(context, "pref_user_info_data", "poi_geoareatag_id", respHashMap["poi_geoareatag_id"])
                // Together with the poi write above, these feed prefUserInfo. Both raw strings are
                // stored as received, and the timestamp written last starts the five-minute
                // window.
                SharedPrefsAccessor.putString(context, "pref_user_info_data", "member_group_id", respHashMap["member_group_id"])
                SharedPrefsAccessor.putString(context, "pref_user_info_data", "last_user_info_get_time", System.currentTimeMillis().toString())

                LogUtil.logInfo("[PPUserInfoRequest][getUserInfo] サーバユーザ情報取得正常終了 response:" + jsonData)

            } else {
                LogUtil.logInfo("[PPUserInfoRequest][getUserInfo] ユーザ情報取得異常終了")
                LogUtil.logInfo("[PPUserInfoRequest][getUserInfo] リクエスト失敗 異常終了 statusCode:" + respHashMap["status_code"])
                LogUtil.logInfo("[PPUserInfoRequest][getUserInfo] メッセージ：" + respHashMap["message"]!!)
            }
        } catch (e: JSONException) {
            // A JSONException is only logged, while other exceptions also create an error log. If
            // the failure comes after result was created, the partly filled map is returned and
            // the preferences are not updated.
            LogUtil.logError("JSONException", e)
        } catch (e: Exception) {
            LogUtil.logError("Exception", e)
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        }

        return result

    }

    // Appends to headers rather than replacing them, so each call adds one more Content-Type
    // entry.
    override fun setHeader() {
        // ヘッダー設定

        headers.add(Pair("Content-Type", "application/x-www-form-urlencoded"))

        LogUtil.logInfo("[PPUserInfoRequest][setHeader]: \n" + headers)

    }
}
