/*
 * Keeps error log entries in the error_log_data table. It inserts entries, increases a duplicate
 * counter, finds a row by identical error message and lists all rows as SendLogData. It also
 * counts rows and deletes them by id, by a _created cutoff, or the single oldest row.
 * findSameErrorLogId returns an id that updateErrorLogDataDuplicateCount accepts, so a repeated
 * message can be counted on an existing row instead of stored again. countErrorLogs and
 * deleteOldestErrorLog together give what is needed to keep the table small. Most methods log
 * failures through LogUtil and then rethrow them. deleteById, insertErrorLog and
 * deleteOldestErrorLog let exceptions pass through without logging.
 */
package jp.evvetro.android.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import jp.evvetro.android.data.entity.ErrorLogEntity
import jp.evvetro.android.data.entity.SendLogData
import jp.evvetro.android.util.LogUtil

class ErrorLogDao(db: SQLiteDatabase) : BaseDao(db, "error_log_data") {

    /**
     * 重複ログ数を更新する
     */
    fun updateErrorLogDataDuplicateCount(id: Int) {
       // The increment happens inside SQL, so the new count is built from the stored value rather
       // than a copy read earlier. If no row has this id, nothing changes and no error is raised.
       val updateSql = updateSql() +
                " SET " +
                "_duplicate_log_count" + "=" +
                "_duplicate_log_count" + "+ 1" +
                " WHERE " +
                "_id" + " = '" + id + "';"

        var mDatabaseStatement: SQLiteStatement? = null
        try {
            mDatabaseStatement = database.compileStatement(updateSql)
            mDatabaseStatement!!.execute()
        } catch (e: Exception) {
            LogUtil.logException("[PPErrorLogDataDAO][updateErrorLogDataDuplicateCount] : ${e.message}", e)
            // Rethrown after logging, so the caller still sees the failure.
            throw e
        } finally {
            mDatabaseStatement?.close()
        }
    }
    /**
     * IDによるエラーログを削除する
     */
    fun deleteById(id: Long) {
        val deleteSql = deleteSql() +
                " WHERE _id" + " = ?;"

        // Here the id is bound as parameter 1 instead of concatenated into the string. An id that
        // does not exist deletes nothing.
        val mDatabaseStatement =  database.compileStatement(deleteSql)

        try {
            // bindLong uses 1-based indexes, matching the single ? in deleteSql.
            mDatabaseStatement.bindLong(1, id)
            mDatabaseStatement.execute()
        } finally {
            mDatabaseStatement.close()
        }
    }

    /**
     * エラーログを保存する
     */
    fun insertErrorLog(entity: ErrorLogEntity) {
        // Each entity field maps to exactly one column, and the key names must match the table's
        // column names. _id is not supplied here.
        val errorLogDataValues = ContentValues().apply {
            put("_send_log_fault_count", entity.sendLogFaultCount)
            put("_duplicate_log_count", entity.duplicateLogCount)
            put("_sdk_version", entity.sdkVersion)
            put("_random", entity.random)
            put("_app_key", entity.appKey)
            put("_pp_uuid", entity.ppUuid)
            put("_package_name", entity.packageName)
            put("_log_create_time", entity.logCreateTime)
            put("_log_create_date", entity.logCreateDate)
            put("_sdk_version_code", entity.sdkVersionCode)
            put("_location_state", entity.locationState)
            put("_sdk_push_state", entity.sdkPushState)
            put("_bluetooth_state", entity.bluetoothState)
            put("_wifi_state", entity.wifiState)
            put("_network_state", entity.networkState)
            put("_sdk_started", entity.sdkStarted)
            put("_beacon_started", entity.beaconStarted)
            put("_geo_started", entity.geoStarted)
            put("_wifi_started", entity.wifiStarted)
            put("_total_storage", entity.totalStorage)
            put("_free_storage", entity.freeStorage)
            put("_stack_trace", entity.stackTrace)
            put("_error_code", entity.errorCode)
            put("_error_name", entity.errorName)
            put("_error_message", entity.errorMessage)
        }
        val methodName = this.javaClass.canonicalName!!
        // The canonical class name is passed to the inherited insert helper as its label.
        insert(errorLogDataValues, methodName)
    }

