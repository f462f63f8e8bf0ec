/*
 * Builds and runs a request for a notice list, either by fetching a gzip JSON file from S3 storage
 * or by asking over FCM, and turns the JSON reply into a NoticeResult of NotificationData entries.
 * setTagInf must be called first, because prepare and requestFcmNotices read tagInf, targetTagDir
 * and bucket through !!. fetchNotices runs prepare to build url, signs the request through
 * setHeader unless S3 auth is switched off, sends it and hands the body to parseResponse. On
 * status 2000, parseResponse saves the app's default frequency config, puts it first in the list
 * and appends notices from up to four arrays through parseNoticeList. parseNoticeList drops
 * notices outside their publishing window and condition notices that carry unknown keys.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.notification.NoticeResult
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.notification.NotificationData.DisplayMode
import jp.evvetro.android.notification.frequency.FrequencyConfig
import jp.evvetro.android.notification.frequency.FrequencyConfigController
import jp.evvetro.android.notification.poi.PoiConfig
import jp.evvetro.android.notification.condition.ConditionMap
import jp.evvetro.android.tasks.FcmManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.StringUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 通知情報を取得するリクエスト
 *
 * JSONとして取得されたデータを所望の形式 [NotificationData] のリストに直して返却します。
 */
class PPNoticeListRequest(mContext: Context) : BaseRequest(mContext) {

    /**
     * Set only by setTagInf; it forms the first part of the file path in prepare, and getTagType
     * reads its leading segment.
     */
    private var targetTagDir: String? = null

    /**
     * Null until setTagInf runs; prepare and requestFcmNotices dereference it with !!, so calling
     * them earlier throws inside their try blocks.
     */
    private var tagInf: PPTagInf? = null

    /**
     * 制限有り通知に関しての設定判定
     */
    private enum class ConditionKey(val key: String) {
        /**
         * ユーザーセグメント判定の設定の識別子
         */
        NOTICE_SEGMENTS_CONFIG("notice_segments_config"),

        /**
         * POI判定の設定の識別子
         */
        NOTICE_POI_CONFIG("notice_poi_config"),

        /**
         * ユーザーリスト（ID）判定の設定の識別子
         */
        NOTICE_GROUP_ID_CONFIG("notice_group_id_config")
    }

    /**
     * Each array element is parsed in its own try, so a malformed notice is logged and dropped
     * while the rest are still returned. Condition settings are stored in fields of
     * NotificationData: frequency config in kind, segment groups in buttons, POI config in style
     * and the group id in imageUrl.
     */
    private fun parseNoticeList(array: JSONArray, notificationType: DisplayMode): ArrayList<NotificationData> {
        LogUtil.logInfo("[PPNoticeListRequest][setNoticeList] notificationType : $notificationType")
        val list = arrayListOf<NotificationData>()
        for (i in 0 until array.length()) {
            val data = NotificationData()
            try {
                val notice = array.getJSONObject(i)
                val startDate = notice.getString("publish_start")
                val endDate = notice.getString("publish_end")
                // Both values are compared as time left until each timestamp, with both strings
                // read in the same yyyy-MM-dd HH:mm:ss pattern.
                val nowMillUntilStart = DateUtil.getMillisUntil(startDate, "yyyy-MM-dd HH:mm:ss")
                val nowMillUntilEnd = DateUtil.getMillisUntil(endDate, "yyyy-MM-dd HH:mm:ss")
                // A notice is kept when it starts within 59 seconds, or has already started, and
                // its end is still ahead. For example, start 30000 and end 3600000 is kept, start
                // 60000 is skipped, and end 0 or below is skipped.
                if (nowMillUntilStart > 59000 || nowMillUntilEnd <= 0) {
                    continue
                }
                data.displayMode = notificationType
                data.noticeId = notice.getString("notice_id")
                data.startDate = startDate
                data.endDate = endDate
                if (notice.has("title")) {
                    data.title = notice.getString("title")
                }
                if (notice.has("message")) {
                    data.message = notice.getString("message")
                }
                if (notice.has("url")) {
                    data.url = notice.getString("url")
                }
                if (notice.has("distribution_notice_data")) {
                    data.extraData = notice.getString("distribution_notice_data")
                }
                // isNull is true for a missing key as well as for JSON null, so a notice without
                // its own config keeps the default kind.
                if (!notice.isNull("notice_frequency_config")) {
                    data.kind = parseFrequencyConfig(notice.getJSONObject("notice_frequency_config"))
                }

                if (!notice.isNull("conditions")) { // 制限有り通知
                    val conditions = notice.getJSONObject("conditions")
                    // Any key outside ConditionKey causes the whole notice to be skipped, so a
                    // restriction this code cannot check is not silently ignored.
                    if (hasUnknownConditionKey(conditions)) {
                        continue
                    }

                    if (!conditions.isNull(ConditionKey.NOTICE_SEGMENTS_CONFIG.key)) {
                        val segmentGroups = conditions.getJSONObject(ConditionKey.NOTICE_SEGMENTS_CONFIG.key)
                        // If the segment config lacks a "segments" array, getJSONArray throws and
                        // the outer catch drops this notice.
                        data.buttons = parseSegmentGroups(segmentGroups.getJSONArray("segments"))
                    }

                    if (!conditions.isNull(ConditionKey.NOTICE_POI_CONFIG.key)) {
                        val poi = conditions.getJSONObject(ConditionKey.NOTICE_POI_CONFIG.key)
                        // parsePoiConfig handles its own errors, but a missing "poi" object throws
                        // here first and drops the notice.
                        data.style = parsePoiConfig(poi.getJSONObject("poi"))
                    }

                    if (!conditions.isNull(ConditionKey.NOTICE_GROUP_ID_CONFIG.key)) {
                        val groupId = conditions.getJSONObject(ConditionKey.NOTICE_GROUP_ID_CONFIG.key)
                        data.imageUrl = groupId.getString("group_id")
                    }
                }

                // Reached only when neither continue nor an exception cut the iteration short.
                list.add(data)
            } catch (e: Exception) {
                LogUtil.logException("[PPNoticeListRequest][setNoticeList] : ${e.message}", e)
            }
        }
        return list
    }

