/*
 * Open so that ErrorLogEntity can reuse id, sendLog and faultCount. LogCreateHandler.store fills
 * sendLog and sendLogType for new rows.
 */
package jp.evvetro.android.data.entity

/**
 * One log waiting to be sent (table send_log_data): its query string (as LogBaseEntity.buildUrl
 * gives it, leading "?" included), its log type and how often sending it failed.
 */
open class SendLogData {
    var id: Int = 0
    var sendLog: String? = null
    var sendLogType: String? = null
    var faultCount: Int = 0
}
