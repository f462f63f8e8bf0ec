/*
 * Schedules the daily batch with a 24-hour reset interval. Its getMaxCount override posts a
 * DateBatchRunnable to the main thread and returns 0.
 */
package jp.evvetro.android.tasks

import android.content.Context
import java.io.Serializable
import jp.evvetro.android.util.LogUtil

/**
 * DateBatchTask
 * 日次バッチ処理タスク
 */
class DateBatchTask : AppConfigTask(), Serializable {

    override fun getKey(): String = "prepare.user.authentication.task"

    public override fun getResetIntervalMillis(context: Context): Long {
        // 86400000 ms is 24 hours. getDefaultValue returns the same value.
        return 86400000L
    }

    override fun getDefaultValue(): Long {
        return 86400000L
    }

    /**
     * The actual work is posted and runs asynchronously; the returned 0 does not depend on the
     * batch outcome.
     */
    override fun getMaxCount(context: Context): Int {
        LogUtil.logDebug("[PPDateBatchTask][doJob]")

        val runnable: Runnable = DateBatchRunnable(context)
        PPMainHandlerThreadTask.getInstance(context).postToMainThread(runnable)

        return 0
    }

    companion object {

        private const val serialVersionUID: Long = 4477968016135648985L
    }
}
