package jp.evvetro.android.logger.task

import jp.evvetro.android.log.IbeaconActLogEntity
import jp.evvetro.android.logger.database.LoggingDbUtil

/**
 * vl_user: stores the user log (device, custom id, advertising id, permissions) for SendLogTask.
 */
internal class FetchUserDataTask : BaseTask() {
    override fun execute(): Boolean {
        LoggingDbUtil.insertLog(context, IbeaconActLogEntity(context).buildUrl())
        return true
    }
}
