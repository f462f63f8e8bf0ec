package jp.evvetro.android.logger.task

import java.util.Date
import jp.evvetro.android.logger.PPLoggerCfgManager
import jp.evvetro.android.logger.database.LoggingDbUtil

/**
 * delete_cache_log: deletes the logger's stored logs older than cache_log_interval minutes.
 */
internal class DeleteLogCacheTask : BaseTask() {
    override fun execute(): Boolean {
        val lifetime = PPLoggerCfgManager.getInstance(context).getCfgInterval("cache_log_interval")
        LoggingDbUtil.deleteLogsBefore(context, Date(executeDate.time - lifetime * 60000L))
        return true
    }
}
