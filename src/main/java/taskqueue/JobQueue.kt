/*
 * Task list for one job. Every method that reads or changes the list holds the queue's monitor,
 * and running marks the tasks handed out.
 */
package taskqueue

/**
 * The tasks of one job. The worker's coroutines take tasks with next(null) and report each one done
 * with next(id); a task stays counted until it is done, so a worker stops once count <= limit.
 */
class JobQueue(val limit: Int = 0) {

    val tasks = ArrayList<Task>()

    /** Set while the queue is to be drained no further. */
    @Volatile
    var stopped = false

    /**
     * IDs handed out by next(null) and not yet reported done.
     */
    private val running = HashSet<String>()

    val count: Int
        @Synchronized get() = tasks.size

    @Synchronized
    fun add(task: Task) {
        tasks.add(task)
    }

    /**
     * A new run takes every task again, including any that a stopped run left unfinished.
     */
    @Synchronized
    fun reset() {
        running.clear()
        stopped = false
    }

    /**
     * With a finished task's ID: removes that task and returns null. With null: the next task that
     * no coroutine runs yet, or null if there is none.
     */
    @Synchronized
    fun next(finishedId: String?): Task? {
        // Every task with the finished ID is removed, so duplicates of one ID leave together.
        if (finishedId != null) {
            running.remove(finishedId)
            tasks.removeAll { it.id == finishedId }
            return null
        }
        // Example: with tasks a and b, next(null) gives a, then b, then null. next("a") then
        // leaves count at 1.
        val task = tasks.firstOrNull { it.id !in running } ?: return null
        running.add(task.id)
        return task
    }
}
