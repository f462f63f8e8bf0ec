/*
 * Turns a flat map of response strings into typed, read-only settings, and records for each key it
 * looks up whether that key was usable. All the work happens during construction. init creates
 * responseStateMap, reads five common keys, then calls the load groups in a fixed order. Every
 * read first asks checkResponseState and parses only values reported as SET_VALUE. A parser that
 * fails returns null and rewrites that key's state to NO_KEY, leaving the field at its default. An
 * Exception escaping any step is caught and logged, so the object is still built and the settings
 * not yet read keep their defaults.
 */
package jp.evvetro.android.config

import jp.evvetro.android.util.LogUtil

/**
 * コンフィグパラメータまとめクラス
 */
@Suppress("MemberVisibilityCanBePrivate")
class AppConfig(private val responseMap: HashMap<String, String>) {

    // region companion object & enum class

    /**
     *  レスポンスステート
     */
    enum class ResponseState {

        /**
         *  値が入っている
         */
        SET_VALUE,

        /**
         * null値
         */
        NULL_VALUE,

        /**
         * Key自身が存在しない
         */
        NO_KEY
    }

    companion object {}

    // endregion

    // region value fields

    /**
     *  共通系
     */
    // Response#status_code
    var statusCode: Int = 0
        /**
         * Int fields default to 0 and boolean fields to false. A field is overwritten only when
         * its key reaches SET_VALUE and its text parses; otherwise the default stays. Setters are
         * private and are written only from init and the load functions, so values do not change
         * after construction.
         */
        private set

    // Response#created
    var created: String? = null
        /**
         * Kept as the raw string with no parsing, so any value other than a null or the text
         * "null" is stored as it is.
         */
        private set

    // Response#stop
    var stop: Boolean = false
        private set

    /**
     * ジオエリア系
     */
    // ジオエリア検知のストップフラグ
    var geoareaStop: Boolean = false
        private set

    // ジオエリア検知制限レベル
    var geoareaDetectLimit: Int = 0
        private set

    // ポリゴン機能のオンオフ
    var polygonEnable: Boolean = false
        private set

    // Beacon系
    // Beaconトラッキング設定機能のストップフラグ
    var beaconStop: Boolean = false
        private set

    //beaconの到着RSSI閾値
    var beaconArriveRssiThreshold: Int = 0
        private set

    //beaconの離脱RSSI閾値
    var beaconDepartRssiThreshold: Int = 0
        private set

    //beaconの離脱判定時間
    var beaconDepartDecision: Int = 0
        private set

    //beacon検知制限レベル
    var beaconDetectLimit: Int = 0
        private set

    /**
     * Wifiトラッキング
     */
    //wifiトラッキングのストップフラグ
    var wifiStop: Boolean = false
        private set

    //wifi低消費プランの詳細設定
    var wifiLowScanInterval: Int = 0
        private set

    //wifi高消費プランの詳細設定
    var wifiHighScanInterval: Int = 0
        private set

    /**
     * TimePush機能
     */
    //TimePush機能のストップフラグ
    var timePushStop: Boolean = false
        private set

    /**
     * パーミッション要求
     */
    // Response#permission_request_interval
    var permissionRequestInterval: Int = 0
        private set

    /**
     * ppm2 ログイベント
     */
    // ppm2 ibeaconビジット
    var ppm2IbeaconVisit: Boolean = false
        private set

    // ppm2 ibeaconタグビジット
    var ppm2IbeaconTagVisit: Boolean = false
        private set

    // ppm2 ppbeaconビジット
    var ppm2PpbeaconVisit: Boolean = false
        private set

    // ppm2 ppbeaconタグビジット
    var ppm2PpbeaconTagVisit: Boolean = false
        private set

    // ppm2 位置情報
    var ppm2Location: Boolean = false
        private set

    // 位置情報ログを送るか否か
    var toBeLocation: Boolean = false
        private set

    // ppm2 wifiビジット
    var ppm2WifiVisit: Boolean = false
        private set

    // ppm2 wifiタグビジット
    var ppm2WifiTagVisit: Boolean = false
        private set