    /**
     * 作成日時を起点に削除する(指定された日時以前のログを削除する)
     */
    fun deleteByDate(date: String) {
        // The cutoff is inclusive, so a row whose _created equals date is deleted too. SQLite
        // compares the stored value with the escaped string, so date must use the same format as
        // _created for the cutoff to follow time order.
        val deleteSql = deleteSql() +
                " WHERE " +
                "_created" +
                " <= " +
                DatabaseUtils.sqlEscapeString(date) +
                ";"
        LogUtil.logInfo("[PPErrorLogDataDAO][deleteErrorLogDataByDate] deleteErrorLogDataByDate sql : $deleteSql")
        var mDatabaseStatement: SQLiteStatement? = null
        try {
            mDatabaseStatement = database.compileStatement(deleteSql)
            mDatabaseStatement!!.execute()
        } catch (sqlException: Exception) {
            LogUtil.logException("[PPErrorLogDataDAO][deleteErrorLogDataByDate] : ${sqlException.message}", sqlException)
            throw sqlException
        } finally {
            mDatabaseStatement?.close()
        }
    }

    /**
     * 同じエラーログIDを取得する
     */
    fun findSameErrorLogId(errorMsg: String): Int {
        // This is an exact, case-sensitive comparison on the escaped message. If several rows
        // share the message, the id of the first row the cursor returns is used.
        val findSameErrorLogIdSql = "SELECT " + "_id" + " FROM " + this.tableName + " WHERE " + "_error_message" + " = " + DatabaseUtils.sqlEscapeString(errorMsg) + ";"
        LogUtil.logInfo("[PPErrorLogDataDAO][getSameErrorLogId] SQL:$findSameErrorLogIdSql")
        var cursor: Cursor? = null
        try {
            cursor = query2(findSameErrorLogIdSql)
            // An empty result skips this block and falls through to the -1 below. So -1 always
            // means no row has this message.
            if (cursor!!.moveToFirst()) {
                if (cursor!!.getCount() != 0) {
                    val errorByIdLogId = cursor!!.getInt(cursor!!.getColumnIndex("_id"))
                    LogUtil.logInfo("[PPErrorLogDataDAO][getSameErrorLogId] sameErrorID:$errorByIdLogId")
                    return errorByIdLogId
                }
                return -1
            }
        } catch (sqlException: Exception) {
            LogUtil.logException("[PPErrorLogDataDAO][getSameErrorLogId] : ${sqlException.message}", sqlException)
            throw sqlException
        } finally {
            cursor?.close()
        }

        return -1
    }

