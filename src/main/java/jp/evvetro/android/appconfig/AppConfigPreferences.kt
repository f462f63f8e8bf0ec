/*
 * Persists a server-supplied AppConfig into the "pp_app_config" preferences file and reads it back
 * with fixed defaults for callers. saveAppConfigData walks every field, and for each one the
 * AppConfig's responseStateMap decides, through the private save helpers, whether the value is
 * written, the stored key removed, or storage left alone. Several intervals are range-checked on
 * the raw value and raised to at least 900 before storing. Getters read the keys back, mostly
 * turning second-based intervals into milliseconds, while transferExistingAppConfig moves values
 * kept under pp_-prefixed names to the names saveAppConfigData writes. Separate counters track
 * geoarea and beacon detections next to the stored detect limits.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import jp.evvetro.android.config.AppConfig
import jp.evvetro.android.config.AppConfig.ResponseState
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil

/**
 * アプリ設定ファイルの内容を保持する SharedPreferences アクセサ.
 */
object AppConfigPreferences {

    /**
     * Translates the two caller-facing interval names accepted by getLongConfigParam into the keys
     * saveAppConfigData writes: "vl_area_interval" becomes "vl_area_get_interval" and
     * "send_log_task_interval" becomes "vl_log_send_interval". Any other name, including those
     * stored names themselves, yields null.
     */
    private fun mapLegacyKey(key: String): String? = when (key) {
        "vl_area_interval" -> "vl_area_get_interval"
        "send_log_task_interval" -> "vl_log_send_interval"
        else -> null
    }

