package jp.evvetro.android.appconfig

import android.content.Context
import android.location.Location
import android.text.TextUtils
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.NetworkUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.TreeSet

/**
 * Provides methods to read or write log-related SharedPreferences.
 */
object LogsSharedPreferences {
    /**
     * Retrieves the send log size history.
     * @param context  Context
     * @return Send log size history
     */
    private fun getSendLogSizeHistory(context: Context): String {
        return SharedPrefsAccessor.getString2(
            context,
            "pp_logs_data",
            "send_log_size_history_key"
        )
    }

    /**
     * Saves the send log size history
     * @param context  Context
     * @param sendSize  Send log size
     */
    fun setSendLogSizeHistory(
        context: Context,
        sendSize: Int,
        logNumber: Int,
        settingId: String?,
        isTransmissionFailure: Boolean,
        hasTransmissionException: Boolean,
        hasSplit: Boolean
    ) {
        LogUtil.logInfo("[PPLogsSharedPreferences][setSendLogSizeHistory] sendSize:$sendSize, logType:$settingId")
        try {
            val builder = StringBuilder()
            val historyStr = getSendLogSizeHistory(context)
            // Entries are separated by "|", so the separator only goes in when earlier history
            // exists. Every call appends, so the stored string keeps growing.
            if(!TextUtils.isEmpty(historyStr)){ builder.append(historyStr).append("|") }
            // Each entry is "size_count_time_label", e.g. "120_3_<now>_即時:abc[分割](失敗)", or
            // "0_0_<now>_全送信(送信ログなし)". A null settingId is labelled 全送信.
            builder.append(sendSize).append("_").append(logNumber).append("_").append(System.currentTimeMillis()).append("_").append(if (settingId == null) "全送信" else "即時:$settingId")
            // A size and count of both zero means nothing was sent. The split and failure flags
            // are then ignored, and only the exception flag picks the suffix.
            if(sendSize == 0 && logNumber == 0){ // 送信なし,送信エラー
                builder.append(if(hasTransmissionException) "(ネットワークエラー)" else "(送信ログなし)")
            }
            else{
                if(hasSplit){ builder.append("[分割]") }
                if(isTransmissionFailure){ builder.append("(失敗)") }
            }
            // A failure anywhere above skips this write and leaves the previous history unchanged.
            SharedPrefsAccessor.putString(context, "pp_logs_data", "send_log_size_history_key", builder.toString())
        } catch (e: Exception) {
            LogUtil.logException("[PPLogsSharedPreferences][setSendLogSizeHistory] : " + e.message, e)
        }
    }


    /**
     * Retrieves the polygonGeoInfo log.
     * @param context  Context
     * @return polygonGeoInfo log
     */
    private fun getPolygonGeoInfo(context: Context): String {
        return SharedPrefsAccessor.getString2(context, "pp_logs_data", "pp_polygon_geo_info_key")
    }

    /**
     * Retrieves the JobHistoryInfo
     * @param context
     * @return jobHistoryInfo
     */
    private fun getJobHistoryInfo(context: Context): String {
        return SharedPrefsAccessor.getString2(context, "pp_logs_data", "pp_job_history_info_key")
    }

    /**
     * Appends an entry to the JobHistoryInfo list
     * @param context  Context
     * @param jobId  Job ID
     */
    @Synchronized
    fun setJobHistoryInfo(context: Context, jobId: Int) {
        try {
            LogUtil.logInfo("[PPLogsSharedPreferences][setJobHistoryInfo] JOB ID: $jobId")
            val historyStr = getJobHistoryInfo(context)
            val jobHistoryArray = if (!TextUtils.isEmpty(historyStr)) {
                // Stored text that is not a JSON array throws here. The catch then skips the save,
                // so the old history stays as it was.
                JSONArray(historyStr)
            } else {
                JSONArray()
            }
            val jobHistoryJSON = JSONObject()
            jobHistoryJSON.put("jobId", jobId)
            // Connectivity is sampled when the entry is written, not when the job started.
            jobHistoryJSON.put("isNetwork", NetworkUtil.isConnected(context))
            jobHistoryJSON.put("jobTime", System.currentTimeMillis())
            // Job IDs 2432 and 2433 are the logger's jobs
            jobHistoryJSON.put("jobType", if (2432 == jobId || 2433 == jobId) "Logger" else "PPSDK")
            jobHistoryArray.put(jobHistoryJSON)
            LogUtil.logInfo("[PPLogsSharedPreferences][setJobHistoryInfo] : $jobHistoryArray")
            SharedPrefsAccessor.putString(context, "pp_logs_data", "pp_job_history_info_key", jobHistoryArray.toString())
        } catch (e: Exception) {
            LogUtil.logException("[PPLogsSharedPreferences][setJobHistoryInfo] : " + e.message, e)
        }
    }

