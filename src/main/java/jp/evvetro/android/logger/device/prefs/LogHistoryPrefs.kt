/*
 * Keeps debug history in the logger_debug preference file. It stores per-job start times under
 * keys the caller supplies, plus two growing strings that record sends and area events. Each
 * history setter reads the current string, appends one underscore-joined entry after a pipe and
 * writes the whole string back.
 */
package jp.evvetro.android.logger.device.prefs

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.logger.database.AreaLogEntry
import jp.evvetro.android.logger.logging.DebugLogger
import java.util.Date

class LogHistoryPrefs(context: Context) : BasePrefs(context, PREF_NAME) {

    companion object {
        private const val PREF_NAME = "logger_debug"

        private const val KEY_AREA_LOG_HISTORY = "area_log_history"
        private const val KEY_SEND_LOG_HISTORY = "send_log_history"
    }
    //send history
    private fun getSendLogHistory(): String? = getString(KEY_SEND_LOG_HISTORY)

    // area history
    private fun getAreaLogHistory(): String? = getString(KEY_AREA_LOG_HISTORY)

    /**
     * Returns 0 when the key was never set or when the read throws, for example because a non-long
     * value is stored under the same key.
     */
    fun getJobStartDate(JobKey: String): Long {
        var value: Long = 0

        try {
            value = getLong(JobKey, 0)
        } catch (ex: Exception) {
            DebugLogger.instance.log("##### [getJobStartDate]error : " + ex.localizedMessage)
        }

        return value
    }

    fun setJobStartDate(JobKey: String, jobDate: Long) {
        try {
            DebugLogger.instance.log("##### [setJobStartDate] [$JobKey] jobDate : $jobDate")
            putLong2(JobKey, jobDate)
        } catch (ex: Exception) {
            DebugLogger.instance.log("##### [setJobStartDate]error : " + ex.localizedMessage)
        }
    }

    fun setSendLogHistory(sendTime: String, nCnt: Int, isTime: Boolean) {
        try {
            val oldHistoryStr = getSendLogHistory()
            DebugLogger.instance.log("##### [setSendLogHistory] oldStr:$oldHistoryStr")
            val stringBuilder = StringBuilder()
            // Reading the previous string keeps earlier entries; a missing or empty history starts
            // without a leading pipe.
            if (!TextUtils.isEmpty(oldHistoryStr)) {
                stringBuilder.append(oldHistoryStr).append("|")
            }
            // Each entry is sendTime_nCnt_isTime, so two calls give a string like
            // t1_3_true|t2_5_false.
            stringBuilder.append(sendTime).append("_").append(nCnt).append("_").append(isTime)
            DebugLogger.instance.log("##### [setSendLogHistory] stringBuilder:$stringBuilder")

            putString2(KEY_SEND_LOG_HISTORY, stringBuilder.toString())
        } catch (e: Exception) {
        }
    }

    fun setAreaLogHistory(stMessage: AreaLogEntry?, isDebugEnabled: Boolean) {
        try {
            val stringBuilder = StringBuilder()
            val oldHistoryStr = getAreaLogHistory()
            if (!TextUtils.isEmpty(oldHistoryStr)) {
                stringBuilder.append(oldHistoryStr).append("|")
            }
            if (stMessage != null) {
                // Area entries take the form areaId_areaName_eventType_eventValue_millis, stamped
                // with the current time at the moment of writing.
                stringBuilder.append(stMessage.areaId()).append("_").append(stMessage.areaName()).append("_")
                    .append(stMessage.eventType()).append("_").append(stMessage.eventValue()).append("_")
                    .append(Date().time)
            } else {
                // A null entry is still recorded, as null_millis_flag; this is the only place
                // isDebugEnabled is stored.
                stringBuilder.append("null")
                    .append("_").append(Date().time).append("_").append(isDebugEnabled)
            }
            putString2(KEY_AREA_LOG_HISTORY, stringBuilder.toString())
        } catch (e: Exception) {
            DebugLogger.instance.logError("[PPLoggerDebugPrefsPreferences][setAreaLogHistory]: " + e.message, e)
        }
    }
}
