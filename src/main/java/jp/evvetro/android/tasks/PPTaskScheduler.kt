/*
 * Keeps a list of scheduled tasks sorted by next run time and saves it by Java serialization to
 * filesDir/ppsdk2/jobs.obj; the single instance reloads that file when it is built. Registering a
 * task turns its delay into an absolute time from now, drops any entry with the same key, inserts
 * by binary search, and asks PPScheduleManager to arm a batch job when the entry becomes the
 * earliest. getExecutableJobs takes a date, removes every entry due by then from the front,
 * returns their tasks, and puts repeating ones back at date plus interval before re-arming for the
 * new earliest entry. Public methods hold the companion lock, which also guards getOrCreate.
 */
package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * jp.evvetro.android.tasks.PPTaskScheduler
 */
class PPTaskScheduler private constructor(private var context: Context) {

    /**
     * The lock guards creation of the single instance and, through the public methods below, every
     * read and write of scheduleInfoList.
     */
    companion object {
        private val lock = Any()
        private var instance: PPTaskScheduler? = null

        /**
         * Builds the instance on the first call, which also restores saved jobs; later calls only
         * swap in the given context, which later file access and PPScheduleManager calls then use.
         */
        fun getOrCreate(context: Context): PPTaskScheduler {
            synchronized(lock) {
                if (instance == null) {
                    instance = PPTaskScheduler(context)
                } else {
                    instance!!.context = context
                }
                return instance as PPTaskScheduler
            }
        }
    }

    // タイマー内で保持するテーブル情報指定
    internal class ScheduleInfo : Serializable {
        /**
         * The key is an entry's identity: equals and hashCode look only at it, so removing a fresh
         * ScheduleInfo with the same key drops the stored entry whatever its time or task.
         */
        var taskKey: String? = null
        var task: AppConfigTask? = null
        /**
         * Absolute epoch milliseconds of the next run: now plus delay on registration, and now
         * plus interval after each run.
         */
        var executeTime: Long = 0L
        /**
         * Milliseconds between runs; 0 marks a one-shot task that is not put back after it is
         * handed out.
         */
        var interval: Long = 0L

        // タスクキーが同じであれば同じオブジェクトとする
        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            // Two entries with null keys are never equal, so an entry without a key can't be
            // removed through remove().
            return if (other !is ScheduleInfo) {
                false
            } else taskKey != null && other.taskKey != null && taskKey == other.taskKey

        }

        override fun hashCode(): Int {
            return taskKey?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "taskKey:$taskKey scheduleTask:$task"
        }