    /**
     * Saves the polygonGeoInfo.
     * @param context  Context
     * @param polygonGeoList List<Location> type
     * @param current  Location
     */
    @Synchronized
    fun setPolygonGeoInfo(
        context: Context,
        polygonGeoList: List<Location>,
        current: Location
    ) {
        try {
            val polygonGeoInfoArray = JSONArray()
            val size = polygonGeoList.size
            for (i in 0 until size) {
                val latitude: Double
                val longitude: Double
                val polygonGeoInfoJSON: JSONObject
                latitude = polygonGeoList[i].latitude
                longitude = polygonGeoList[i].longitude
                polygonGeoInfoJSON = JSONObject()
                polygonGeoInfoJSON.put(
                    "RequestId",
                    "PolyGeoArea_$i"
                )
                polygonGeoInfoJSON.put("lat", latitude)
                polygonGeoInfoJSON.put("lon", longitude)
                polygonGeoInfoJSON.put("radius", 70)
                polygonGeoInfoArray.put(polygonGeoInfoJSON)
            }
            // The large area around the current location always goes last. An empty list still
            // saves an array holding this one entry.
            val polygonGeoInfoJSON = JSONObject()
            polygonGeoInfoJSON.put(
                "RequestId",
                "PolyGeoAreaLarge"
            )
            polygonGeoInfoJSON.put("lat", current.latitude)
            polygonGeoInfoJSON.put("lon", current.longitude)
            polygonGeoInfoJSON.put(
                "radius",
                1000
            )
            polygonGeoInfoArray.put(polygonGeoInfoJSON)
            // The indented form is only for the log. The stored value is compact.
            LogUtil.logInfo("[PPLogsSharedPreferences][setPolygonGeoInfo] : " + polygonGeoInfoArray.toString(3))
            SharedPrefsAccessor.putString(context,
                "pp_logs_data",
                "pp_polygon_geo_info_key",
                polygonGeoInfoArray.toString()
            )
        } catch (e: Exception) {
            LogUtil.logException("[PPLogsSharedPreferences][setPolygonGeoEventInfo] : " + e.message, e)
        }
    }

    /**
     * Saves the BSSID list
     * @param context  Context
     * @param bssidSet Scan results from Wi-Fi
     */
    fun saveWifiBssidList(
        context: Context,
        bssidSet: Set<String>
    ) {
        try {
            // An empty scan returns before writing, so the previous list stays stored instead of
            // being cleared.
            if (bssidSet.isEmpty()) {
                return
            }
            val bssidListArray = JSONArray()
            for (bssid in bssidSet) {
                bssidListArray.put(bssid)
            }
            SharedPrefsAccessor.putString(context,
                "pp_logs_data",
                "pp_wifi_bssid_list_key",
                bssidListArray.toString()
            )
        } catch (e: Exception) {
        }
    }