    // ppm2 wifi検知
    var ppm2WifiDetect: Boolean = false
        private set

    // ppm2 エラー
    var ppm2Error : Boolean = false
        private set

    /**
     *  VL取得系
     */
    // Response#vl_user
    var vlUser: Boolean = false
        private set

    // Response#vl_area
    var vlArea: Boolean = false
        private set

    // Response#vl_error
    var vlError: Boolean = false
        private set

    // Response#vl_area_update
    var vlAreaUpdate: Boolean = false
        private set

    // Response#vl_area_get_interval
    var vlAreaGetInterval: Int = 0
        private set

    // Response#vl_log_send_interval
    var vlLogSendInterval: Int = 0
        private set

    /**
     * デバッグ
     */
    // Response#debug_level
    var debugLevel: Int = 0
        private set

    // Response#ppsdk1-24_appenddata_no_send_flag
    var ppsdk124AppendDataNoSendFlag: Boolean = true //初期値true
        /**
         * Unlike every other flag this one starts as true, so a missing, null or unparsable value
         * leaves it true rather than false.
         */
        private set

    // Response#loc_accuracy
    var locAccuracy: Int = 0
        private set

    // Response#loc_timestamp
    var locTimestamp: Int = 0
        private set

    // Response#beacon_sighting_log_create_interval
    var beaconSightingLogCreateInterval: Int = 0
        private set

    // Response#wifi_sighting_log_create_interval
    var wifiSightingLogCreateInterval: Int = 0
        private set

    // Response#send_log_interval
    var sendLogInterval: Int = 0
        private set

    // Response#to_be_location_log_wifi_rssi_threshold
    var toBeLocationLogWifiRssiThreshold: Int = 0
        private set

    // Response#cache_log_lifetime
    // ログのキャッシュの保存期限
    var cacheLogLifetime: Int = 0
        private set

    // Response#s3_list_update_interval
    // S3のリスト更新間隔
    var s3ListUpdateInterval: Int = 0
        private set

    /**
     *  レスポンスのステート
     */
    lateinit var responseStateMap: MutableMap<String, ResponseState>
        /**
         * Holds the outcome for each key looked up during init. SET_VALUE remains only if the
         * value was present and parsed, NULL_VALUE marks a null or the text "null", and NO_KEY
         * marks an absent or unparsable value. Keys in responseMap that no loader asks for never
         * appear here.
         */
        private set

    // endregion


    //region init

    init {
        // ppsdk1-24_appenddata_no_send_flag の初期値は true
        ppsdk124AppendDataNoSendFlag = true

        // A single catch covers every step below, so an Exception skips all later reads and those
        // fields keep their defaults, while the object is still constructed.
        try {
            // Must run before the first checkResponseState call, which writes into this lateinit
            // map; writing to it before assignment would throw.
            responseStateMap = HashMap()

            // Response#status_code
            if (ResponseState.SET_VALUE == checkResponseState("status_code")) {
                // The state is recorded first and parsing happens second, so a failed parse can
                // downgrade SET_VALUE to NO_KEY. Example: "200" sets statusCode to 200; "2xx"
                // returns null, marks the key NO_KEY and leaves statusCode at 0.
                parseIntParam("status_code", responseMap["status_code"])?.let { value ->
                    statusCode = value
                }
            }

            // Response#created
            if (ResponseState.SET_VALUE == checkResponseState("created")) {
                // No parse step, so for created SET_VALUE only means that the value is neither
                // null nor "null".
                created = responseMap["created"]
            }

            // Response#stop
            if (ResponseState.SET_VALUE == checkResponseState("stop")) {
                // Only the exact lowercase "true" or "false" is accepted; "TRUE" leaves stop false
                // and marks the key NO_KEY.
                parseBooleanParam("stop", responseMap["stop"])?.let { value ->
                    stop = value
                }
            }

            // Response#s3_list_update_interval
            if (ResponseState.SET_VALUE == checkResponseState("s3_list_update_interval")) {
                // Negative or zero intervals are accepted as they are; no range is checked here or
                // in any loader.
                parseIntParam("s3_list_update_interval", responseMap["s3_list_update_interval"])?.let { value ->
                    s3ListUpdateInterval = value
                }
            }

            // Response#permission_request_interval
            if (ResponseState.SET_VALUE == checkResponseState("permission_request_interval")) {
                parseIntParam("permission_request_interval", responseMap["permission_request_interval"])?.let { value ->
                    permissionRequestInterval = value
                }
            }

            // Each key is read by exactly one loader, so the order matters only when an exception
            // stops the sequence, in which case the groups after the failing one keep their
            // defaults.
            loadGeoareaSettings()
            loadBeaconSettings()
            loadWifiSettings()
            loadTimePushSettings()
            loadPpm2Settings()
            loadVlSettings()
            loadDebugSettings()
            loadLocSettings()

            // Logs the final state of every checked key, after parse failures have already
            // replaced SET_VALUE with NO_KEY.
            LogUtil.logInfo("[AppConfig] 状態MAP : $responseStateMap")
        } catch (e: Exception) {
            // Only logs. Fields assigned before the failure keep their new values, and the rest
            // keep their defaults.
            LogUtil.logException("[AppConfig][init] : ${e.message}", e)
        }
    }