    /**
     * 制限あり通知に含まれるユーザーセグメント判定の設定をパースして、ConditionMapのリストとして取得
     */
    private fun parseSegmentGroups(array: JSONArray): List<ConditionMap> {
        val groups = arrayListOf<ConditionMap>()
        // The try wraps the whole loop, so the first bad group stops parsing and the groups
        // already collected are still returned.
        try {
            for (i in 0 until array.length()) {
                val segmentGroupInf = array.getJSONObject(i)
                val segmentInf = ConditionMap()
                val itr = segmentGroupInf.keys()
                while (itr.hasNext()) {
                    val key = itr.next()
                    // The "segment_group_andor" key sets the operator and every other key must
                    // hold an array of ids. For example,
                    // {"segment_group_andor":"and","7":["a","b"]} gives operator "and" and 7 →
                    // ["a","b"].
                    if ("segment_group_andor" == key) {
                        segmentInf.operator = segmentGroupInf.getString("segment_group_andor")
                        continue
                    }
                    val segmentIds = segmentGroupInf.getJSONArray(key)
                    segmentInf[key] = JsonParser.toStringArray(segmentIds)
                }
                groups.add(segmentInf)
            }
        } catch (e: JSONException) {
            LogUtil.logException("[PPNoticeListRequest][createSegmentGroupsConfig] : ${e.message}", e)
        } catch (e: Exception) {
            LogUtil.logException("[PPNoticeListRequest][createSegmentGroupsConfig] : ${e.message}", e)
        }

        return groups
    }

    private fun parseFrequencyConfig(frequencyObj: JSONObject?): FrequencyConfig {
        val freConfig = FrequencyConfig()
        LogUtil.logInfo("[PPNoticeListRequest][setFrequencyConfig] frequencyObj: $frequencyObj")
        // A null input gives an all-zero config whose NG window runs from "00:00" to "00:00".
        // parseResponse uses this when app_frequency_config is absent.
        if (frequencyObj == null) {
            LogUtil.logInfo("[PPNoticeListRequest][setFrequencyConfig] frequencyObj set Default.")
            freConfig.pushLimit = 0
            freConfig.pushIntervalTime = 0
            freConfig.userPushIntervalTime = 0
            freConfig.maxNoticeCountDaily = 0
            freConfig.ngStartTime = "00:00"
            freConfig.ngEndTime = "00:00"
            freConfig.noticedDates = null
            freConfig.noticeCount = 0
            return freConfig
        }

        // The fields are read in order. If a required key is missing, the fields already read keep
        // their values and the rest keep FrequencyConfig's defaults, because the exception is only
        // logged.
        try {
            freConfig.pushLimit = frequencyObj.getInt("push_limit")
            freConfig.pushIntervalTime = frequencyObj.getInt("push_interval_time")
            freConfig.userPushIntervalTime = frequencyObj.getInt("user_push_interval_time")
            freConfig.maxNoticeCountDaily = frequencyObj.getInt("max_notice_count")
            freConfig.ngStartTime = frequencyObj.getString("ng_start_time")
            freConfig.ngEndTime = frequencyObj.getString("ng_end_time")
            // reset_frequency_date and repush_until_opened are optional; when absent, noticedDates
            // and noticeCount keep their defaults.
            if (frequencyObj.has("reset_frequency_date")) {
                val date = frequencyObj.getJSONObject("reset_frequency_date")
                freConfig.noticedDates = StringUtil.jsonToStringMap(date)
            }
            if (frequencyObj.has("repush_until_opened")) {
                freConfig.noticeCount = frequencyObj.getInt("repush_until_opened")
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPNoticeListRequest][setFrequencyConfig] : ${e.message}", e)
        }

        return freConfig
    }

