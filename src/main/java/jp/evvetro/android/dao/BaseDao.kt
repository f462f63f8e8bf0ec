/*
 * Base class for table DAOs, bound to one SQLiteDatabase and one table name. The batch methods
 * compile a single statement and turn each row into text. They then append metadata (_created on
 * insert, _update_class, _modified), bind everything as strings by 1-based position and execute
 * once per row. insertTransaction and updateDeleteTransaction wrap the batch in a transaction, so
 * any failure rolls back every row; insertStatement opens none. The ContentValues insert and
 * update add the same metadata columns, and the SQL prefix builders give subclasses the start of
 * each statement to extend.
 */
package jp.evvetro.android.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil

abstract class BaseDao protected constructor(private val db: SQLiteDatabase, protected val tableName: String) {

    protected val database: SQLiteDatabase
        get() = db

    /**
     * No transaction is opened here, so in SQLite's autocommit mode each row is committed on its
     * own unless the caller already holds a transaction. The SQL needs one placeholder per row
     * value plus three for the metadata.
     */
    protected fun insertStatement(sql: String, valuesList: List<List<Any?>>, classObj: Any) {
        var sqLiteStatement: SQLiteStatement? = null
        try {
            sqLiteStatement = db.compileStatement(sql)

            for (valueList in valuesList) {
                // appendMetadata adds to a copy of the row as text (null as ""), then the three
                // metadata values.
                val values = appendMetadata(asText(valueList), classObj, true)
                // SQLite bind indexes start at 1, hence values[i - 1]; a row of 8 values plus 3
                // metadata values binds indexes 1 to 11.
                for (i in 1..values.size) {
                    var value: String? = values[i - 1]
                    if (value == null) {
                        value = ""
                    }
                    sqLiteStatement!!.bindString(i, value)
                }
                sqLiteStatement!!.executeInsert()
            }

        } catch (e: Exception) {
            LogUtil.logException("[PPBaseDAO][insertStatement] : " + e.message, e)
            // Rethrown after logging; the finally block still closes the compiled statement.
            throw e

        } finally {
            if (sqLiteStatement != null) {
                sqLiteStatement.close()
            }
        }
    }

    protected fun insertTransaction(sql: String, valuesList: List<List<Any?>>, classObj: Any) {
        // The transaction begins before compiling so the endTransaction in finally always has a
        // matching begin, even if compileStatement throws.
        db.beginTransaction()

        var sqLiteStatement: SQLiteStatement? = null
        try {
            sqLiteStatement = db.compileStatement(sql)

            for (valueList in valuesList) {
                val values = appendMetadata(asText(valueList), classObj, true)
                for (i in 1..values.size) {
                    var value: String? = values[i - 1]
                    if (value == null) {
                        value = ""
                    }
                    sqLiteStatement!!.bindString(i, value)
                }
                sqLiteStatement!!.executeInsert()
            }
            // Marked successful only after every row has executed; without this call,
            // endTransaction rolls everything back.
            db.setTransactionSuccessful()

        } catch (e: Exception) {
            LogUtil.logException("[PPBaseDAO][insertTransaction] : " + e.message, e)
            throw e

        } finally {
            sqLiteStatement?.close()
            db.endTransaction()
        }
    }