    /**
     * Each loader repeats the pattern used in init: record the key's state, then parse and assign
     * only on SET_VALUE. A null from the parser leaves the field unchanged, because also runs only
     * on a non-null result.
     */
    private fun loadGeoareaSettings() {
        if (ResponseState.SET_VALUE == checkResponseState("geoarea_stop")) {
            parseBooleanParam("geoarea_stop", responseMap["geoarea_stop"])?.also {
                this.geoareaStop = it
            }
        }
        // Response#geoarea_detect_limit
        if (ResponseState.SET_VALUE == checkResponseState("geoarea_detect_limit")) {
            parseIntParam("geoarea_detect_limit", responseMap["geoarea_detect_limit"])?.also {
                this.geoareaDetectLimit = it
            }
        }
        // Response#polygon_enable
        if (ResponseState.SET_VALUE == checkResponseState("polygon_enable")) {
            parseBooleanParam("polygon_enable", responseMap["polygon_enable"])?.also {
                this.polygonEnable = it
            }
        }
    }

    private fun loadBeaconSettings() {
        if (ResponseState.SET_VALUE == checkResponseState("beacon_stop")) {
            parseBooleanParam("beacon_stop", responseMap["beacon_stop"])?.also {
                this.beaconStop = it
            }
        }
        // Response#beacon_arrive_rssi_threshold
        if (ResponseState.SET_VALUE == checkResponseState("beacon_arrive_rssi_threshold")) {
            // toInt accepts a leading sign, so a threshold such as "-70" parses to -70, while
            // "-70dBm" fails and marks the key NO_KEY.
            parseIntParam("beacon_arrive_rssi_threshold", responseMap["beacon_arrive_rssi_threshold"])?.also {
                this.beaconArriveRssiThreshold = it
            }
        }
        // Response#beacon_depart_rssi_threshold
        if (ResponseState.SET_VALUE == checkResponseState("beacon_depart_rssi_threshold")) {
            parseIntParam("beacon_depart_rssi_threshold", responseMap["beacon_depart_rssi_threshold"])?.also {
                this.beaconDepartRssiThreshold = it
            }
        }
        // Response#beacon_depart_decision
        if (ResponseState.SET_VALUE == checkResponseState("beacon_depart_decision")) {
            // Stored as a plain Int; nothing here ties it to the RSSI thresholds or checks that it
            // is positive.
            parseIntParam("beacon_depart_decision", responseMap["beacon_depart_decision"])?.also {
                this.beaconDepartDecision = it
            }
        }
        // Response#beacon_detect_limit
        if (ResponseState.SET_VALUE == checkResponseState("beacon_detect_limit")) {
            parseIntParam("beacon_detect_limit", responseMap["beacon_detect_limit"])?.also {
                this.beaconDetectLimit = it
            }
        }
    }