    /**
     * POI判定の設定をパースして、[PoiConfig]に格納して取得
     */
    private fun parsePoiConfig(obj: JSONObject): PoiConfig {
        val config = PoiConfig()
        try {
            // The id list is read from the uppercase "POI" key inside the "poi" object. An error
            // leaves the config partly filled rather than failing the notice.
            val jsonArray = obj.getJSONArray("POI")
            config.poiTypes = JsonParser.toStringArray(jsonArray)
            config.geoAreaTagId = obj.getString("geoareatag_id")
        } catch (e: Exception) {
            LogUtil.logException("[PPNoticeListRequest][createPoiConfig] : ${e.message}", e)
        }
        return config
    }

    /**
     * 制限有り通知に含まれる判定のキーをチェック
     * 判定の種類の文字列のいずれにも一致しないキーが含まれるか判定
     */
    private fun hasUnknownConditionKey(obj: JSONObject): Boolean {
        // Returns true at the first key that matches none of the three ConditionKey strings. An
        // empty conditions object returns false. For example, {"notice_poi_config":…,"x":…} gives
        // true.
        val itrContf = obj.keys()
        while (itrContf.hasNext()) {
            val contfKey = itrContf.next()
            val match = ConditionKey.values().any { contfKey == it.key }
            if (!match) return true
        }
        return false
    }

    private fun getTagType(): String {
        // A null or empty targetTagDir yields "" as the tag type.
        if (TextUtils.isEmpty(targetTagDir)) {
            return ""
        }
        // The tag type is the segment before the first underscore, so "area_12" gives "area" and
        // "area" gives "area".
        val tagElements = targetTagDir!!.split("_".toRegex())
        val tagKey = tagElements.dropLastWhile { it.isEmpty() }.toTypedArray()
        return tagKey[0]
    }

    /* メソッドオーバーライド */

    override fun prepare() {
        // Without an auth key, url is left unset and the method only logs.
        if (authKey == null) {
            LogUtil.logEvent("PPNoticeListRequest", "auth key is null", "")
            return
        }

        val tagInf = tagInf!!

        // A non-empty event selects the event-specific notice URL. Otherwise the path is
        // targetTagDir/bucket/notice_list.json.gz under "notice", for example
        // "area_1/42/notice_list.json.gz".
        val path: String = if (!TextUtils.isEmpty(tagInf.event)) {
            NetworkParamsEditor.getS3NoticeUrl(authKey!!, targetTagDir!!, bucket!!, tagInf.event!!,
                appId)
        } else {
            NetworkParamsEditor.getS3FileUrl(authKey!!, "notice",
                targetTagDir + "/" + bucket + "/notice_list.json.gz", appId)
        }

        // setHeader signs this url and fetchNotices requests it, so prepare has to run before
        // both.
        url = path

        LogUtil.logInfo("[PPNoticeListRequest][setUrl] url : $url")
    }

    /**
     * Must be called before prepare, fetchNotices or requestFcmNotices, since they all read the
     * values stored here.
     */
    fun setTagInf(tagInf: PPTagInf) {
        this.targetTagDir = tagInf.targetTagDir
        this.tagInf = tagInf
        // The bucket holds the tag id, which the URL builders and "tag_id" read back through
        // bucket.
        bucket = tagInf.tagId
        LogUtil.logInfo("[PPNoticeListRequest] sub:setTagID TargetTagDir: ${tagInf.targetTagDir} TagID: ${tagInf.tagId}")
    }

