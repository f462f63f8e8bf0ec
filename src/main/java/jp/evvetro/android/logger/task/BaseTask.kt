package jp.evvetro.android.logger.task

import android.content.Context
import java.util.Date
import jp.evvetro.android.logger.logging.DebugLogger

/**
 * One logger task (see TaskUtil's task keys). It runs when its interval in minutes has passed
 * since its previous run; a task that never ran, or has interval 0, is due at once.
 */
internal abstract class BaseTask {

    protected lateinit var context: Context
    protected var previousDate: Date? = null
    protected lateinit var executeDate: Date
    protected var interval: Int = 0

    fun init(context: Context, previousDate: Date?, executeDate: Date, interval: Int) {
        this.context = context
        this.previousDate = previousDate
        this.executeDate = executeDate
        this.interval = interval
    }

    /**
     * Runs the task if it is due. True only when it ran and its work succeeded; then it counts as
     * run at executeDate.
     */
    fun doTask(): Boolean {
        val previous = previousDate
        if (previous != null && executeDate.time < previous.time + interval * 60000L) {
            return false
        }
        return try {
            val done = execute()
            if (done) previousDate = executeDate
            done
        } catch (e: Exception) {
            DebugLogger.logError("[PPLoggerBaseTask][doTask] ${javaClass.simpleName}: " + e.message, e)
            false
        }
    }

    /** The task's work. */
    protected abstract fun execute(): Boolean

    class NextTimeCalculator {
        /** The time the task is next due: its (last) run plus its interval. */
        fun calculateNextTime(task: BaseTask): Date =
            Date((task.previousDate ?: task.executeDate).time + task.interval * 60000L)
    }

    companion object {
        val calculator = NextTimeCalculator()
    }
}
