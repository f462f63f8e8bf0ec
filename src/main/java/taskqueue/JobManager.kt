/*
 * Routes each task to its job's queue and enqueues one WorkManager request per task. The JOB_ID
 * input tells the worker which queue to drain.
 */
package taskqueue

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import jp.co.evvetro.ppsdk.core.l2.taskmanager.PP3CJobWorkerJobWorker

/**
 * The core's two jobs and their queues: 1000 needs the network, 1001 doesn't. Adding a task asks
 * WorkManager for a run of its job's worker, which takes the queue's tasks (at most once per 3
 * minutes a job; tasks left wait for the next run).
 */
class JobManager {

    val queue1000 = JobQueue()

    val queue1001 = JobQueue()

    /**
     * Any job ID other than 1000 goes to queue1001 and gets no network constraint.
     */
    fun add(context: Context, jobId: Int, task: Task) {
        (if (jobId == 1000) queue1000 else queue1001).add(task)
        val request = OneTimeWorkRequest.Builder(PP3CJobWorkerJobWorker::class.java)
            .setInputData(Data.Builder().putInt("JOB_ID", jobId).build())
        if (jobId == 1000) {
            request.setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        }
        // Each call enqueues its own request, so three adds make three work requests.
        WorkManager.getInstance(context).enqueue(request.build())
    }

    companion object {
        var instance: JobManager? = null
    }
}