    /**
     * The low and high scan intervals are read independently; nothing here compares them or
     * requires one to be larger.
     */
    private fun loadWifiSettings() {
        // Response#wifi_stop
        if (ResponseState.SET_VALUE == checkResponseState("wifi_stop")) {
            parseBooleanParam("wifi_stop", responseMap["wifi_stop"])?.also {
                this.wifiStop = it
            }
        }
        // Response#wifi_low_scan_interval
        if (ResponseState.SET_VALUE == checkResponseState("wifi_low_scan_interval")) {
            parseIntParam("wifi_low_scan_interval", responseMap["wifi_low_scan_interval"])?.also {
                this.wifiLowScanInterval = it
            }
        }
        // Response#wifi_high_scan_interval
        if (ResponseState.SET_VALUE == checkResponseState("wifi_high_scan_interval")) {
            parseIntParam("wifi_high_scan_interval", responseMap["wifi_high_scan_interval"])?.also {
                this.wifiHighScanInterval = it
            }
        }
    }

    /**
     * The group holds a single key; time_push_stop keeps its false default unless the exact text
     * "true" is supplied.
     */
    private fun loadTimePushSettings() {
        // Response#time_push_stop
        if (ResponseState.SET_VALUE == checkResponseState("time_push_stop")) {
            parseBooleanParam("time_push_stop", responseMap["time_push_stop"])?.also {
                this.timePushStop = it
            }
        }
    }