    /**
     * 存在するSendLogDataをすべて取り出します.
     * SendLogDataの配列で返します.
     * 存在しなかった場合は空の配列を返します.
     */
    fun selectAllErrorLogs(): ArrayList<SendLogData>? {
        val selectSql = StringBuilder()
            .append(this.selectAllSql()).append(";").toString()
        // Filled and returned as is, so a table with no rows gives an empty list. The return null
        // below is reached only if moveToFirst succeeds while count is zero.
        val errorLogList = ArrayList<SendLogData>()
        var cursor: Cursor? = null
        try {
            cursor = this.query2(selectSql)
            if (!cursor!!.moveToFirst()) return errorLogList
            val count = cursor.count
            if (count == 0) return null
            var index = 0
            while (index < count) {
                // Each row is read into an ErrorLogEntity, which is added to the list as
                // SendLogData.
                val tempSendLogData = ErrorLogEntity()
                tempSendLogData.id = cursor.getInt(cursor.getColumnIndex("_id"))
                tempSendLogData.sendLogFaultCount = cursor.getInt(cursor.getColumnIndex("_send_log_fault_count"))
                tempSendLogData.duplicateLogCount = cursor.getInt(cursor.getColumnIndex("_duplicate_log_count"))
                tempSendLogData.sdkVersion = cursor.getString(cursor.getColumnIndex("_sdk_version"))
                tempSendLogData.random = cursor.getString(cursor.getColumnIndex("_random"))
                tempSendLogData.appKey = cursor.getString(cursor.getColumnIndex("_app_key"))
                tempSendLogData.ppUuid = cursor.getString(cursor.getColumnIndex("_pp_uuid"))
                tempSendLogData.packageName = cursor.getString(cursor.getColumnIndex("_package_name"))
                tempSendLogData.logCreateTime = cursor.getString(cursor.getColumnIndex("_log_create_time"))
                tempSendLogData.logCreateDate = cursor.getString(cursor.getColumnIndex("_log_create_date"))
                tempSendLogData.sdkVersionCode = cursor.getString(cursor.getColumnIndex("_sdk_version_code"))
                tempSendLogData.locationState = cursor.getString(cursor.getColumnIndex("_location_state"))
                tempSendLogData.sdkPushState = cursor.getString(cursor.getColumnIndex("_sdk_push_state"))
                tempSendLogData.bluetoothState = cursor.getString(cursor.getColumnIndex("_bluetooth_state"))
                tempSendLogData.wifiState = cursor.getString(cursor.getColumnIndex("_wifi_state"))
                tempSendLogData.networkState = cursor.getString(cursor.getColumnIndex("_network_state"))
                tempSendLogData.sdkStarted = cursor.getString(cursor.getColumnIndex("_sdk_started"))
                tempSendLogData.beaconStarted = cursor.getString(cursor.getColumnIndex("_beacon_started"))
                tempSendLogData.geoStarted = cursor.getString(cursor.getColumnIndex("_geo_started"))
                tempSendLogData.wifiStarted = cursor.getString(cursor.getColumnIndex("_wifi_started"))
                tempSendLogData.totalStorage = cursor.getString(cursor.getColumnIndex("_total_storage"))
                tempSendLogData.freeStorage = cursor.getString(cursor.getColumnIndex("_free_storage"))
                tempSendLogData.stackTrace = cursor.getString(cursor.getColumnIndex("_stack_trace"))
                tempSendLogData.errorCode = cursor.getString(cursor.getColumnIndex("_error_code"))
                tempSendLogData.errorName = cursor.getString(cursor.getColumnIndex("_error_name"))
                tempSendLogData.errorMessage = cursor.getString(cursor.getColumnIndex("_error_message"))
                // Called after all fields are set and before sendLog is read. If sendLog is still
                // null, the !! throws. The catch below logs and rethrows that exception, so one
                // such row fails the whole listing.
                tempSendLogData.createLogData()
                // Writes the log text of each row to the info log as the rows are read.
                val builder = StringBuilder()
                builder.append("[PPErrorLogDataDAO][allSendErrorLogDataList] 作成ログ: ")
                val logData = tempSendLogData.sendLog
                builder.append(logData!!)
                LogUtil.logInfo(builder.toString())
                errorLogList.add(tempSendLogData)
                cursor.moveToNext()
                ++index
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPErrorLogDataDAO][allSendErrorLogDataList] : ${e.message}", e)
            throw e
        } finally {
            cursor?.close()
        }
        return errorLogList
    }


    /**
     * 存在するエラーログの数を取得する.
     */
    fun countErrorLogs(): Int {
        // Selects every _id and takes the cursor's row count instead of using COUNT(*). There is
        // no semicolon and no WHERE, so every row is counted.
        val errorLogDataCountSql = "SELECT " + "_id" + " FROM " + this.tableName
        var cursor: Cursor? = null
        var errorLogCount: Int
        try {
            errorLogCount = 0
            cursor = query2(errorLogDataCountSql)
            // When the table is empty, moveToFirst fails and errorLogCount stays 0.
            if (cursor!!.moveToFirst()) {
                errorLogCount = cursor.getCount()
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPErrorLogDataDAO][errorLogCount] : ${e.message}", e)
            throw e
        } finally {
            cursor?.close()
        }

        return errorLogCount
    }

    /**
     * 一番古いデータを削除する.
     */
    fun deleteOldestErrorLog() {
        // The subquery picks one _id, from the row with the smallest _created. If several rows
        // share that earliest value, only one of them is removed. An empty table deletes nothing.
        val deleteOldestErrorLogDataSql = deleteSql() +
                " WHERE " +
                "_id" +
                " IN (SELECT " +
                "_id" +
                " FROM " +
                tableName +
                " ORDER BY " +
                "_created" +
                " ASC LIMIT 1);"
        LogUtil.logInfo("[PPErrorLogDataDAO][deleteOldestErrorLog] delete sql : $deleteOldestErrorLogDataSql")
        // execSQL runs without a try block, so any failure reaches the caller without being
        // logged.
        database.execSQL(deleteOldestErrorLogDataSql)
    }
}