    /**
     * Bind order per row is the condition values, then _update_class and _modified (no _created),
     * then updateVal[i]. For example, condition [id] with updateVal [x, y] binds id, class,
     * modified, x, y, so the SQL's placeholders must follow that order. A non-empty updateVal
     * needs at least as many rows as innerCondition, or the index lookup throws and the whole
     * batch rolls back.
     */
    protected fun updateDeleteTransaction(sql: String, innerCondition: List<List<Any?>>, classObj: Any, updateVal: List<List<Any?>>?) {
        db.beginTransaction()

        var sqLiteStatement: SQLiteStatement? = null
        try {
            sqLiteStatement = db.compileStatement(sql)

            for (i in innerCondition.indices) {
                val condition = innerCondition[i]

                var values = appendMetadata(asText(condition), classObj, false)
                // A null or empty updateVal binds only the condition and metadata values.
                if (updateVal != null && !updateVal.isEmpty()) {
                    values.addAll(asText(updateVal[i]))
                }

                for (j in 1..values.size) {
                    var value: String? = values[j - 1]
                    if (value == null) {
                        value = ""
                    }
                    sqLiteStatement!!.bindString(j, value)
                }
                sqLiteStatement!!.executeUpdateDelete()
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // Failures are logged and rethrown; endTransaction then rolls back every row.
            LogUtil.logException("[PPBaseDAO][updateDeleteTransaction] : " + e.message, e)
            throw e

        } finally {
            sqLiteStatement?.close()
            db.endTransaction()
        }
    }

    /**
     * Adds _created, _update_class and _modified to the caller's ContentValues, then returns the
     * new row id, or -1 as SQLiteDatabase.insert reports on failure.
     */
    protected fun insert(values: ContentValues, classObj: Any): Long {
        addMetadata(values, classObj, true)
        return db.insert(tableName, null, values)
    }

    /**
     * Stamps only _update_class and _modified, logs the values and each where argument, and
     * returns the number of rows changed.
     */
    protected fun update(values: ContentValues, whereClause: String, whereArgs: Array<String>, classObj: Any): Long {
        addMetadata(values, classObj, false)

        LogUtil.logInfo("update tableName: " + tableName + " values: " + values + " whereClause: " + whereClause
                + " args_no: " + whereArgs.size)
        for (i in whereArgs.indices) {
            LogUtil.logInfo("update args i: " + i + " val: " + whereArgs[i])
        }
        return db.update(tableName, values, whereClause, whereArgs).toLong()
    }

    /**
     * No bind arguments are passed, and the caller must close the returned cursor.
     */
    protected fun query2(query: String): Cursor {
        val cursor: Cursor
        cursor = db.rawQuery(query, null)
        return cursor
    }

    /**
     * A null whereClause makes SQLiteDatabase.delete remove every row; the row count is returned.
     */
    protected fun delete2(whereClause: String?, whereArgs: Array<String>?): Long {
        return db.delete(tableName, whereClause, whereArgs).toLong()
    }

    /**
     * Each timestamp calls formatNow on its own, so _created and _modified can differ by a few
     * milliseconds.
     */
    private fun addMetadata(values: ContentValues, classObj: Any, isInsert: Boolean) {
        if (isInsert) {
            values.put("_created", DateUtil.formatNow("yyyy/MM/dd HH:mm:ss.SSS"))
        }
        values.put("_update_class", classObj.toString())
        values.put("_modified", DateUtil.formatNow("yyyy/MM/dd HH:mm:ss.SSS"))
    }

    /**
     * The table name is concatenated straight into the SQL, and subclasses append the rest of the
     * statement.
     */
    fun selectAllSql(): String {
        return "SELECT * FROM " + tableName
    }

    fun insertSql(): String {
        return "INSERT INTO " + tableName
    }

    fun deleteSql(): String {
        return "DELETE FROM " + tableName
    }

    fun updateSql(): String {
        return "UPDATE " + tableName
    }

    /**
     * The query yields a single COUNT row, with the table name placed inside the quoted literal.
     */
    fun tableExistsSql(): String {
        return "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + tableName + "';"
    }

    /**
     * The columns every table has (AbstractPpDatabaseHelper.CommonSql).
     */
    object Columns {
        const val COLUMN_ID = "_id"
        const val COLUMN_NG_FLAG = "_ng_flag"
        const val COLUMN_UPDATE_CLASS = "_update_class"
        const val COLUMN_CREATED = "_created"
        const val COLUMN_MODIFIED = "_modified"
    }

    companion object {

        /** A row's values as the text they are bound as; null becomes "". */
        private fun asText(valueList: List<Any?>): MutableList<String> {
            return valueList.mapTo(ArrayList()) { it?.toString() ?: "" }
        }

        // Adds _created (insert only), _update_class and _modified in bind order
        fun appendMetadata(valueList: MutableList<String>, classObj: Any, isInsert: Boolean): MutableList<String> {
            // The passed list is grown in place and also returned, and formatNow's result is
            // asserted non-null.
            if (isInsert) {
                valueList.add(DateUtil.formatNow("yyyy/MM/dd HH:mm:ss.SSS")!!)
            }
            valueList.add(classObj.toString())
            valueList.add(DateUtil.formatNow("yyyy/MM/dd HH:mm:ss.SSS")!!)
            return valueList
        }
    }
}
