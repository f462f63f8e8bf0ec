/*
 * Keeps a list of scheduled log-send jobs as one JSON array string under a single key in the
 * "pp_schedule" preference file, where each element is an object with jobID, logType and sendTime.
 * Every method reads the whole string through SharedPrefsAccessor and parses it, and the writers
 * serialize and store the whole array back, so each add or remove is a read-modify-write of the
 * full list. The synchronized methods lock on this object, so those rewrites do not interleave
 * with each other inside the process. Parse and type errors are logged and swallowed, which leaves
 * callers with an empty or partial result instead of an exception.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import jp.evvetro.android.log.SendLogItem
import jp.evvetro.android.util.LogUtil
import org.json.JSONArray
import org.json.JSONObject

object SendLogJobStore {
    private const val KEY_LIST = "pp_send_log_job_id_list"

    /**
     * Null when nothing has been stored yet or after clearSendLogJobIds removed the key.
     */
    private fun loadJobListJson(context: Context): String? =
        SharedPrefsAccessor.getString(context, "pp_schedule", KEY_LIST)

    /**
     * Appends without looking for an existing entry, so saving id 5 twice stores two objects with
     * jobID 5. A null logType makes JSONObject.put drop that key, so the stored object then has no
     * logType field. If the stored text does not parse as an array, the exception skips the write
     * and the stored list stays unchanged.
     */
    @Synchronized
    fun saveSendLogJobId(context: Context, jobId: Int, timestamp: Long, logType: String?) {
        LogUtil.logInfo("[PPScheduleSharedPreferences][saveSendLogJobId] start : $jobId")
        val item = JSONObject()
        try {
            val jobList = loadJobListJson(context)
            // Null and an empty string both start a fresh array.
            val listJson = if (!jobList.isNullOrEmpty()) JSONArray(jobList) else JSONArray()
            item.put("jobID", jobId)
            item.put("logType", logType)
            item.put("sendTime", timestamp)
            listJson.put(item)
            // toString(3) indents by three spaces for the log only; the stored form on the next
            // line is compact.
            LogUtil.logInfo("[PPScheduleSharedPreferences][saveSendLogJobId] jobList : ${listJson.toString(3)}")
            SharedPrefsAccessor.putString(context, "pp_schedule", KEY_LIST, listJson.toString())
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleSharedPreferences][saveSendLogJobId] : ${e.message}", e)
        }
        LogUtil.logInfo("[PPScheduleSharedPreferences][saveSendLogJobId] end : $jobId")
    }

    /**
     * Returns ids in stored order, duplicates included; optInt yields 0 for an entry without a
     * numeric jobID. If an element fails to parse, the ids collected before it are returned.
     */
    @Synchronized
    fun getSendLogJobIdList(context: Context): List<Int> {
        LogUtil.logInfo("[PPScheduleSharedPreferences][getSendLogJobIdList] start")
        val jobIds = mutableListOf<Int>()
        try {
            val jobList = loadJobListJson(context)
            LogUtil.logInfo("[PPScheduleSharedPreferences][getSendLogJobIdList] JobIdリスト : $jobList")
            val listJson = if (!jobList.isNullOrEmpty()) JSONArray(jobList) else JSONArray()
            for (i in 0 until listJson.length()) {
                jobIds.add(listJson.getJSONObject(i).optInt("jobID"))
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleSharedPreferences][getSendLogJobIdList] : ${e.message}", e)
        }
        LogUtil.logInfo("[PPScheduleSharedPreferences][getSendLogJobIdList] end")
        return jobIds
    }

    /**
     * Unlike the id list, getInt, getString and getLong throw when a field is missing, so an entry
     * saved with a null logType ends the loop and only the items before it are returned.
     */
    @Synchronized
    fun getSendLogJobItems(context: Context): List<SendLogItem> {
        LogUtil.logInfo("[PPScheduleSharedPreferences][getSendLogAllJobItem] start")
        val items = mutableListOf<SendLogItem>()
        try {
            val jobList = loadJobListJson(context)
            LogUtil.logInfo("[PPScheduleSharedPreferences][getSendLogAllJobItem] JobIdリスト : $jobList")
            val listJson = if (!jobList.isNullOrEmpty()) JSONArray(jobList) else JSONArray()
            for (i in 0 until listJson.length()) {
                val obj = listJson.getJSONObject(i)
                items.add(
                    SendLogItem().apply {
                        jobId = obj.getInt("jobID")
                        logType = obj.getString("logType")
                        sendTime = obj.getLong("sendTime")
                    },
                )
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleSharedPreferences][getSendLogAllJobItem] : ${e.message}", e)
        }
        LogUtil.logInfo("[PPScheduleSharedPreferences][getSendLogAllJobItem] end")
        return items
    }

    /**
     * Keeps every entry whose jobID differs, so all duplicates of the id are dropped at once; an
     * id that is not present leaves the list content unchanged but still rewrites it.
     */
    @Synchronized
    fun removeSendLogJobId(context: Context, jobId: Int) {
        LogUtil.logInfo("[PPScheduleSharedPreferences][removeSendLogJobId] start : $jobId")
        try {
            val jobList = loadJobListJson(context)
            LogUtil.logInfo("[PPScheduleSharedPreferences][removeSendLogJobId] 削除前の保存リスト : $jobList")
            // Nothing stored means nothing to remove, and no write happens.
            if (jobList.isNullOrEmpty()) return

            val listJson = JSONArray(jobList)
            val newJobList = JSONArray()
            LogUtil.logInfo("[PPScheduleSharedPreferences][removeSendLogJobId] 削除前の保存リストサイズ : ${listJson.length()}")

            for (i in 0 until listJson.length()) {
                val jobItem = listJson.getJSONObject(i)
                if (jobId != jobItem.optInt("jobID")) {
                    newJobList.put(jobItem)
                }
            }

            LogUtil.logInfo("[PPScheduleSharedPreferences][removeSendLogJobId] 削除後の保存リストサイズ : ${newJobList.length()}")
            LogUtil.logInfo("[PPScheduleSharedPreferences][removeSendLogJobId] 削除後の保存リスト : ${newJobList.toString(3)}")
            SharedPrefsAccessor.putString(context, "pp_schedule", KEY_LIST, newJobList.toString())
        } catch (e: Exception) {
            LogUtil.logException("[PPScheduleSharedPreferences][removeSendLogJobId] : ${e.message}", e)
        }
    }

    /**
     * Deletes the key outright; readers then get null and treat it as an empty list.
     */
    fun clearSendLogJobIds(context: Context) {
        SharedPrefsAccessor.removeKey(context, "pp_schedule", KEY_LIST)
    }
}
