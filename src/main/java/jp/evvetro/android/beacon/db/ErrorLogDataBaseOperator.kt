/*
 * Wraps each error-log database operation in a private DatabaseRetry subclass and runs it through
 * executeWithRetry. Each public function builds a task, runs it, and casts the untyped result back
 * with as?, falling back to a fixed default (-1, false, 0 or null) when the result is null or of
 * another type. Every task gets the shared helper from ErrorLogDatabaseHelper.getOrCreate, opens a
 * readable database for queries or a writable one for changes, and delegates to ErrorLogDao.
 * Exceptions are logged and rethrown, so they reach executeWithRetry instead of being swallowed
 * inside the task.
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.dao.ErrorLogDao
import jp.evvetro.android.data.entity.ErrorLogEntity
import jp.evvetro.android.data.entity.SendLogData
import jp.evvetro.android.database.ErrorLogDatabaseHelper
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.StringUtil

/**
 * エラーログ関連の処理をまとめたObject
 */
object ErrorLogDataBaseOperator {

    /**
     * 同じエラーログがある場合のエラーログIDを取得する
     *
     * @param context Context
     * @param errorMsg エラーメッセージ
     * @return エラーログID、取得できない場合は-1
     */
    fun getSameErrorLogId(context: Context, errorMsg: String): Int {
        // TextUtils.isEmpty is true for null or a zero-length string, so an empty message returns
        // -1 without opening the database.
        if (TextUtils.isEmpty(errorMsg)) {
            return -1
        }
        // A null result from the task, such as when no helper could be created, falls through the
        // safe cast to -1.
        return GetSameIdTask(context, errorMsg).executeWithRetry() as? Int ?: -1
    }

    /**
     * 送信するエラーログデータの一覧を取得する
     *
     * @param context Context
     * @return エラーログデータ一覧
     */
    fun getAllSendErrorLogDataList(context: Context): List<SendLogData>? {
        // Because of type erasure, this cast only checks that the result is a List and does not
        // check the element type.
        return GetAllSendListTask(context).executeWithRetry() as? List<SendLogData>
    }

    /**
     * エラーログデータの登録を行う。
     *
     * @param context Context
     * @param data エラーログデータ
     */
    fun registerErrorLogData(context: Context, data: ErrorLogEntity) {
        // The task always returns null, so there is nothing to pass back and the call has no
        // result.
        RegisterTask(context, data).executeWithRetry()
    }

    /**
     * エラーログの重複数を更新する
     *
     * @param context Context
     * @param id エラーログID
     * @return 更新に成功した場合はtrue、失敗した場合はfalse
     */
    fun updateErrorLogDataDuplicateCount(context: Context, id: Int): Boolean {
        // True here means only that the helper existed and the DAO call threw no exception,
        // because the task ignores whatever the DAO returns.
        return UpdateDuplicateCountTask(context, id).executeWithRetry() as? Boolean ?: false
    }

    /**
     * ログIDを指定してエラーログデータの削除を行う
     *
     * @param context Context
     * @param id ログID
     * @return 削除に成功した場合はtrue、失敗した場合はfalse
     */
    fun deleteErrorLogDataWithId(context: Context, id: Long): Boolean {
        return DeleteByIdTask(context, id).executeWithRetry() as? Boolean ?: false
    }

    /**
     * ログ数の取得
     *
     * @param context Context
     * @return ログ件数
     */
    fun getErrorLogCount(context: Context): Int {
        // Zero is returned both for an empty table and for a missing helper, so callers cannot
        // tell the two apart from this value.
        return GetCountTask(context).executeWithRetry() as? Int ?: 0
    }

    /**
     * 日付を基準にエラーログデータを削除する
     * @param context Context
     * @param date 基準日
     * @return 削除に成功した場合はtrue、失敗した場合はfalse
     */
    fun deleteErrorLogDataByDate(context: Context, date: String): Boolean {
        // A blank cutoff date is rejected before the database is touched, so nothing is deleted.
        if (TextUtils.isEmpty(date)) {
            return false
        }
        return DeleteByDateTask(context, date).executeWithRetry() as? Boolean ?: false
    }

    /**
     * 一番古いエラーログの削除を行う。
     * @param context Context
     * @return 削除に成功した場合はtrue、失敗した場合はfalse
     */
    fun deleteOldestErrorLog(context: Context): Boolean {
        // As with the other delete operations, false comes only from a missing helper or a
        // non-Boolean result.
        return DeleteOldestTask(context).executeWithRetry() as? Boolean ?: false
    }

    // ==================== Task Classes ====================