        companion object {
            /**
             * The saved file is read back against this class, so changing this value makes
             * restoreJobs fail on files written before.
             */
            private const val serialVersionUID = -5104158230199285306L
        }
    }

    /**
     * Orders entries by executeTime alone, ascending; equal times compare as 0 whatever the key,
     * which insertScheduleInfo's binary search depends on.
     */
    internal class ScheduleInfoComparator : Comparator<ScheduleInfo> {
        fun compareByExecuteTime(object1: ScheduleInfo, object2: ScheduleInfo): Int {

            val expireTime1 = object1.executeTime
            val expireTime2 = object2.executeTime

            return if (expireTime1 == expireTime2) {
                0
            } else if (expireTime1 > expireTime2) {
                1
            } else {
                -1
            }
        }

        override fun compare(o1: ScheduleInfo, o2: ScheduleInfo): Int {
            return compareByExecuteTime(o1, o2)
        }

    }

    /**
     * ジョブ情報一覧
     * このリストからタスクを取得して、実行する
     */
    private var scheduleInfoList: LinkedList<ScheduleInfo> = LinkedList()
    private val comparator = ScheduleInfoComparator()

    private var executor: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * Restoring first lets the alarm be armed for the earliest saved entry, which is at index 0
     * because the list is saved in sorted order.
     */
    init {
        LogUtil.logInfo("[PPTaskScheduler] コンストラクタ")
        // タスクを復元
        restoreJobs()
        if (scheduleInfoList.size > 0) {
            LogUtil.logInfo("[PPTaskScheduler] scheduleInfoList size: ${scheduleInfoList.size}")
            val info = scheduleInfoList[0]
            PPScheduleManager.getInstance(context).scheduleBatchJob(info.executeTime)
        }
    }

    /**
     * Keeps the list sorted and returns the index used. For times [100, 200, 300] and a new 250,
     * binarySearch returns -3, so idx = -1 - (-3) = 2 and the item goes just before 300. On an
     * equal time the found match's index is used, placing the new item just before it. A result of
     * 0 means the item is now the earliest.
     */
    private fun insertScheduleInfo(insertItem: ScheduleInfo): Int {
        LogUtil.logInfo("[PPTaskScheduler][insertIntoScheduleInfoToList] : ${insertItem.taskKey}")

        // 二分探索のインデックス取得
        var idx = Collections.binarySearch(scheduleInfoList, insertItem, comparator)
        if (idx < 0) {
            // taskDueインデックスが存在しない場合、/-(挿入するインデックス) - 1/で、
            // 返却される(つまり、-1のときは0番目にする。-2のときは1番目にする。のように計算)
            idx = -1 - idx
        }

        LogUtil.logInfo("[PPTaskScheduler][insertIntoScheduleInfoToList] scheduleInfoList Add: ${scheduleInfoList.size}, idx: $idx, taskKey: ${insertItem.taskKey}")
        scheduleInfoList.add(idx, insertItem)
        return idx
    }

    /**
     * タスクをスケジューリング
     * ここで設定されたタイマータスクが登録される
     *
     * @param job
     * @param delay         遅延時間
     * @param intervalTime  インターバル時間
     */
    private fun scheduleWithFixedDelay(jobKey: String, job: AppConfigTask, delay: Long, intervalTime: Long) {
        // Callers hold lock; this method, insertScheduleInfo and saveJobs take no lock of their
        // own.
        LogUtil.logInfo("[PPTaskScheduler][scheduleWithFixedDelay] タスクをスケジュール.")
        LogUtil.logInfo("[PPTaskScheduler][scheduleWithFixedDelay] jobKey:$jobKey")

        // Job実行時刻
        val triggerAtTime = System.currentTimeMillis() + delay
        // With delay 0 the entry is due at once, so the next getExecutableJobs call with a date at
        // or after now returns it.
        val scheduleInfo = ScheduleInfo()
        scheduleInfo.taskKey = jobKey
        scheduleInfo.task = job
        scheduleInfo.executeTime = triggerAtTime
        scheduleInfo.interval = intervalTime

        LogUtil.logInfo("[PPTaskScheduler][scheduleWithFixedDelay] triggerAtTime:$triggerAtTime")
        LogUtil.logInfo("[PPTaskScheduler][scheduleWithFixedDelay] interval:$intervalTime")


        // 重複タスク削除
        scheduleInfoList.remove(scheduleInfo)

        // タスクを挿入した時、一番近いタスクの場合アラームセット
        if (insertScheduleInfo(scheduleInfo) == 0) { // 要素が0だったらアラームセット
            PPScheduleManager.getInstance(context).scheduleBatchJob(scheduleInfo.executeTime)
        }
        saveJobs()
    }

    // ジョブ情報を保存
    private fun saveJobs() {
        // Job情報保存
        LogUtil.logInfo("[PPTaskScheduler][saveJobs] saveJobs : $scheduleInfoList")
        LogUtil.logInfo("[PPTaskScheduler][saveJobs] saveJobs Size: ${scheduleInfoList.size}")

        // The whole list is written as one serialized LinkedList over the previous file, so each
        // ScheduleInfo and its task must be serializable; the public entry points check this for
        // the task.
        val file = context.filesDir
        val pathName = "${file.path}/ppsdk2/jobs.obj"

        try {

            val fos = FileOutputStream(pathName) // ストリームを開く
            val oos = ObjectOutputStream(fos)
            oos.writeObject(scheduleInfoList) // 保存したいオブジェクトをすべて保存。
            oos.close()
            fos.close()

        } catch (e: IOException) {
            LogUtil.logInfo("Exception:$e")
        }

    }

    //ジョブ情報を復元
    private fun restoreJobs(): Boolean {

        // Replaces scheduleInfoList with the saved list and returns true; any failure (no file,
        // unreadable data, class mismatch) returns false and leaves the current list as it was. A
        // saved object that is not a LinkedList yields an empty list and still returns true.
        val file = context.filesDir
        val pathName = "${file.path}/ppsdk2/jobs.obj"
        var fis: FileInputStream? = null
        var ois: ObjectInputStream? = null
        try {
            fis = FileInputStream(pathName)
            ois = ObjectInputStream(fis)

            val obj = ois.readObject()

            scheduleInfoList = (obj as? LinkedList<ScheduleInfo>) ?: LinkedList()
            LogUtil.logInfo("[PPTaskScheduler][restoreJobs] scheduleInfoList: $scheduleInfoList")
            return true
        } catch (e: Exception) {
            LogUtil.logException("[PPTaskScheduler][restoreJobs] : " + e.message, e)
            return false
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // be closed.
            try {
                ois?.close()
            } catch (ex: Exception) {
                LogUtil.logException("[PPTaskScheduler][restoreJobs] : " + ex.message, ex)
            }

            try {
                fis?.close()
            } catch (ex: Exception) {
                LogUtil.logException("[PPTaskScheduler][restoreJobs] : " + ex.message, ex)
            }

        }

    }

    /**
     * 対象ジョブファイルを削除
     */
    private fun deleteJobs(): Boolean {
        // Removes only the saved file, leaving the in-memory list as it is; returns
        // FileUtil.deleteFile's result, or false when it throws.
        LogUtil.logInfo("[PPTaskScheduler][deleteJobs]")
        return try {
            FileUtil.deleteFile(context.filesDir.path, "/ppsdk2/jobs.obj")
        } catch (ex: Exception) {
            LogUtil.logException("[PPTaskScheduler][deleteJobs] : " + ex.message, ex)
            false
        }

    }

    /**
     * タイマータスクJobメソッド
     * @return 実行リスト
     */
    fun getExecutableJobs(date: Date): List<AppConfigTask> {
        // Returns due tasks in time order and reschedules repeating ones. Example: A at 100 with
        // interval 50 and B at 300; a date of 200 returns [A.task], puts A back at 250 ahead of B,
        // and arms the alarm for 250.
        LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] " + DateUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss"))

        synchronized(lock) {
            LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] scheduleInfoList size : ${scheduleInfoList.size}")

            val executeJobList = ArrayList<AppConfigTask>()   // [Job] == Task
            // 実行されるタスクリスト
            val willExecuteTaskList = ArrayList<ScheduleInfo>()
            // 現在時刻
            val now = date.time
            if (AppMeta.isSdkDevelop(context)) {
                for (task in scheduleInfoList) {
                    LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] タスク情報: " + task.taskKey + "/[実行時間]" + DateUtil.formatMillis(task.executeTime, "yyyy/MM/dd HH:mm:ss") + "/" + task.task + "/[インターバル時間]" + task.interval)
                }
            }
            // The list is sorted, so the first entry that is not yet due ends the scan.
            while (true) {
                if (scheduleInfoList.size <= 0) {
                    LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] 『mScheduleInfoList.size <=0』 でbreak.")
                    break
                }
                val info = scheduleInfoList.first ?: break

                LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] ScheduleInfo key: ${info.taskKey}, executeTime: ${info.executeTime}, now: $now")
                if (info.executeTime <= now) {    // 保存されているJob実行時刻が現在日時以前のものは実行
                    LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] 実行タスク情報:" + info.taskKey + "/" + info.executeTime + "/" + info.task + "/" + info.interval)
                    scheduleInfoList.removeAt(0)
                    willExecuteTaskList.add(info)

                } else {  // 他のJobは時刻が来ていない
                    LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] 『info.executeTime > now』 でbreak.")
                    break
                }

            }
            LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] willExecuteTaskList size : ${willExecuteTaskList.size}")

            // The next run counts from the given date, not the old executeTime, so missed runs are
            // not repeated: an entry due at 100 with interval 50, read at 400, is returned once
            // and moves to 450.
            for (info in willExecuteTaskList) {
                val task = info.task

                executeJobList.add(task!!)
                // インターバル時間の設定
                info.executeTime = info.interval + now
            }
            // mScheduleInfoListに再追加
            var minItem: ScheduleInfo? = null
            // minItem ends as the last re-added entry that went to index 0, which is the current
            // first entry; when none did, the existing first entry is used, so the alarm follows
            // the earliest remaining entry.
            for (info in willExecuteTaskList) {

                // ジョブタイマーが設定されていないタスクは再スケジューリングしない
                if (0L == info.interval) {
                    continue
                }

                // タスクを挿入
                val idx = insertScheduleInfo(info)
                // 挿入したタスクが最新の場合、そのタスクを保持
                if (idx == 0) {
                    minItem = info
                }
            }

            if (minItem == null && scheduleInfoList.size > 0) {
                minItem = scheduleInfoList.first
            }

            if (minItem != null) {
                LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] 次回の実行アラームをセット : " + minItem.taskKey)
                PPScheduleManager.getInstance(context).scheduleBatchJob(minItem.executeTime)
            }
            saveJobs()
            return executeJobList

        }
    }

    /**
     * Handles only the given keys, in list order, and accepts entries up to five minutes early.
     * Example: executeTime 10:04 with date 10:00 gives 10:04 − 5 min = 9:59 ≤ 10:00, so it runs
     * and, if repeating, moves to 10:00 plus interval.
     */
    fun getExecutableJobsByKeys(taskKeyList: List<String>, date: Date): List<AppConfigTask> {
        LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] " +
                "taskKey:$taskKeyList, " +
                DateUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss"))
        synchronized(lock) {
            LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] mScheduleInfoList size : ${scheduleInfoList.size}")

            val executeJobList = ArrayList<AppConfigTask>()
            val now = date.time
            if (AppMeta.isSdkDevelop(context)) {
                for (task in scheduleInfoList) {
                    LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] タスク情報:" + task.taskKey + "/[実行時間]" + DateUtil.formatMillis(task.executeTime, "yyyy/MM/dd HH:mm:ss") + "/" + task.task + "/[インターバル時間]" + task.interval)
                }
            }

            // mScheduleInfoList はループ内で削除、追加を行うため、
            // コピーしたリストを走査することで、イテレータの処理を行わずに処理を行う
            val timeTaskArray = LinkedList<ScheduleInfo>()
            timeTaskArray.addAll(scheduleInfoList)

            // Counts keys that matched an entry, due or not; once it equals taskKeyList.size the
            // scan stops. A key given twice keeps the count below the size, so the whole copy is
            // scanned.
            var executeCount = 0
            for (scheduleInfo in timeTaskArray) {
                LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] scheduleInfo.taskKey: ${scheduleInfo.taskKey}, ${scheduleInfo.executeTime}")
                for (key in taskKeyList) {
                    if (scheduleInfo.taskKey == key) {
                        LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] 実行JobのtaskKey: $key")
                        // 5 * 60 * 1000L is five minutes in milliseconds.
                        if (scheduleInfo.executeTime - 5 * 60 * 1000L <= now) {
                            LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] [${scheduleInfo.taskKey}] 実行時間経過しているので実行リストに追加.")

                            executeJobList.add(scheduleInfo.task!!)
                            // Removing by key and re-inserting with the new time keeps the list
                            // sorted.
                            scheduleInfoList.remove(scheduleInfo)
                            scheduleInfo.executeTime = scheduleInfo.interval + now
                            // ジョブタイマーが設定されていないタスクは再スケジューリングしない
                            if (0L != scheduleInfo.interval) {
                                insertScheduleInfo(scheduleInfo)
                            }

                        } else {
                            LogUtil.logInfo("[PPTaskScheduler][getExecuteJobList] [${scheduleInfo.taskKey}] 実行時間経過していないのでリストに追加しない.")
                        }
                        executeCount++
                        break
                    }
                }
                if (taskKeyList.size == executeCount) {
                    break
                }
            }

            saveJobs()
            return executeJobList
        }
    }

    /**
     * タスクスケジュールをキャンセルする.
     *
     * @param key タスクキー
     */
    fun cancelScheduleTask(key: String?) {
        // A null key does nothing; otherwise the entry with that key, if any, is removed and the
        // list is saved.
        LogUtil.logInfo("[PPTaskScheduler][cancelScheduleTask] key: $key")
        key?.let {
            synchronized(lock) {
                val scheduleInfo = ScheduleInfo()
                scheduleInfo.taskKey = it
                // 同じキーのタスクを削除する
                scheduleInfoList.remove(scheduleInfo)
                saveJobs()
            }
        }
    }

    /**
     * 1回だけ実行するタスクを登録する
     */
    fun registerTask(job: AppConfigTask?) {
        // The one-shot run is due at once under "first_" plus the task's key, so it does not
        // replace a repeating entry stored under the plain key.
        if (job != null && job is Serializable) {
            synchronized(lock) {
                val jobKey = "first_" + job.getKey()
                LogUtil.logInfo("[PPTaskScheduler][registerTask]  jobKey:$jobKey")
                scheduleWithFixedDelay(jobKey, job, 0, 0)
            }
        } else {
            LogUtil.logInfo("[PPTaskScheduler][registerTask] error job:$job")
        }
    }

    /**
     * 指定したジョブをスケジューラーに登録.
     * delayをもとに遅延時間をとった後に、intervalをもとに続きのタスク処理を行う。
     * @param job
     * @param delay     最初のタスクまでの遅延時間(ms)
     * @param interval  続きタスクのインターバル間隔
     */
    fun scheduleWithFixedDelay(job: AppConfigTask?, delay: Long, interval: Long) {
        // Uses the task's own key, so calling again for the same key replaces the earlier
        // schedule.
        if (job != null && job is Serializable) {
            synchronized(lock) {
                scheduleWithFixedDelay(job.getKey(), job, delay, interval)
            }
        } else {
            LogUtil.logInfo("[PPTaskScheduler][scheduleWithFixedDelay] error job:$job")
        }
    }

    /**
     * ジョブの復旧
     */
    fun resetJobs(): Boolean {

        // Reloads the list from the file; if that fails the file is deleted so the same unreadable
        // data isn't read again, and the list in memory is kept.
        synchronized(lock) {
            return if (restoreJobs()) {
                LogUtil.logInfo("[PPTaskScheduler][isResetJobs]ジョブ再設定成功.")
                true
            } else {
                deleteJobs()
                false
            }
        }
    }

}