    /**
     * ポリゴンジオエリアのイベント履歴をSharedPreferencesに保存する。
     */
    @Synchronized
    fun setPolygonGeoInfoHistory(context: Context, requestId: String) {
        try {
            LogUtil.logInfo("[PPLogsSharedPreferences][setPolygonGeoInfoHistory] requestId : $requestId")
            val settings = getPolygonGeoInfo(context)
            if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(settings)) {
                return
            }
            var polygonGeoInfoArray: JSONArray
            val polygonGeoLoc = getPolygonGeoInfoHistory(context)
            polygonGeoInfoArray = if (!TextUtils.isEmpty(polygonGeoLoc)) {
                JSONArray(polygonGeoLoc)
            } else {
                JSONArray()
            }
            val polygonGeoHistoryArray = JSONArray(settings)
            val newPolygonGeoHistoryArray = JSONArray()
            val length = polygonGeoHistoryArray.length()
            for (i in 0 until length) {
                // A non-object element fails this cast, and the catch drops the whole update.
                val jsonObject = polygonGeoHistoryArray[i] as JSONObject
                val loopRequestId = jsonObject.getString("RequestId")
                if (requestId.equals(loopRequestId)) {
                    // The mark goes on a freshly parsed copy, so the saved geo info itself is
                    // never updated. A requestId with no match still appends a snapshot, just with
                    // no entry marked.
                    jsonObject.put("isEvent", true)
                    jsonObject.put("time", System.currentTimeMillis())
                }
                newPolygonGeoHistoryArray.put(jsonObject)
            }
            // Each snapshot is the full area list followed by a plain timestamp as its last
            // element, e.g. [{…PolyGeoArea_0…}, {…PolyGeoAreaLarge…}, <now>].
            newPolygonGeoHistoryArray.put(System.currentTimeMillis())
            polygonGeoInfoArray.put(newPolygonGeoHistoryArray)
            SharedPrefsAccessor.putString(context,
                "pp_logs_data",
                "pp_polygon_geo_info_history_key",
                polygonGeoInfoArray.toString()
            )
        } catch (e: Exception) {
            LogUtil.logException("[PPLogsSharedPreferences][setPolygonGeoInfoHistory] error : " + e.message, e)
        }
    }

    private fun getPolygonGeoInfoHistory(context: Context): String {
        return SharedPrefsAccessor.getString2(
            context,
            "pp_logs_data",
            "pp_polygon_geo_info_history_key"
        )
    }


    /**
     * Saves the BSSID history
     * @param context  Context
     * @param bssidList Scan results from Wi-Fi
     */
    fun saveWifiBssidHistory(
        context: Context,
        bssidList: JSONArray
    ) {
        try {
            if (0 == bssidList.length()) {
                return
            }
            val bssidHistory = getWifiBssidHistory(context)
            // The whole scan goes in as one nested array element, not as separate BSSIDs.
            bssidHistory.put(bssidList)

            // One oldest entry is dropped once the count reaches 2000. For example, 1999 stored
            // plus one added gives 2000, and removal leaves 1999. The history therefore stays
            // below 2000 after each save.
            if (2000 <= bssidHistory.length()) {
                LogUtil.logInfo("[DEBUG][PPLogsSharedPreferences][saveWiFiBSSIDHistory] 古いデータを削除")
                bssidHistory.remove(0)
            }
            SharedPrefsAccessor.putString(context,
                "pp_logs_data",
                "pp_wifi_bssid_history_key",
                bssidHistory.toString()
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Retrieves Wi-Fi BSSID history.
     * @param context  Context
     */
    private fun getWifiBssidHistory(context: Context): JSONArray {
        // Missing or unparseable history comes back as an empty array. The next save then
        // overwrites the stored text with just the new entry.
        try {
            val bssidHistoryStr = SharedPrefsAccessor.getString2(
                context,
                "pp_logs_data",
                "pp_wifi_bssid_history_key"
            )
            if (!TextUtils.isEmpty(bssidHistoryStr)) {
                return JSONArray(bssidHistoryStr)
            }
        } catch (e: Exception) {
        }
        return JSONArray()
    }

    /**
     * ユーザー統計ログを作成した時間をSharedPreferencesに保存する。
     * @param context  Context
     * @param timeMillis 現在の時間
     */
    fun setUserStatisticsLogStarted(context: Context, timeMillis: Long) {
        SharedPrefsAccessor.putLong(context,
            "pp_logs_data",
            "user_statistics_log_started",
            timeMillis
        )
    }

    /**
     * Retrieves the time that the user statistics data was sent from SharedPreferences.
     * @param context  Context
     * @return Time a user statistics log was sent (ms)
     */
    fun getUserStatisticsLogStarted(context: Context): Long {
        // Returns 0 when nothing has been stored.
        return SharedPrefsAccessor.getLongOrZero(
            context,
            "pp_logs_data",
            "user_statistics_log_started"
        )
    }

    /**
     * Retrieves the time a beacon-approached log was last created.
     * @param context  Context
     * @param beaconId Last detected beacon
     * @return Time a beacon-approached log was created (ms) or 0
     */
    fun getBeaconTime(context: Context, beaconId: String): Long {
        // The beacon ID itself is the preference key, so it shares the "pp_logs_data" key space
        // with the fixed keys in this object.
        return SharedPrefsAccessor.getLongOrZero(context, "pp_logs_data", beaconId)
    }

    /**
     * Updates the time a beacon-approached log was last created.
     * @param context  Context
     * @param beaconId Last detected beacon
     * @param time     Beacon detection time (ms)
     */
    fun setBeaconTime(context: Context, beaconId: String, time: Long) {
        SharedPrefsAccessor.putLong(context, "pp_logs_data", beaconId, time)
    }

    /**
     * Retrieves the time a location-related log was sent.
     * @param context  Context
     * @return Time a location-related log was sent (ms) or 0
     */
    fun getLocationLogCreated(context: Context): Long {
        return SharedPrefsAccessor.getLongOrZero(
            context,
            "pp_logs_data",
            "location_log_created"
        )
    }

    /**
     * Updates the time a location-related log was sent.
     * @param context   Context
     * @param timeMillis Network location-related log send time (ms)
     */
    fun setLocationLogCreated(context: Context, timeMillis: Long) {
        SharedPrefsAccessor.putLong(context,
            "pp_logs_data",
            "location_log_created",
            timeMillis
        )
    }

    /**
     * Retrieves the time a BSSID spot arrival-related log was sent.
     * @param context  Context
     * @param bssid    Last detected BSSID
     * @return Time a BSSID spot arrival-related log was sent or 0
     */
    fun getBssidTime(context: Context, bssid: String): Long {
        // The BSSID is used directly as the key, the same way beacon IDs are.
        return SharedPrefsAccessor.getLongOrZero(context, "pp_logs_data", bssid)
    }

    /**
     * Updates the most recent BSSID.
     * @param context  Context
     * @param bssid    Last detected BSSID
     * @param time     Most recent BSSID detection time (ms)
     */
    fun setBssidTime(context: Context, bssid: String, time: Long) {
        SharedPrefsAccessor.putLong(context, "pp_logs_data", bssid, time)
    }

    /**
     * 位置情報の更新をリクエストした時間をSharedPreferencesに保存する。
     * @param context  Context
     * @param timeMillis 現在の時間
     */
    fun setRequestLocationUpdatesTime(context: Context, timeMillis: Long) {
        SharedPrefsAccessor.putLong(context,
            "pp_logs_data",
            "request_location_updates_time_key",
            timeMillis
        )
    }

    /**
     * Retrieves the time location updates were requested from an SharedPreferences.
     * @param context   Context
     * @return Location update request time (ms) or 0
     */
    fun getRequestLocationUpdatesTime(context: Context): Long {
        return SharedPrefsAccessor.getLongOrZero(
            context,
            "pp_logs_data",
            "request_location_updates_time_key"
        )
    }

    /**
     * Deletes the time location updates were requested from an SharedPreferences.
     * @param context   Context
     */
    fun removeRequestLocationUpdatesTime(context: Context) {
        SharedPrefsAccessor.removeKey(
            context,
            "pp_logs_data",
            "request_location_updates_time_key"
        )
    }

    /**
     * Retrieves the most recent Wi-Fi BSSID list.
     * @param context  Context
     * @return Most recent Wi-Fi BSSID list
     */
    fun getWifiBssidList(context: Context): Set<String> {
        val bssidListStr = SharedPrefsAccessor.getString2(
            context,
            "pp_logs_data",
            "pp_wifi_bssid_list_key"
        )
        // A TreeSet returns the BSSIDs sorted and collapses duplicates.
        val bssidSet: MutableSet<String> = TreeSet()
        if (!TextUtils.isEmpty(bssidListStr)) {
            // If parsing fails partway, the entries read so far are still returned. Unparseable
            // text gives an empty set.
            try {
                val bssidListArray = JSONArray(bssidListStr)
                val length = bssidListArray.length()
                for (i in 0 until length) {
                    bssidSet.add(bssidListArray.getString(i))
                }
            } catch (e: Exception) {
            }
        }
        return bssidSet
    }

    // -- Location系での直近のLocationHistory履歴を保存する用。
    private const val CONST_DETAIL_LOCATION_HISTORY = "detail_location_history_key"

    // -- Location系での直近のToBeLocationHistory履歴を保存する用。
    private const val CONST_DETAIL_TO_BE_LOCATION_HISTORY = "detail_to_be_location_history_key"
    /**
     * The caller chooses the key, so these timestamps share "pp_logs_data" with every other key
     * here. Returns 0 when the key is unset.
     */
    fun getCreateTime(context: Context, createPrefKey: String): Long {
        return SharedPrefsAccessor.getLongOrZero(context, "pp_logs_data", createPrefKey)
    }

    fun setCreateTime(context: Context, createPrefKey: String, timeMillis: Long) {
        SharedPrefsAccessor.putLong(context, "pp_logs_data", createPrefKey, timeMillis)
    }

    fun getModifiedTime(context: Context, modifiedPrefKey: String): Long {
        return SharedPrefsAccessor.getLongOrZero(context, "pp_logs_data", modifiedPrefKey)
    }

    fun setModifiedTime(context: Context, modifiedPrefKey: String, timeMillis: Long) {
        SharedPrefsAccessor.putLong(
            context,
            "pp_logs_data",
            modifiedPrefKey,
            timeMillis
        )
    }

    fun getDetailLocationHistory(context: Context): String {
        val detailLocHistoryStr = SharedPrefsAccessor.getString2(
            context,
            "pp_logs_data",
            CONST_DETAIL_LOCATION_HISTORY
        )
        LogUtil.logInfo("[PPLogsSharedPreferences][getDetailLocationHistory] detailLoc: $detailLocHistoryStr")
        return detailLocHistoryStr
    }

    fun clearDetailLocationHistory(context: Context) {
        SharedPrefsAccessor.putString(context, "pp_logs_data", CONST_DETAIL_LOCATION_HISTORY, null)
    }

    /**
     * Returns the value read before the clear. The stored history is emptied even if the caller
     * never uses the result.
     */
    fun popDetailLocationHistory(context: Context): String? {
        val historyStr = getDetailLocationHistory(context)
        clearDetailLocationHistory(context)
        return historyStr
    }

    fun getDetailToBeLocationHistory(context: Context): String? {
        val history = SharedPrefsAccessor.getString2(
            context,
            "pp_logs_data",
            CONST_DETAIL_TO_BE_LOCATION_HISTORY
        )
        LogUtil.logInfo("[PPLogsSharedPreferences][getDetailToBeLocationHistory] history: $history")
        return history
    }

    fun clearDetailToBeLocationHistory(context: Context) {
        SharedPrefsAccessor.putString(
            context,
            "pp_logs_data",
            CONST_DETAIL_TO_BE_LOCATION_HISTORY,
            null
        )
    }

    /**
     * Same read-then-clear order as popDetailLocationHistory.
     */
    fun popDetailToBeLocationHistory(context: Context): String? {
        val historyStr = getDetailToBeLocationHistory(context)
        clearDetailToBeLocationHistory(context)
        return historyStr
    }

    /**
     * Retrieves the time a log was sent.
     * @param context   Context
     * @param logType LOGTYPE
     * @return Time a log was sent (ms) or 0
     */
    fun getLogTypeTime(context: Context, logType: String): Long {
        // Defaults to 0 when this logType has never been stored. The logType string is the key
        // itself.
        return SharedPrefsAccessor.getLong2(
            context,
            "pp_logs_data",
            logType, 0L
        )
    }

    /**
     * Updates the time for a log to be sent.
     * @param context   Context
     * @param logType LOGTYPE
     * @param time    Time a log was sent (ms)
     */
    fun setLogTypeTime(context: Context, logType: String, time: Long) {
        SharedPrefsAccessor.putLong(
            context,
            "pp_logs_data",
            logType, time
        )
    }

    /**
     * Records the registration time of the geofence area.
     * @param context   Context
     * @param timeMillis the system time in milliseconds
     * ジオエリア登録時間を保存。
     */
    fun setGeoAreaRegisterTime(context: Context, timeMillis: Long) {
        SharedPrefsAccessor.putLong(
            context,
            "pp_logs_data",
            "geo_area_register_time_key",
            timeMillis
        )
    }
}