    /**
     * パラメータ保存. (Integer)
     *
     * @param context Context
     * @param responseStateMap Map
     * @param key キー名.
     * @param value AppConfigで設定された値.
     * @param check 設定値範囲チェック用.
     */
    private fun saveIntConfigParam(context: Context,
                                   responseStateMap: Map<String, ResponseState>,
                                   key: String, value: Int, check: Boolean) {
        // The key's state in the map, not the value, decides what happens. A key the map does not
        // contain gives null here and skips to the final log line, leaving any stored value
        // untouched.
        val responseState = responseStateMap[key]
        if (responseState != null) {
            // Only the three states handled below change anything. Any other ResponseState reaches
            // the empty else branch and, like a missing key, only logs.
            when (responseState) {
                ResponseState.SET_VALUE -> {
                    // check carries the caller's range test on the raw config value. When it
                    // fails, the old stored value stays in effect, or the getter's default if none
                    // was stored, rather than being replaced or cleared.
                    if (check) {
                        SharedPrefsAccessor.putInt(context, "pp_app_config", key, value)
                        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveIntConfigParam] $key を保存.")
                    } else {
                        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveIntConfigParam] $key: 設定値範囲以外のため保存しない.")
                    }
                    return
                }
                ResponseState.NULL_VALUE -> {
                    // An explicit null in the config deletes the key, so the next read falls back
                    // to the getter's default instead of the last received value.
                    SharedPrefsAccessor.removeKey(context, "pp_app_config", key)
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveIntConfigParam] $key はnullなので削除. : ")
                    return
                }
                ResponseState.NO_KEY -> {
                    // The config omitted the key entirely, so whatever is stored now is kept.
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveIntConfigParam] $key は存在しないので保存も削除もしない.")
                    return
                }
                else -> {
                }
            }
        }
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveIntConfigParam] $key は状態Mapにないのでなにもしない.")
    }

    /**
     * パラメータ保存. (Long)
     *
     * @param context Context
     * @param responseStateMap Map
     * @param key キー名.
     * @param value 値.
     * @param check 設定値範囲チェック用.
     */
    private fun saveLongConfigParam(context: Context,
                                    responseStateMap: Map<String, ResponseState>,
                                    key: String, value: Long, check: Boolean) {
        // Same state handling as saveIntConfigParam, but written with putLong. It is used for the
        // minute-based vl intervals, which getLongConfigParam reads back with getLong2.
        val responseState = responseStateMap[key]
        if (responseState != null) {
            when (responseState) {
                ResponseState.SET_VALUE -> {
                    // A failed range check skips the write, so the previously stored minutes
                    // remain.
                    if (check) {
                        SharedPrefsAccessor.putLong(context, "pp_app_config", key, value)
                        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveLongConfigParam] $key を保存.")
                    } else {
                        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveLongConfigParam] $key: 設定値範囲以外のため保存しない.")
                    }
                    return
                }
                ResponseState.NULL_VALUE -> {
                    SharedPrefsAccessor.removeKey(context, "pp_app_config", key)
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveLongConfigParam] $key はnullなので削除.")
                    return
                }
                ResponseState.NO_KEY -> {
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveLongConfigParam] $key は存在しないので保存も削除もしない.")
                    return
                }
                else -> {
                }
            }
        }
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveLongConfigParam] $key は状態Mapにないのでなにもしない.")
    }

    /**
     * パラメータ保存. (String)
     *
     * @param context Context
     * @param responseStateMap Map
     * @param key キー名.
     * @param value 値.
     */
    private fun saveStringConfigParam(context: Context,
                                      responseStateMap: Map<String, ResponseState>,
                                      key: String, value: String?) {
        // Strings have no range check. SET_VALUE writes whatever value holds, null included;
        // NULL_VALUE removes the key; NO_KEY or an unmapped key leaves it alone.
        val responseState = responseStateMap[key]
        if (responseState != null) {
            when (responseState) {
                ResponseState.SET_VALUE -> {
                    SharedPrefsAccessor.putString(context, "pp_app_config", key, value)
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveStringConfigParam] $key を保存.")
                    return
                }
                ResponseState.NULL_VALUE -> {
                    SharedPrefsAccessor.removeKey(context, "pp_app_config", key)
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveStringConfigParam] $key はnullなので削除.")
                    return
                }
                ResponseState.NO_KEY -> {
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveStringConfigParam] $key は存在しないので保存も削除もしない.")
                    return
                }
                else -> {
                }
            }
        }
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveStringConfigParam] $key は状態Mapにないのでなにもしない.")
    }

    /**
     * パラメータ保存. (Boolean)
     *
     * @param context Context
     * @param responseStateMap Map
     * @param responseKey 状態Mapのキー名.
     * @param prefKey 保存先のキー名.
     * @param value 値.
     */
    private fun saveBooleanConfigParam(context: Context,
                                       responseStateMap: Map<String, ResponseState>,
                                       responseKey: String, prefKey: String, value: Boolean) {
        // Reads the state under responseKey but writes under prefKey, so a derived flag follows
        // the state of another field. saveAppConfigData uses this to store the detect-limit enable
        // flags whenever the matching limit itself is set or nulled.
        val responseState = responseStateMap[responseKey]
        if (responseState != null) {
            when (responseState) {
                ResponseState.SET_VALUE -> {
                    SharedPrefsAccessor.putBoolean(context, "pp_app_config", prefKey, value)
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveBooleanConfigParam] $prefKey を保存.")
                    return
                }
                ResponseState.NULL_VALUE -> {
                    // Nulling the source field also removes the derived flag, so its getter falls
                    // back to its default, which is false for both enable flags.
                    SharedPrefsAccessor.removeKey(context, "pp_app_config", prefKey)
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveBooleanConfigParam] $prefKey はnullなので削除.")
                    return
                }
                ResponseState.NO_KEY -> {
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveBooleanConfigParam] $prefKey " +
                            "は存在しないので保存も削除もしない.")
                    return
                }
                else -> {
                }
            }
        }
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveBooleanConfigParam] $prefKey は状態Mapにないのでなにもしない.")
    }

    /**
     * パラメータ保存. (Boolean)
     *
     * @param context Context
     * @param responseStateMap Map
     * @param key キー名.
     * @param value 値.
     */
    private fun saveBooleanConfigParam(context: Context,
                                       responseStateMap: Map<String, ResponseState>,
                                       key: String, value: Boolean) {
        // Single-key variant: the state is looked up and the value stored under the same key, with
        // the same SET_VALUE, NULL_VALUE and NO_KEY rules as the other helpers.
        val responseState = responseStateMap[key]
        if (responseState != null) {
            when (responseState) {
                ResponseState.SET_VALUE -> {
                    SharedPrefsAccessor.putBoolean(context, "pp_app_config", key, value)
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveBooleanConfigParam] $key を保存.")
                    return
                }
                ResponseState.NULL_VALUE -> {
                    SharedPrefsAccessor.removeKey(context, "pp_app_config", key)
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveBooleanConfigParam] $key はnullなので削除.")
                    return
                }
                ResponseState.NO_KEY -> {
                    LogUtil.logInfo("[PPAppConfigSharedPreferences][saveBooleanConfigParam] $key " +
                            "は存在しないので保存も削除もしない.")
                    return
                }
                else -> {
                }
            }
        }
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveBooleanConfigParam] $key は状態Mapにないのでなにもしない.")
    }

    /**
     * Reads the flag saveAppConfigData writes under "stop", passing false as the default for when
     * the key is absent or was removed by a null in the config.
     */
    fun isStop(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "stop", false)
    }

    fun isBeaconStop(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "beacon_stop", false)
    }

    fun isGeoareaStop(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "geoarea_stop", false)
    }

    fun isWifiStop(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "wifi_stop", false)
    }

    fun isTimePushStop(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "time_push_stop", false)
    }

    /**
     * Unlike the stop flags above, this one passes true as the default, so a missing "ppm2_error"
     * key reads as true.
     */
    fun isPpm2Error(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppm2_error", true)
    }

    fun isVlAreaUpdate(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "vl_area_update", false)
    }

    /**
     * Returned as stored, with 60 passed as the default. saveAppConfigData only writes values of 0
     * or more.
     */
    fun getLocAccuracy(context: Context): Int {
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "loc_accuracy", 60)
    }

    /**
     * The stored value is taken as seconds and returned in milliseconds, so the default 60 becomes
     * 60000. Widening to Long before multiplying keeps large stored values out of Int arithmetic.
     */
    fun getLocTimestamp(context: Context): Long {
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "loc_timestamp", 60).toLong() * 1000
    }

    /**
     * Default is true, so the flag reads as set until a config explicitly stores false.
     */
    fun isAppendDataNoSendFlag(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppsdk1-24_appenddata_no_send_flag", true)
    }

    /**
     * 旧キー名で保存されている既存のAppConfig値を新しいキー名へ引き継ぐ
     * @param context Context
     */
    fun transferExistingAppConfig(context: Context) {
        // A null preferences object ends the method with only a log line, so nothing is moved.
        val appConfigPref = SharedPrefsAccessor.getPreferences(context, "pp_app_config")
        if (appConfigPref == null) {
            LogUtil.logInfo("[transferExistingAppConfig] appConfigPref is null.")
            return
        }
        // All moves share one editor, so the renames are committed together by the single apply()
        // at the end.
        val appConfigPrefForEdit = appConfigPref.edit()

        // Status Code
        if (appConfigPref.contains("pp_status_code")) {
            // int型で別名でキーを格納していたので除去
            val statusCode = appConfigPref.getInt("pp_status_code", -1)
            // Writing the new name and removing the old one in the same edit means a value already
            // stored under "status_code" is overwritten by the pp_-prefixed one. The -1 default
            // only matters if the entry yields no value, since contains() was checked first.
            appConfigPrefForEdit.putInt("status_code", statusCode)
            appConfigPrefForEdit.remove("pp_status_code")
        }
        // Created
        if (appConfigPref.contains("pp_created")) {
            // String型で別名でキーを格納していたので除去
            val created = appConfigPref.getString("pp_created", null)
            appConfigPrefForEdit.putString("created", created)
            // Each block runs only when its pp_-prefixed key exists, so calling this again after
            // the keys are moved changes nothing.
            appConfigPrefForEdit.remove("pp_created")
        }
        // Geoarea Detect Limit
        if (appConfigPref.contains("pp_geoarea_detect_limit")) {
            // int型で別名でキーを格納していたので除去
            val geoareaDetectLimit = appConfigPref.getInt("pp_geoarea_detect_limit", -1)
            appConfigPrefForEdit.putInt("geoarea_detect_limit", geoareaDetectLimit)
            appConfigPrefForEdit.remove("pp_geoarea_detect_limit")
        }
        // Polygon Enable
        if (appConfigPref.contains("pp_geoarea_polygon_enable")) {
            // boolean型で別名でキーを格納していたので除去
            val polygonEnable = appConfigPref.getBoolean("pp_geoarea_polygon_enable", true)
            // Moved to "polygon_enable", the key that saveAppConfigData writes and isPolygonEnable
            // reads.
            appConfigPrefForEdit.putBoolean("polygon_enable", polygonEnable)
            appConfigPrefForEdit.remove("pp_geoarea_polygon_enable")
        }
        // Beacon Detect Limit
        if (appConfigPref.contains("pp_beacon_detect_limit")) {
            // int型で別名でキーを格納していたので除去
            val beaconDetectLimit = appConfigPref.getInt("pp_beacon_detect_limit", -1)
            // Only the limit moves. The "pp_beacon_detect_limit_enable" flag is not touched here.
            appConfigPrefForEdit.putInt("beacon_detect_limit", beaconDetectLimit)
            appConfigPrefForEdit.remove("pp_beacon_detect_limit")
        }
        // apply() commits the batched edits asynchronously, and no result is checked.
        appConfigPrefForEdit.apply()
    }

    /**
     * 許諾要求間隔取得（ミリ秒）
     * @param context Context
     * @return long
     */
    fun getPermissionRequestInterval(context: Context): Long {
        // Stored seconds become milliseconds. The default 2592000 gives 2,592,000,000, which is
        // above Int's maximum of 2,147,483,647, so toLong() comes before the multiply.
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "permission_request_interval", 2592000).toLong() * 1000
    }

    fun clearRawAppConfig(context: Context) {
        // Failures are logged and swallowed, so callers cannot tell whether the raw config was
        // removed.
        try {
            SharedPrefsAccessor.removeKey(context, "pp_app_config", "pp_config_raw_data")
        } catch (e: Exception) {
            LogUtil.logException("[PPAppConfigSharedPreferences][clearRawAppConfig] : ${e.message}", e)
        }
    }

    /**
     * APPCONFIGの制限解除日時を取得.
     * @param context Context
     * @return long
     */
    fun getConfigLimitResetDateTime(context: Context): Long {
        // Reads the Long that setConfigLimitResetDateTime writes under
        // "pp_config_limit_reset_date_time".
        return SharedPrefsAccessor.getLongOrZero(context, "pp_app_config",
                "pp_config_limit_reset_date_time")
    }

    fun getLongConfigParam(context: Context, key: String, defaultValue: Long): Long {
        // 保存先のキー名に変換. 対応するキー名がなければデフォルト値を返す
        val actualKey = mapLegacyKey(key)
        // Only the two names mapLegacyKey knows are read from storage. Any other key, even
        // "vl_area_get_interval" itself, returns defaultValue without touching preferences. Stored
        // values are minutes, so an interval sent as 900 seconds reads back as 15.
        return if (actualKey != null) {
            SharedPrefsAccessor.getLong2(context, "pp_app_config", actualKey, defaultValue)
        } else {
            defaultValue
        }
    }

    /**
     * APPCONFIG利用制限解除日時を設定.
     * @param context Context
     * @param limitResetDateTime long
     */
    fun setConfigLimitResetDateTime(context: Context, limitResetDateTime: Long) {
        // Overwrites any earlier reset time with the value unchanged.
        SharedPrefsAccessor.putLong(context, "pp_app_config", "pp_config_limit_reset_date_time",
                limitResetDateTime)
    }

    /**
     * APPCONFIG要求情報を保存.
     * @param context Context
     * @param path String
     * @param lastModified String
     */
    fun saveAppConfigRequestInfo(context: Context, path: String, lastModified: String) {
        try {
            // The request time is stored as formatted text with millisecond precision. If any put
            // throws, the remaining puts are skipped and the exception is only logged.
            SharedPrefsAccessor.putString(context, "pp_app_config", "pp_config_request_time",
                    DateUtil.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS"))
            SharedPrefsAccessor.putString(context, "pp_app_config", "pp_config_request_path", path)
            SharedPrefsAccessor.putString(context, "pp_app_config", "pp_config_request_last_modified",
                    lastModified)
        } catch (e: Exception) {
            LogUtil.logException("[PPAppConfigSharedPreferences][saveAppConfigRequestInfo] : ${e.message}", e)
        }
    }

    /**
     * APPCONFIGデータを保存.
     * @param context Context
     * @param appConfig AppConfig
     */
    fun saveAppConfigData(context: Context, appConfig: AppConfig) {

        // Every AppConfig field is routed through the helpers with this map, so each key's state
        // in it, rather than the field's value alone, decides whether storage changes.
        val responseStateMap = appConfig.responseStateMap

        // status_code
        saveIntConfigParam(context, responseStateMap, "status_code",
                appConfig.statusCode, true)

        // created
        saveStringConfigParam(context, responseStateMap, "created",
                appConfig.created)

        // s3_list_update_interval (範囲チェックは補正前の値で行う)
        val s3ListUpdateInterval = appConfig.s3ListUpdateInterval
        // The range test uses the raw seconds (60..604800), while the stored value is raised to at
        // least 900. For example, 300 passes and is stored as 900, 1000 is stored as 1000, and 30
        // fails, so the previous value stays.
        saveIntConfigParam(context, responseStateMap, "s3_list_update_interval",
                if (900 > s3ListUpdateInterval) 900 else s3ListUpdateInterval,
                60 <= s3ListUpdateInterval && 604800 >= s3ListUpdateInterval)

        // permission_request_interval
        val permissionRequestInterval = appConfig.permissionRequestInterval
        // Any non-negative value is stored as is, and negatives are rejected.
        saveIntConfigParam(context, responseStateMap, "permission_request_interval",
                permissionRequestInterval, permissionRequestInterval >= 0)

        // stop
        saveBooleanConfigParam(context, responseStateMap, "stop",
                appConfig.stop)

        // beacon_stop
        saveBooleanConfigParam(context, responseStateMap, "beacon_stop",
                appConfig.beaconStop)

        // geoarea_stop
        saveBooleanConfigParam(context, responseStateMap, "geoarea_stop",
                appConfig.geoareaStop)

        // wifi_stop
        saveBooleanConfigParam(context, responseStateMap, "wifi_stop",
                appConfig.wifiStop)

        // time_push_stop
        saveBooleanConfigParam(context, responseStateMap, "time_push_stop",
                appConfig.timePushStop)

        // ppm2_error
        saveBooleanConfigParam(context, responseStateMap, "ppm2_error",
                appConfig.ppm2Error)

        // geoarea_detect_limit
        saveIntConfigParam(context, responseStateMap, "geoarea_detect_limit",
                appConfig.geoareaDetectLimit, true)
        // The enable flag follows the state of "geoarea_detect_limit" but is stored under
        // "pp_geoarea_detect_limit_enable" as limit > 0. A limit of 5 stores true, 0 or a negative
        // limit stores false, and a null limit removes both keys.
        saveBooleanConfigParam(context, responseStateMap, "geoarea_detect_limit",
                "pp_geoarea_detect_limit_enable", appConfig.geoareaDetectLimit > 0)

        // polygon_enable
        saveBooleanConfigParam(context, responseStateMap, "polygon_enable",
                appConfig.polygonEnable)

        // beacon_detect_limit
        saveIntConfigParam(context, responseStateMap, "beacon_detect_limit",
                appConfig.beaconDetectLimit, true)
        // Same derivation for beacons: the enable flag is written only when "beacon_detect_limit"
        // is set or nulled, and its value is beaconDetectLimit > 0.
        saveBooleanConfigParam(context, responseStateMap, "beacon_detect_limit",
                "pp_beacon_detect_limit_enable", appConfig.beaconDetectLimit > 0)

        // ppm2_ibeacon_visit
        saveBooleanConfigParam(context, responseStateMap, "ppm2_ibeacon_visit",
                appConfig.ppm2IbeaconVisit)

        // ppm2_ibeacon_tag_visit
        saveBooleanConfigParam(context, responseStateMap, "ppm2_ibeacon_tag_visit",
                appConfig.ppm2IbeaconTagVisit)

        // ppm2_ppbeacon_visit
        saveBooleanConfigParam(context, responseStateMap, "ppm2_ppbeacon_visit",
                appConfig.ppm2PpbeaconVisit)

        // ppm2_ppbeacon_tag_visit
        saveBooleanConfigParam(context, responseStateMap, "ppm2_ppbeacon_tag_visit",
                appConfig.ppm2PpbeaconTagVisit)

        // ppm2_location
        saveBooleanConfigParam(context, responseStateMap, "ppm2_location",
                appConfig.ppm2Location)

        // to_be_location
        saveBooleanConfigParam(context, responseStateMap, "to_be_location",
                appConfig.toBeLocation)

        // to_be_location_log_wifi_rssi_threshold
        val toBeLocationLogWifiRssiThreshold = appConfig.toBeLocationLogWifiRssiThreshold
        // Accepted only between -100 and 0 inclusive. Anything else keeps the previous threshold,
        // which reads back as -85 if none was ever stored.
        saveIntConfigParam(context, responseStateMap, "to_be_location_log_wifi_rssi_threshold",
                toBeLocationLogWifiRssiThreshold,
                -100 <= toBeLocationLogWifiRssiThreshold && toBeLocationLogWifiRssiThreshold <= 0)

        // ppm2_wifi_visit
        saveBooleanConfigParam(context, responseStateMap, "ppm2_wifi_visit",
                appConfig.ppm2WifiVisit)

        // ppm2_wifi_tag_visit
        saveBooleanConfigParam(context, responseStateMap, "ppm2_wifi_tag_visit",
                appConfig.ppm2WifiTagVisit)

        // ppm2_wifi_detect
        saveBooleanConfigParam(context, responseStateMap, "ppm2_wifi_detect",
                appConfig.ppm2WifiDetect)

        // send_log_interval (範囲チェックは補正前の値で行う)
        val sendLogInterval = appConfig.sendLogInterval
        // Checked on the raw value (0..86400) and then floored at 900. So 0 passes and is stored
        // as 900, 86400 stays 86400, and 90000 is rejected.
        saveIntConfigParam(context, responseStateMap, "send_log_interval",
                if (900 > sendLogInterval) 900 else sendLogInterval,
                sendLogInterval >= 0 && 86400 >= sendLogInterval)

        // cache_log_lifetime
        val cacheLogLifetime = appConfig.cacheLogLifetime
        // No floor is applied here. Values outside 86400..7776000 are dropped and the old lifetime
        // is kept.
        saveIntConfigParam(context, responseStateMap, "cache_log_lifetime",
                cacheLogLifetime,
                86400 <= cacheLogLifetime && 7776000 >= cacheLogLifetime)

        // vl_user
        saveBooleanConfigParam(context, responseStateMap, "vl_user",
                appConfig.vlUser)

        // vl_area
        saveBooleanConfigParam(context, responseStateMap, "vl_area",
                appConfig.vlArea)

        // vl_error
        saveBooleanConfigParam(context, responseStateMap, "vl_error",
                appConfig.vlError)

        // vl_area_get_interval (分単位で保存)
        val vlAreaInterval = appConfig.vlAreaGetInterval
        // Stored in minutes as a Long. The raw seconds must be 60..86400; they are raised to at
        // least 900 and divided by 60 with truncation, so 600 stores 15, 3600 stores 60 and 1000
        // stores 16.
        saveLongConfigParam(context, responseStateMap, "vl_area_get_interval",
                (if (900 > vlAreaInterval) 900 else vlAreaInterval) / 60L,
                60 <= vlAreaInterval && 86400 >= vlAreaInterval)

        // vl_log_send_interval (分単位で保存)
        val vlLogSendInterval = appConfig.vlLogSendInterval
        // Same conversion with a lower bound of 0: 0 stores 15 and 86400 stores 1440, which
        // matches the 1440 default used when the value is read back at the end of this method.
        saveLongConfigParam(context, responseStateMap, "vl_log_send_interval",
                (if (vlLogSendInterval < 900) 900 else vlLogSendInterval) / 60L,
                vlLogSendInterval >= 0 && 86400 >= vlLogSendInterval)

        // vl_area_update
        saveBooleanConfigParam(context, responseStateMap, "vl_area_update",
                appConfig.vlAreaUpdate)
        // loc_accuracy
        val locAccuracy = appConfig.locAccuracy
        // Both location values only need to be non-negative to be stored.
        saveIntConfigParam(context, responseStateMap, "loc_accuracy",
                locAccuracy, locAccuracy >= 0)
        // loc_timestamp
        val locTimestamp = appConfig.locTimestamp
        saveIntConfigParam(context, responseStateMap, "loc_timestamp",
                locTimestamp, locTimestamp >= 0)
        // ppsdk1-24_appenddata_no_send_flag
        saveBooleanConfigParam(context, responseStateMap, "ppsdk1-24_appenddata_no_send_flag",
                appConfig.ppsdk124AppendDataNoSendFlag)

        // The summary below reads each key back through the public getters. It therefore shows
        // what is now stored, or the getter defaults, in the getters' units: most intervals in
        // milliseconds, the vl intervals in minutes, and a rejected value as the one kept from
        // before.
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] s3_list_update_interval:${getS3ListUpdateInterval(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] stop:${isStop(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] beacon_stop:${isBeaconStop(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] geoarea_stop:${isGeoareaStop(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] wifi_stop:${isWifiStop(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] time_push_stop:${isTimePushStop(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_error:${isPpm2Error(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] geoarea_detect_limit:${getGeoareaDetectLimit(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] polygon_enable:${isPolygonEnable(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] beacon_detect_limit:${getBeaconDetectLimit(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_ibeacon_visit:${isPpm2IbeaconVisit(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_ibeacon_tag_visit:${isPpm2IbeaconTagVisit(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_ppbeacon_visit:${isPpm2PpbeaconVisit(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_ppbeacon_tag_visit:${isPpm2PpbeaconTagVisit(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_location:${isPpm2Location(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] to_be_location:${isToBeLocation(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] to_be_location_log_wifi_rssi_threshold:${getToBeLocationLogWifiRssiThreshold(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_wifi_visit:${isPpm2WifiVisit(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_wifi_tag_visit:${isPpm2WifiTagVisit(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_wifi_detect:${isPpm2WifiDetect(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] send_log_interval:${getSendLogInterval(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] cache_log_lifetime:${getCacheLogLifetime(context)}")
        // The vl flags are read through getVlLogFlag, which passes true as the default.
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] vl_user:${getVlLogFlag(context, "vl_user")}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] vl_area:${getVlLogFlag(context, "vl_area")}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] vl_error:${getVlLogFlag(context, "vl_error")}")
        // Reads through the caller-facing name "vl_area_interval", which mapLegacyKey maps to the
        // "vl_area_get_interval" key written above, with 15 as the default.
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] vl_area_get_interval:${getLongConfigParam(context, "vl_area_interval", 15L)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] vl_log_send_interval:${getLongConfigParam(context, "send_log_task_interval", 1440L)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] vl_area_update:${isVlAreaUpdate(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] ppsdk1-24_appenddata_no_send_flag:${isAppendDataNoSendFlag(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] loc_accuracy:${getLocAccuracy(context)}")
        LogUtil.logInfo("[PPAppConfigSharedPreferences][saveAppConfigData] loc_timestamp:${getLocTimestamp(context)}")
    }

    /**
     * Any key can be passed. vl_user, vl_area and vl_error are the ones saveAppConfigData writes,
     * and the default passed for an absent key is true.
     */
    fun getVlLogFlag(context: Context, vlLogKeys: String): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config", vlLogKeys, true)
    }

    fun getStatusCode(context: Context): Int {
        // Passes -1 as the default, the same fallback transferExistingAppConfig uses when reading
        // the pp_-prefixed status code.
        return SharedPrefsAccessor.getInt2(context, "pp_app_config", "status_code", -1)
    }

    fun saveRawAppConfig(context: Context, rawData: String) {
        // Like clearRawAppConfig, failures are only logged. The raw text is kept under its own
        // key, apart from the parsed fields saveAppConfigData writes.
        try {
            SharedPrefsAccessor.putString(context, "pp_app_config",
                    "pp_config_raw_data", rawData)
        } catch (e: Exception) {
            LogUtil.logException("[PPAppConfigSharedPreferences][saveRawAppConfig] : ${e.message}", e)
        }
    }

    /**
     * Passes 0 as the default. Whether the limit is enabled is stored separately under
     * "pp_geoarea_detect_limit_enable", which saveAppConfigData sets to limit > 0.
     */
    fun getGeoareaDetectLimit(context: Context): Int {
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "geoarea_detect_limit", 0)
    }

    fun getBeaconDetectLimit(context: Context): Int {
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "beacon_detect_limit", 0)
    }

    fun isPolygonEnable(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "polygon_enable", true)
    }

    /**
     * Passes false as the default, so the flag stays off until a config sets a positive
     * geoarea_detect_limit.
     */
    fun isGeoareaDetectLimitEnable(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "pp_geoarea_detect_limit_enable", false)
    }

    fun incrementGeoareaDetectCount(context: Context) {
        // Reads the current count, with 0 as the default, and writes it back plus one. Nothing
        // here compares the count with the limit.
        val geoareaDetectCount = getGeoareaDetectCount(context) + 1
        SharedPrefsAccessor.putInt(context, "pp_app_config",
                "pp_geoarea_detect_count", geoareaDetectCount)
    }

    fun resetGeoareaDetectCount(context: Context) {
        // Writes 0 rather than removing the key, and both read back as 0 through
        // getGeoareaDetectCount.
        SharedPrefsAccessor.putInt(context, "pp_app_config",
                "pp_geoarea_detect_count", 0)
    }

    fun getGeoareaDetectCount(context: Context): Int {
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "pp_geoarea_detect_count", 0)
    }

    fun isBeaconDetectLimitEnable(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "pp_beacon_detect_limit_enable", false)
    }

    fun incrementBeaconDetectCount(context: Context) {
        // Beacon counterpart of incrementGeoareaDetectCount, stored under its own key so the two
        // counts are independent.
        val beaconDetectCount = getBeaconDetectCount(context) + 1
        SharedPrefsAccessor.putInt(context, "pp_app_config",
                "pp_beacon_detect_count", beaconDetectCount)
    }

    fun resetBeaconDetectCount(context: Context) {
        SharedPrefsAccessor.putInt(context, "pp_app_config",
                "pp_beacon_detect_count", 0)
    }

    fun getBeaconDetectCount(context: Context): Int {
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "pp_beacon_detect_count", 0)
    }

    fun getS3ListUpdateInterval(context: Context): Long {
        // Multiplies in Int before widening, turning stored seconds into milliseconds: the default
        // 10800 gives 10,800,000. The largest value saveAppConfigData stores, 604800, gives
        // 604,800,000.
        return (SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "s3_list_update_interval", 10800) * 1000).toLong()
    }

    /**
     * The four beacon visit flags pass true as their default, while the three Wi-Fi flags below
     * pass false.
     */
    fun isPpm2IbeaconVisit(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppm2_ibeacon_visit", true)
    }

    fun isPpm2IbeaconTagVisit(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppm2_ibeacon_tag_visit", true)
    }

    fun isPpm2PpbeaconVisit(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppm2_ppbeacon_visit", true)
    }

    fun isPpm2PpbeaconTagVisit(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppm2_ppbeacon_tag_visit", true)
    }

    fun isPpm2WifiVisit(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppm2_wifi_visit", false)
    }

    fun isPpm2WifiTagVisit(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppm2_wifi_tag_visit", false)
    }

    fun isPpm2WifiDetect(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppm2_wifi_detect", false)
    }

    /**
     * Both location flags, this one and isToBeLocation, pass true as their default.
     */
    fun isPpm2Location(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "ppm2_location", true)
    }

    fun isToBeLocation(context: Context): Boolean {
        return SharedPrefsAccessor.getBooleanWithDefault(context, "pp_app_config",
                "to_be_location", true)
    }

    fun getToBeLocationLogWifiRssiThreshold(context: Context): Int {
        // The default of -85 lies inside the -100..0 range that saveAppConfigData accepts.
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "to_be_location_log_wifi_rssi_threshold", -85).toInt()
    }

    fun getCacheLogLifetime(context: Context): Long {
        // Seconds to milliseconds via Long: the default 2592000 becomes 2,592,000,000, which is
        // too large for Int.
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "cache_log_lifetime", 2592000).toLong() * 1000
    }

    fun getSendLogInterval(context: Context): Long {
        // The default 86400 seconds yields 86,400,000 ms. A value written by saveAppConfigData is
        // already floored at 900, so it reads back as at least 900,000.
        return SharedPrefsAccessor.getInt2(context, "pp_app_config",
                "send_log_interval", 86400).toLong() * 1000
    }
}
