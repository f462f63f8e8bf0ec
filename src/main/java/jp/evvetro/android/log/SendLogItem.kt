package jp.evvetro.android.log

/**
 * One scheduled send of the logs of one type: the job's id and the time it sends at.
 */
class SendLogItem {
    var jobId: Int = 0
    var logType: String? = null
    var sendTime: Long = 0
}