    private class GetSameIdTask(
        private val context: Context,
        private val errorMsg: String
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // A null helper ends the task with null, which the caller turns into -1.
                val helper = ErrorLogDatabaseHelper.getOrCreate(context) ?: return null
                val db = helper.readableDatabase
                // Single quotes in the message are escaped before the DAO lookup, so the stored
                // text is compared in its escaped form.
                return ErrorLogDao(db).findSameErrorLogId(
                    StringUtil.escapeSingleQuote(errorMsg)
                )
            } catch (e: Exception) {
                // Rethrowing after logging lets executeWithRetry see the failure, so each failed
                // attempt is logged once.
                LogUtil.logException("[PPErrorLogDataBaseOperator][getSameErrorLogId] : " + e.message, e)
                throw e
            }
        }
    }

    private class GetAllSendListTask(
        private val context: Context
    ) : DatabaseRetry() {
        /**
         * Uses the readable database because this task only queries the log table.
         */
        override fun execute(): Any? {
            try {
                val helper = ErrorLogDatabaseHelper.getOrCreate(context) ?: return null
                val db = helper.readableDatabase
                return ErrorLogDao(db).selectAllErrorLogs()
            } catch (e: Exception) {
                LogUtil.logException("[PPErrorLogDataBaseOperator][getAllSendErrorLogDataList] : " + e.message, e)
                throw e
            }
        }
    }

    private class RegisterTask(
        private val context: Context,
        private val data: ErrorLogEntity
    ) : DatabaseRetry() {
        /**
         * Opens the writable database because the insert changes the table.
         */
        override fun execute(): Any? {
            try {
                val helper = ErrorLogDatabaseHelper.getOrCreate(context) ?: return null
                val db = helper.writableDatabase
                ErrorLogDao(db).insertErrorLog(data)
            } catch (e: Exception) {
                LogUtil.logException("[PPErrorLogDataBaseOperator][registerErrorLogData] : " + e.message, e)
                throw e
            }
            // The task returns null even after a successful insert, since the caller ignores the
            // result.
            return null
        }
    }

    private class UpdateDuplicateCountTask(
        private val context: Context,
        private val id: Int
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // A missing helper gives false here and not null, so the caller's false default
                // applies directly.
                val helper = ErrorLogDatabaseHelper.getOrCreate(context) ?: return false
                val db = helper.writableDatabase
                ErrorLogDao(db).updateErrorLogDataDuplicateCount(id)
            } catch (e: Exception) {
                LogUtil.logException("[PPErrorLogDataBaseOperator][updateErrorLogDataDuplicateCount] : " + e.message, e)
                throw e
            }
            // Reached only when the DAO update ran without throwing; the DAO's own return value is
            // not checked.
            return true
        }
    }

    private class DeleteByIdTask(
        private val context: Context,
        private val id: Long
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // Deletes the row with the given Long id; the caller gets false only if the helper
                // is missing.
                val helper = ErrorLogDatabaseHelper.getOrCreate(context) ?: return false
                val db = helper.writableDatabase
                ErrorLogDao(db).deleteById(id)
            } catch (e: Exception) {
                LogUtil.logException("[PPErrorLogDataBaseOperator][deleteErrorLogDataWithID] : " + e.message, e)
                throw e
            }
            // Reports true whenever the DAO call completed, even if no row matched the id.
            return true
        }
    }

    private class GetCountTask(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // Returns 0 instead of null when there is no helper, matching the caller's own
                // default. For example, a DAO count of 5 passes through the Int cast unchanged.
                val helper = ErrorLogDatabaseHelper.getOrCreate(context) ?: return 0
                val db = helper.readableDatabase
                return ErrorLogDao(db).countErrorLogs()
            } catch (e: Exception) {
                LogUtil.logException("[PPErrorLogDataBaseOperator][getErrorLogCount] : " + e.message, e)
                throw e
            }
        }
    }

    private class DeleteByDateTask(
        private val context: Context,
        private val date: String
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val helper = ErrorLogDatabaseHelper.getOrCreate(context) ?: return false
                val db = helper.writableDatabase
                // The date string is passed to the DAO as given; its format and comparison rule
                // are defined by deleteByDate.
                ErrorLogDao(db).deleteByDate(date)
            } catch (e: Exception) {
                LogUtil.logException("[PPErrorLogDataBaseOperator][deleteErrorLogDataByDate] : " + e.message, e)
                throw e
            }
            return true
        }
    }

    private class DeleteOldestTask(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val helper = ErrorLogDatabaseHelper.getOrCreate(context) ?: return false
                val db = helper.writableDatabase
                // Which row counts as the oldest is decided inside deleteOldestErrorLog; this task
                // only reports whether the call completed.
                ErrorLogDao(db).deleteOldestErrorLog()
            } catch (e: Exception) {
                LogUtil.logException("[PPErrorLogDataBaseOperator][deleteOldestErrorLog] : " + e.message, e)
                throw e
            }
            return true
        }
    }
}
