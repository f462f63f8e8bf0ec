/*
 * Keeps an error log's values in separate nullable columns, so a repeated message can be counted
 * on the stored row instead of adding a new one. createLogData is called at send time: it reads
 * the stored columns, adds the OS name from SdkInfo and two fixed values, and overwrites the
 * inherited sendLog.
 */
package jp.evvetro.android.data.entity

import android.net.Uri
import jp.evvetro.android.log.LogBaseEntity
import jp.evvetro.android.util.SdkInfo
import jp.evvetro.android.util.UrlUtil

/**
 * One stored error log (table error_log_data): the values of log.ErrorLogEntity kept in columns,
 * and how often the same error message came again. createLogData rebuilds the log's query string
 * (into sendLog) with that count when the log is sent.
 */
class ErrorLogEntity : SendLogData() {
    var sendLogFaultCount: Int = 0
    /**
     * Goes out as duplicate_count. It stays 0 unless LogCreateHandler.createErrorLog matched this
     * row's message and updated its count.
     */
    var duplicateLogCount: Int = 0
    var sdkVersion: String? = null
    var random: String? = null
    var appKey: String? = null
    var ppUuid: String? = null
    var packageName: String? = null
    var logCreateTime: String? = null
    var logCreateDate: String? = null
    var sdkVersionCode: String? = null
    var locationState: String? = null
    var sdkPushState: String? = null
    var bluetoothState: String? = null
    var wifiState: String? = null
    var networkState: String? = null
    var sdkStarted: String? = null
    var beaconStarted: String? = null
    var geoStarted: String? = null
    var wifiStarted: String? = null
    var totalStorage: String? = null
    var freeStorage: String? = null
    var stackTrace: String? = null
    var errorCode: String? = null
    var errorName: String? = null
    var errorMessage: String? = null

    /**
     * The query string in the parameter order of log.ErrorLogEntity, with duplicate_count.
     */
    fun createLogData() {
        // No scheme, authority or path is set, so the built Uri holds only the query part.
        val builder = Uri.Builder()
        builder.appendQueryParameter("ver", sdkVersion)
        builder.appendQueryParameter("rnd", random)
        // The OS name is read when the log is built for sending, not kept in a column.
        builder.appendQueryParameter("os", SdkInfo.getOsName())
        builder.appendQueryParameter("app_key", appKey)
        builder.appendQueryParameter("ckp", ppUuid)
        builder.appendQueryParameter("cp_app", packageName)
        builder.appendQueryParameter("cp_time", logCreateTime)
        builder.appendQueryParameter("cp_date", logCreateDate)
        // cp_type and cp_act are fixed, so every row goes out as the same error action.
        builder.appendQueryParameter("cp_type", "error")
        builder.appendQueryParameter("cp_tccm", sdkVersionCode)
        builder.appendQueryParameter("cp_act", "ppm2_error")
        builder.appendQueryParameter("cp_loc_pm", locationState)
        builder.appendQueryParameter("cp_sdk_push_pm", sdkPushState)
        builder.appendQueryParameter("cp_bl_pm", bluetoothState)
        builder.appendQueryParameter("cp_wf_pm", wifiState)
        builder.appendQueryParameter("sdk_started", sdkStarted)
        builder.appendQueryParameter("beacon_started", beaconStarted)
        builder.appendQueryParameter("geoarea_started", geoStarted)
        builder.appendQueryParameter("wifi_started", wifiStarted)
        builder.appendQueryParameter("network_state", networkState)
        builder.appendQueryParameter("total_storage_capacity", totalStorage)
        builder.appendQueryParameter("free_storage_capacity", freeStorage)
        // Only these four free-text fields go through LogBaseEntity.encodeValue before the
        // builder's own encoding, which every value gets.
        builder.appendQueryParameter("stack_trace", LogBaseEntity.encodeValue(stackTrace))
        builder.appendQueryParameter("error_code", LogBaseEntity.encodeValue(errorCode))
        builder.appendQueryParameter("error_name", LogBaseEntity.encodeValue(errorName))
        builder.appendQueryParameter("error_message", LogBaseEntity.encodeValue(errorMessage))
        builder.appendQueryParameter("duplicate_count", duplicateLogCount.toString())
        // escapeSpecialChars runs once on the finished string, and its result replaces whatever
        // sendLog held.
        sendLog = UrlUtil.escapeSpecialChars(builder.build().toString())
    }
}