    override fun cleanup() {
    }

    /**
     * 取得したレスポンス情報を通知情報Beanへセット
     *
     * @param responseStr レスポンスJson
     * @return [NoticeResult]のインスタンス
     */
    fun parseResponse(responseStr: String?): NoticeResult {
        LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] 通知情報着信処理開始")

        LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] jsonData:$responseStr")
        // 結果をリストにまとめる
        val list = arrayListOf<NotificationData>()
        val result = NoticeResult()

        // json構造を取得
        var resMap: Map<String, String?> = hashMapOf()

        try {
            LogUtil.logDebug("[PPNoticeListRequest][getNotificationsEntity] レスポンスパース処理開始")
            var json: JSONObject? = null

            // With a null or empty body, resMap stays empty and the status stays 0. The else
            // branch then hits resMap["message"]!!, which is caught, and the result gets null
            // notices.
            if (!TextUtils.isEmpty(responseStr)) {
                // JSONレスポンスをマップに変換
                json = JSONObject(responseStr!!)
                // Top-level values are kept as strings, which is why the notice arrays are rebuilt
                // below with JSONArray(String).
                resMap = JsonParser.toStringMap(json)
            }

            val statusCode = resMap["status_code"]
            // A missing or unparseable status code stays 0 and is treated as a failure.
            var statusCodeInt = 0
            if (!TextUtils.isEmpty(statusCode)) {
                try {
                    statusCodeInt = statusCode!!.toInt()
                } catch (e: NumberFormatException) {
                    LogUtil.logError(this.javaClass.name + " startApiRequest can not parse status code.", e)
                }
            }

            // Success needs both status 2000 and a parsed JSON object.
            if (2000 == statusCodeInt && json != null) {

                // 頻度設定のデフォルト設定を作成
                val defConfig: FrequencyConfig
                if (!json.isNull("app_frequency_config")) {
                    val freObj = json.getJSONObject("app_frequency_config")
                    defConfig = parseFrequencyConfig(freObj)
                } else {
                    defConfig = parseFrequencyConfig(null)
                }

                // アプリのデフォルト頻度設定を保存
                FrequencyConfigController.saveConfig(defConfig, BaseRequest.sContext)

                // The first list entry holds only the app default config in kind, ahead of every
                // parsed notice.
                val data = NotificationData()
                data.kind = defConfig
                list.add(data)

                // The arrays are appended in a fixed order. isConditionNotice is set whenever
                // either condition array is present, even if all its entries are filtered out.
                if (resMap["notices"] != null) {
                    LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] 制限無し通知一覧設定")
                    val notices = resMap["notices"]
                    // Notices in both "notices" and "condition_notices" get NOTIFICATION_BAR; the
                    // two data arrays get APPDATA_ONLY.
                    list.addAll(parseNoticeList(JSONArray(notices), DisplayMode.NOTIFICATION_BAR))
                }
                if (resMap["condition_notices"] != null) {
                    LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] 制限有り通知一覧設定")
                    val notices = resMap["condition_notices"]
                    list.addAll(parseNoticeList(JSONArray(notices), DisplayMode.NOTIFICATION_BAR))
                    result.isConditionNotice = true
                }
                if (resMap["data_notices"] != null) {
                    LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] " + "条件なしアプリデータのみ通知一覧設定")
                    val dataNotices = resMap["data_notices"]
                    list.addAll(parseNoticeList(JSONArray(dataNotices), DisplayMode.APPDATA_ONLY))
                }
                if (resMap["condition_data_notices"] != null) {
                    LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] " + "条件ありアプリデータのみ通知一覧設定")
                    val conditionDataNotices = resMap["condition_data_notices"]
                    list.addAll(parseNoticeList(JSONArray(conditionDataNotices), DisplayMode.APPDATA_ONLY))
                    result.isConditionNotice = true
                }
                LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] 正常終了")
            } else {
                if (403 == statusCodeInt) {
                    LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] 指定したタグIDの通知情報はありません")
                }
                LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] " +
                        "リクエスト失敗 異常終了 statusCode:$statusCodeInt")
                // A failure reply without "message" throws a NullPointerException here, which
                // turns an empty notice list into null.
                val message = resMap["message"]!!
                LogUtil.logInfo("[PPNoticeListRequest][getNotificationsEntity] メッセージ：$message")
            }
        } catch (e: ParseException) {
            // Each of these three exceptions returns null notices. Other exception types leave
            // this method, and fetchNotices catches them.
            LogUtil.logException("[PPNoticeListRequest][getNotificationsEntity] : ${e.message}", e)
            result.setNotices(null)
            return result
        } catch (e: JSONException) {
            LogUtil.logException("[PPNoticeListRequest][getNotificationsEntity] : ${e.message}", e)
            result.setNotices(null)
            return result
        } catch (e: NullPointerException) {
            LogUtil.logException("[PPNoticeListRequest][getNotificationsEntity] : ${e.message}", e)
            result.setNotices(null)
            return result
        }

        // After a handled non-2000 status, notices is an empty list, not null.
        result.setNotices(list)
        return result
    }

    override fun setHeader() { // S3認証
        // Signs the current url with setAws4S3AccessToken, so it depends on prepare having set
        // url.
        LogUtil.logInfo("[PPNoticeListRequest][setHeader] endpoint : $url")
        setAws4S3AccessToken(url, appId)
    }

    /* 外部からの使用 */

    /**
     * リクエストをかけて通知情報を取得する（API用）
     */
    fun fetchNotices() : NoticeResult? {
        LogUtil.logInfo("[PPNoticeListRequest][S3] 通知情報取得開始")
        try {
            // Builds url before signing and sending.
            prepare()

            // S3認証
            if (!AppMeta.isS3AuthDisuse(BaseRequest.sContext)) {
                // A false result from checkS3AccessKeyExpiration leads to a new AppAuthRequest,
                // and a failed one ends the fetch with null. A true result goes straight to
                // signing.
                val keyExpired = checkS3AccessKeyExpiration()
                if (!keyExpired) {
                    val request = AppAuthRequest(BaseRequest.sContext)
                    if (!request.isRequestSucceeded()) {
                        return null
                    }
                }
                setHeader()

                LogUtil.logInfo("[PPNoticeListRequest][S3] S3認証する")
            } else {
                LogUtil.logInfo("[PPNoticeListRequest][S3] S3認証しない")
            }

            LogUtil.logDebug("[PPNoticeListRequest][S3] サーバ処理開始")
            val networkManager = networkManager
            // A null networkManager gives a null response, which parseResponse turns into a result
            // with null notices.
            val response = networkManager?.requestWithURL(headers, null, url, null)
            LogUtil.logDebug("[PPNoticeListRequest][S3] サーバ処理終了【通知】Response: $response")
            return parseResponse(response)
        } catch (e: Exception) {
            // Any exception left over makes the method return null, unlike parseResponse, which
            // returns a result holding null notices.
            LogUtil.logException("[PPNoticeListRequest][startApiRequest] : ${e.message}", e)
        }
        return null
    }

    /**
     * FCM経由で通知情報を取得する
     */
    fun requestFcmNotices() {
        LogUtil.logInfo("[PPNoticeListRequest][FCM] 通知情報取得開始")
        // Without an auth key, nothing is sent over FCM.
        if (authKey == null) {
            LogUtil.logInfo("[PPNoticeListRequest][FCM] auth key is null")
            return
        }

        try {
            // "appid" carries the package name, while "uuid" carries the inherited appId field.
            val appId = context.packageName
            val tagInf = this.tagInf!!
            val event = tagInf.event
            // The event may be null here and is passed through unchanged; the last argument is
            // null.
            val path = NetworkParamsEditor.getNoticeListUrl(authKey!!, targetTagDir!!, bucket!!, event, null)

            val json = JSONObject()
            json.accumulate("os", "android")
            json.accumulate("appid", appId)
            json.accumulate("uuid", this.appId)
            // "bucket" gets the S3 host, while "tag_id" gets the bucket field, which setTagInf
            // filled with the tag id.
            json.accumulate("bucket", NetworkParamsEditor.getS3Host())
            json.accumulate("key", path)
            json.accumulate("app_key", authKey)
            json.accumulate("tag_type", getTagType())
            json.accumulate("tag_id", bucket)
            json.accumulate("event", event)
            LogUtil.logInfo("[PPNoticeListRequest][FCM] json: " + json.toString(3))

            val fcmManager = FcmManager.getManager(BaseRequest.sContext)
            // No result comes back from this method; FcmManager receives the payload together with
            // tagInf.
            fcmManager.requestNoticeList(json, tagInf)
        } catch (e: Exception) {
            LogUtil.logException("[PPNoticeListRequest][requestFcmNoticeList] : ${e.message}", e)
        }
    }
}
