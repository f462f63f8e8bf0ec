/*
 * Stores outgoing log entries in send_log_data and reads them back by id, by type or all together,
 * with deletes by id or by creation date. getById and getByType select only id, log and type, so
 * they leave faultCount unset. getAll reads every column, including _send_log_fault_count. Empty
 * results differ: getById and getByType return null, while getAll returns an empty list. Ids are
 * bound or inlined as numbers, while type and date strings are inlined through sqlEscapeString.
 */
package jp.evvetro.android.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.text.TextUtils
import jp.evvetro.android.data.entity.SendLogData

class SendLogDao(db: SQLiteDatabase) : BaseDao(db, "send_log_data") {

    /**
     * Filters by type only when logType is non-empty; null or "" gives every row. For example,
     * "err" yields SELECT _id,_send_log,_send_log_type FROM send_log_data WHERE
     * _send_log_type='err';
     */
    private fun buildSelectQuery(logType: String?): String {
        val sql = StringBuilder()
                .append("SELECT ")
                .append("_id")
                .append(",")
                .append("_send_log")
                .append(",")
                .append("_send_log_type")
                .append(" FROM ")
                .append(tableName)

        if (!TextUtils.isEmpty(logType)) {
            sql
                    .append(" WHERE ")
                    .append("_send_log_type")
                    .append("=")
                    .append(DatabaseUtils.sqlEscapeString(logType))
        }

        sql.append(";")

        return sql.toString()
    }

    /**
     * 送信ログデータ1件を登録
     */
    fun insert(sldEntity: SendLogData): Long {
        val values = ContentValues()
        values.put("_send_log", sldEntity.sendLog)
        values.put("_send_log_type", sldEntity.sendLogType)
        // The fault count is written here, but only getAll reads it back.
        values.put("_send_log_fault_count", sldEntity.faultCount)

        return insert(values, this::class.java.canonicalName!!)
    }

    /**
     * 送信ログデータを取得
     *
     * @param id 取得したい送信ログのID
     * @return SendLogData
     */
    fun getById(id: Long): SendLogData? {
        // The id is a Long appended as a number, so it needs no quoting or escaping.
        val query = StringBuilder()
                .append("SELECT ")
                .append("_id")
                .append(",")
                .append("_send_log")
                .append(",")
                .append("_send_log_type")
                .append(" FROM ")
                .append(tableName)
                .append(" WHERE ")
                .append("_id")
                .append("=")
                .append(id)
                .append(";")
                .toString()

        var cursor: Cursor? = null
        var sendLogData: SendLogData? = null
        try {
            cursor = query2(query)

            // When no row has this id, null is returned, since sendLogData has not been set yet.
            if (!cursor!!.moveToFirst()) {
                return sendLogData
            }

            if (cursor.count != 0) {
                sendLogData = SendLogData()

                // 値をセットする
                sendLogData.id = cursor.getInt(cursor.getColumnIndex("_id"))
                sendLogData.sendLog = cursor.getString(cursor.getColumnIndex("_send_log"))
                sendLogData.sendLogType = cursor.getString(cursor.getColumnIndex("_send_log_type"))

                return sendLogData
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * 送信ログデータを取得
     */
    fun getByType(sendLogType: String): List<SendLogData>? {
        // sendLogType cannot be null here, so only an empty string drops the filter, and then logs
        // of every type are returned.
        val query = buildSelectQuery(sendLogType)

        var cursor: Cursor? = null
        var sendLogDataList: MutableList<SendLogData>? = null
        try {
            cursor = query2(query)

            // No matching rows yields null rather than an empty list.
            if (!cursor!!.moveToFirst()) {
                return sendLogDataList
            }

            val size = cursor.count
            if (size != 0) {
                sendLogDataList = ArrayList()
                // moveToFirst has already placed the cursor on the first row. Each pass reads the
                // current row and then advances, so count passes cover every row exactly once.
                for (idx in 0 until size) {
                    val sendLogData = SendLogData()
                    // 値をセットする
                    sendLogData.id = cursor.getInt(cursor.getColumnIndex("_id"))
                    sendLogData.sendLog = cursor.getString(cursor.getColumnIndex("_send_log"))
                    sendLogData.sendLogType = cursor.getString(cursor.getColumnIndex("_send_log_type"))
                    sendLogDataList.add(sendLogData)

                    cursor.moveToNext()
                }
                return sendLogDataList
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    fun deleteById(id: Long) {
        val sql = StringBuilder(deleteSql())
                .append(" WHERE ")
                .append("_id")
                .append(" = ?;")
                .toString()

        var statement: SQLiteStatement? = null
        try {
            statement = database.compileStatement(sql)
            // Index 1 is the single ? placeholder. Binding keeps the id out of the SQL text.
            statement!!.bindLong(1, id)
            statement.execute()
        } finally {
            statement?.close()
        }
    }

    fun deleteBeforeDate(date: String) {
        // Removes rows whose _created is at or before date, inclusive. SQLite compares the stored
        // values, so when _created holds text, the argument needs the same format for the order to
        // be chronological.
        val sql = StringBuilder(deleteSql())
                .append(" WHERE ")
                .append("_created")
                .append(" <= ")
                .append(DatabaseUtils.sqlEscapeString(date))
                .append(";")
                .toString()

        var statement: SQLiteStatement? = null
        try {
            statement = database.compileStatement(sql)
            statement!!.execute()
        } finally {
            statement?.close()
        }
    }

    fun getAll(): ArrayList<SendLogData>? {
        val query = StringBuilder()
                .append(selectAllSql())
                .append(";")
                .toString()

        var cursor: Cursor? = null
        val sendLogDataList = ArrayList<SendLogData>()
        try {
            cursor = query2(query)

            // An empty table gives the empty list here, whereas getByType gives null.
            if (!cursor!!.moveToFirst()) {
                return sendLogDataList
            }

            val size = cursor.count
            if (size != 0) {
                for (idx in 0 until size) {
                    val sendLogData = SendLogData()
                    // 値をセットする
                    sendLogData.id = cursor.getInt(cursor.getColumnIndex("_id"))
                    sendLogData.sendLog = cursor.getString(cursor.getColumnIndex("_send_log"))
                    sendLogData.sendLogType = cursor.getString(cursor.getColumnIndex("_send_log_type"))
                    // Only this reader fills faultCount.
                    sendLogData.faultCount = cursor.getInt(cursor.getColumnIndex("_send_log_fault_count"))
                    sendLogDataList.add(sendLogData)
                    cursor.moveToNext()
                }
                return sendLogDataList
            }
        } finally {
            cursor?.close()
        }
        return null
    }

}
