/*
 * Contract for queued background work: a task ID and a run step.
 */
package taskqueue

import android.content.Context

/**
 * A unit of the core's background work, run by the job worker; its result is logged.
 */
interface Task {
    val id: String

    fun execute(context: Context): Any?
}