    /**
     * Besides the ppm2 flags, this group also reads to_be_location and five Int settings: two
     * sighting-log intervals, the send interval, a Wi-Fi RSSI threshold and the cache lifetime.
     * Their states are therefore recorded here.
     */
    private fun loadPpm2Settings() {
        // Response#ppm2_ibeacon_visit
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_ibeacon_visit")) {
            parseBooleanParam("ppm2_ibeacon_visit", responseMap["ppm2_ibeacon_visit"])?.also {
                this.ppm2IbeaconVisit = it
            }
        }
        // Response#ppm2_ibeacon_tag_visit
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_ibeacon_tag_visit")) {
            parseBooleanParam("ppm2_ibeacon_tag_visit", responseMap["ppm2_ibeacon_tag_visit"])?.also {
                this.ppm2IbeaconTagVisit = it
            }
        }
        // Response#ppm2_ppbeacon_visit
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_ppbeacon_visit")) {
            parseBooleanParam("ppm2_ppbeacon_visit", responseMap["ppm2_ppbeacon_visit"])?.also {
                this.ppm2PpbeaconVisit = it
            }
        }
        // Response#ppm2_ppbeacon_tag_visit
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_ppbeacon_tag_visit")) {
            parseBooleanParam("ppm2_ppbeacon_tag_visit", responseMap["ppm2_ppbeacon_tag_visit"])?.also {
                this.ppm2PpbeaconTagVisit = it
            }
        }
        // Response#ppm2_location
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_location")) {
            parseBooleanParam("ppm2_location", responseMap["ppm2_location"])?.also {
                this.ppm2Location = it
            }
        }
        // Response#to_be_location
        if (ResponseState.SET_VALUE == checkResponseState("to_be_location")) {
            parseBooleanParam("to_be_location", responseMap["to_be_location"])?.also {
                this.toBeLocation = it
            }
        }

        // Response#ppm2_wifi_visit
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_wifi_visit")) {
            parseBooleanParam("ppm2_wifi_visit", responseMap["ppm2_wifi_visit"])?.also {
                this.ppm2WifiVisit = it
            }
        }

        // Response#ppm2_wifi_tag_visit
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_wifi_tag_visit")) {
            parseBooleanParam("ppm2_wifi_tag_visit", responseMap["ppm2_wifi_tag_visit"])?.also {
                this.ppm2WifiTagVisit = it
            }
        }

        // Response#ppm2_wifi_detect
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_wifi_detect")) {
            parseBooleanParam("ppm2_wifi_detect", responseMap["ppm2_wifi_detect"])?.also {
                this.ppm2WifiDetect = it
            }
        }

        // Response#ppm2_error
        if (ResponseState.SET_VALUE == checkResponseState("ppm2_error")) {
            parseBooleanParam("ppm2_error", responseMap["ppm2_error"])?.also {
                this.ppm2Error = it
            }
        }

        // Response#beacon_sighting_log_create_interval
        if (ResponseState.SET_VALUE == checkResponseState("beacon_sighting_log_create_interval")) {
            parseIntParam("beacon_sighting_log_create_interval", responseMap["beacon_sighting_log_create_interval"])?.also {
                this.beaconSightingLogCreateInterval = it
            }
        }

        // Response#wifi_sighting_log_create_interval
        if (ResponseState.SET_VALUE == checkResponseState("wifi_sighting_log_create_interval")) {
            parseIntParam("wifi_sighting_log_create_interval", responseMap["wifi_sighting_log_create_interval"])?.also {
                this.wifiSightingLogCreateInterval = it
            }
        }

        // Response#send_log_interval
        if (ResponseState.SET_VALUE == checkResponseState("send_log_interval")) {
            parseIntParam("send_log_interval", responseMap["send_log_interval"])?.also {
                this.sendLogInterval = it
            }
        }

        // Response#to_be_location_log_wifi_rssi_threshold
        if (ResponseState.SET_VALUE == checkResponseState("to_be_location_log_wifi_rssi_threshold")) {
            // Like the beacon thresholds, this accepts a signed value, so "-80" gives -80.
            parseIntParam("to_be_location_log_wifi_rssi_threshold", responseMap["to_be_location_log_wifi_rssi_threshold"])?.also {
                this.toBeLocationLogWifiRssiThreshold = it
            }
        }

        // Response#cache_log_lifetime
        if (ResponseState.SET_VALUE == checkResponseState("cache_log_lifetime")) {
            parseIntParam("cache_log_lifetime", responseMap["cache_log_lifetime"])?.also {
                this.cacheLogLifetime = it
            }
        }
    }

    /**
     * Four boolean flags are read first, then two Int intervals, each independently; a bad value
     * for one does not affect the others.
     */
    private fun loadVlSettings() {
        // Response#vl_user
        if (ResponseState.SET_VALUE == checkResponseState("vl_user")) {
            parseBooleanParam("vl_user", responseMap["vl_user"])?.also {
                this.vlUser = it
            }
        }

        // Response#vl_area
        if (ResponseState.SET_VALUE == checkResponseState("vl_area")) {
            parseBooleanParam("vl_area", responseMap["vl_area"])?.also {
                this.vlArea = it
            }
        }

        // Response#vl_error
        if (ResponseState.SET_VALUE == checkResponseState("vl_error")) {
            parseBooleanParam("vl_error", responseMap["vl_error"])?.also {
                this.vlError = it
            }
        }


        // Response#vl_area_update
        if (ResponseState.SET_VALUE == checkResponseState("vl_area_update")) {
            parseBooleanParam("vl_area_update", responseMap["vl_area_update"])?.also {
                this.vlAreaUpdate = it
            }
        }

        // Response#vl_area_get_interval
        if (ResponseState.SET_VALUE == checkResponseState("vl_area_get_interval")) {
            parseIntParam("vl_area_get_interval", responseMap["vl_area_get_interval"])?.also {
                this.vlAreaGetInterval = it
            }
        }

        // Response#vl_log_send_interval
        if (ResponseState.SET_VALUE == checkResponseState("vl_log_send_interval")) {
            parseIntParam("vl_log_send_interval", responseMap["vl_log_send_interval"])?.also {
                this.vlLogSendInterval = it
            }
        }
    }

    /**
     * debug_level is stored as any Int without a range check.
     */
    private fun loadDebugSettings() {
        // Response#debug_level
        if (ResponseState.SET_VALUE == checkResponseState("debug_level")) {
            parseIntParam("debug_level", responseMap["debug_level"])?.also {
                this.debugLevel = it
            }
        }

        // Response#ppsdk1-24_appenddata_no_send_flag
        if (ResponseState.SET_VALUE == checkResponseState("ppsdk1-24_appenddata_no_send_flag")) {
            // Only an exact "false" turns this flag off; a missing, null or unrecognised value
            // leaves the initial true.
            parseBooleanParam("ppsdk1-24_appenddata_no_send_flag", responseMap["ppsdk1-24_appenddata_no_send_flag"])?.also {
                this.ppsdk124AppendDataNoSendFlag = it
            }
        }
    }

    /**
     * Both values are stored as plain Ints with their defaults of 0 when missing or unparsable.
     */
    private fun loadLocSettings() {
        // Response#loc_accuracy
        if (ResponseState.SET_VALUE == checkResponseState("loc_accuracy")) {
            parseIntParam("loc_accuracy", responseMap["loc_accuracy"])?.also {
                this.locAccuracy = it
            }
        }

        // Response#loc_timestamp
        if (ResponseState.SET_VALUE == checkResponseState("loc_timestamp")) {
            parseIntParam("loc_timestamp", responseMap["loc_timestamp"])?.also {
                this.locTimestamp = it
            }
        }
    }

    // IntのParseを実行する.
    private fun parseIntParam(key: String, param: String?): Int? {
        // Example: "120" returns 120. "12.5", "abc" and "3000000000" (beyond the Int range) throw
        // NumberFormatException, which is logged here before null is returned.
        return try {
            // A null param is turned into an exception so that it goes through the same
            // log-and-downgrade path as bad text. Callers only reach this after SET_VALUE, so null
            // is not expected here.
            param?.toInt() ?: throw NullPointerException()
        } catch (e: Exception) {
            LogUtil.logException("[AppConfig] key : $key, param: $param, Integer parse error: ${e.localizedMessage}", e)
            // Overwrites the SET_VALUE written just before by checkResponseState, so the state map
            // reports the key as unusable.
            responseStateMap[key] = ResponseState.NO_KEY
            // Callers treat null as "keep the current default".
            null
        }
    }

    //endregion

    //region private functions

    /**
     *
     * keyの存在チェック
     *
     * @param key 対象とするkey
     */
    private fun checkResponseState(key: String): ResponseState {
        // Example: a map holding stop as "null" gives NULL_VALUE, one holding "true" gives
        // SET_VALUE, and one without the key gives NO_KEY. The text "null" is treated the same as
        // a real null.
        val state = if (responseMap.containsKey(key)) {
            // containsKey alone is not enough, because a HashMap can hold a key whose value is
            // null.
            if (null != responseMap[key] && "null" != responseMap[key]) {
                LogUtil.logInfo("[AppConfig][checkResponse] key:${key}に値が存在.: ${responseMap[key]}")
                ResponseState.SET_VALUE
            } else {
                LogUtil.logInfo("[AppConfig][checkResponse] key:${key}はnull.")
                ResponseState.NULL_VALUE
            }
        } else {
            LogUtil.logInfo("[AppConfig][checkResponse] key:${key}はAppConfigに存在しない.")
            ResponseState.NO_KEY
        }

        // Every call writes the entry, replacing any earlier state for the key; the parsers depend
        // on running afterwards so they can downgrade it.
        responseStateMap[key] = state

        return state
    }

    /**
     *
     * Booleanのparseを実行する.
     *
     * @param key
     * @param param 対象とするString文字列
     */
    private fun parseBooleanParam(key: String, param: String?): Boolean? {
        // The check is case-sensitive: only "true" and "false" pass, so "True", "1" or "yes" fall
        // through to the NO_KEY path below.
        try {
            if ("true" == param || "false" == param) {
                // Once the equality check has passed, this maps "true" to true and "false" to
                // false.
                return param.toBoolean()
            }
        } catch (e: Exception) {
            // A caught exception is only logged, then falls through to the same NO_KEY result as
            // unrecognised text.
            LogUtil.logException("[AppConfig] key : $key, param: $param, Boolean parse error: ${e.message}", e)
        }

        // param が String かつ 判定文字ではない場合は null
        LogUtil.logInfo("[AppConfig] key : $key, param:$param, 判定文字ではないのでNO_KEY扱い.")
        // As in parseIntParam, this replaces the SET_VALUE recorded by checkResponseState.
        responseStateMap[key] = ResponseState.NO_KEY

        return null
    }

    //endregion
}
