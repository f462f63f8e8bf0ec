package jp.evvetro.android.logger.task

import jp.evvetro.android.log.LogSender
import jp.evvetro.android.logger.database.LoggingDbUtil

/**
 * send_log_task: posts the logger's stored logs to the SDK's log host, as LogSender posts the
 * SDK's logs (one per line, leading "?" dropped); the rows are deleted once the post succeeds.
 */
internal class SendLogTask : BaseTask() {
    override fun execute(): Boolean {
        val logs = LoggingDbUtil.fetchLogsBefore(context, executeDate) ?: return false
        if (logs.isEmpty()) return true
        val data = logs.joinToString("") { it.second.orEmpty().removePrefix("?") + "\n" }
        if (!LogSender.postData(context, data)) return false
        LoggingDbUtil.deleteLogsByIds(context, logs.map { it.first })
        return true
    }
}
