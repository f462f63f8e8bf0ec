/*
 * Stores and reads rows of the notification_data table, keyed by a notice id. Each public method
 * wraps a private SQL-building helper in an anonymous DatabaseRetry. Its execute logs any
 * exception with a bracketed method tag and rethrows it. A safe cast then turns the
 * executeWithRetry result into the public return type. Reads build a SELECT with the id escaped as
 * a literal, inserts and updates pass a parameterized statement with one list of string bind
 * values per entity to base-class transaction helpers, and the opened-count update goes through
 * ContentValues.
 */
package jp.evvetro.android.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.data.entity.NotificationDataEntity
import jp.evvetro.android.util.LogUtil

/**
 * Hands the table name notification_data to BaseDao; the SQL prefixes and the query, update and
 * transaction helpers used below are called on this instance without being declared in this class.
 */
internal class NotificationDataDao(dbArg: SQLiteDatabase) : BaseDao(dbArg, "notification_data") {

    /**
     * Maps the first row whose notice id matches into a new entity, or returns null when no row
     * matches.
     */
    private fun selectByNoticeId(noticeId: String): NotificationDataEntity? {
        var ret: NotificationDataEntity? = null
        val sql = StringBuilder(selectAllSql())
        sql.append(" WHERE ")
        sql.append(Columns.COLUMN_NOTIFICATION_ID)
        sql.append(" = ")
        // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so ab'c
        // becomes 'ab''c' and cannot close the literal early.
        sql.append(DatabaseUtils.sqlEscapeString(noticeId))
        sql.append(";")
        var c: Cursor? = null
        try {
            c = query2(sql.toString())
            // moveToFirst is false for an empty result, which leaves ret null; when several rows
            // share the id, only the first is read.
            if (c!!.moveToFirst()) {
                if (c.count != 0) {
                    ret = NotificationDataEntity()
                    // Each column index is looked up by name, so the mapping does not depend on
                    // the column order that selectAllSql produces.
                    ret.setId(c.getInt(c.getColumnIndex(BaseDao.Columns.COLUMN_ID)))
                    ret.setNoticeId(c.getString(c.getColumnIndex(Columns.COLUMN_NOTIFICATION_ID)))
                    ret.setNotifiedCount(c.getInt(c.getColumnIndex(Columns.COLUMN_NOTIFIED_COUNT)))
                    ret.setTagId(c.getString(c.getColumnIndex(Columns.COLUMN_TAG_ID)))
                    ret.setNotifiedTime(c.getString(c.getColumnIndex(Columns.COLUMN_NOTIFIED_TIME)))
                    ret.setResetTime(c.getString(c.getColumnIndex(Columns.COLUMN_RESET_TIME)))
                    ret.setOpenedCount(c.getInt(c.getColumnIndex(Columns.COLUMN_OPENED_COUNT)))
                    ret.setCreated(c.getString(c.getColumnIndex(BaseDao.Columns.COLUMN_CREATED)))
                    ret.setModified(c.getString(c.getColumnIndex(BaseDao.Columns.COLUMN_MODIFIED)))
                    ret.setNgFlag(c.getInt(c.getColumnIndex(BaseDao.Columns.COLUMN_NG_FLAG)))
                    ret.setUpdateClass(c.getString(c.getColumnIndex(BaseDao.Columns.COLUMN_UPDATE_CLASS)))
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a getter throws partway through the
            // mapping.
            if (c != null) {
                c.close()
            }
        }
        return ret
    }

    fun getNotificationData(noticeID: String): NotificationDataEntity? {
        // executeWithRetry returns Any?, so the as? cast yields null for any result that is not a
        // NotificationDataEntity.
        return object : DatabaseRetry() {
            override fun execute(): Any? {
                try {
                    return selectByNoticeId(noticeID)
                } catch (e: Exception) {
                    // Rethrowing after logging lets executeWithRetry see the failure instead of
                    // receiving a value from execute.
                    val msg = "[PPNotificationDataDAO][getNotificationDataWithNoticeID] : " + e.message
                    LogUtil.logException(msg, e)
                    throw e
                }
            }
        }.executeWithRetry() as? NotificationDataEntity
    }

    /**
     * Builds a single INSERT statement and one bind list per entity, then sends every row to
     * insertTransaction in one call.
     */
    private fun insertEntityRows(ndEntityList: List<NotificationDataEntity>) {
        val sql = StringBuilder(insertSql())
        sql.append(" (")
        sql.append(Columns.COLUMN_NOTIFICATION_ID)
        sql.append(",")
        sql.append(Columns.COLUMN_NOTIFIED_COUNT)
        sql.append(",")
        sql.append(Columns.COLUMN_TAG_ID)
        sql.append(",")
        sql.append(Columns.COLUMN_NOTIFIED_TIME)
        sql.append(",")
        sql.append(Columns.COLUMN_RESET_TIME)
        sql.append(",")
        sql.append(Columns.COLUMN_OPENED_COUNT)
        sql.append(",")
        sql.append(BaseDao.Columns.COLUMN_NG_FLAG)
        sql.append(",")
        sql.append(BaseDao.Columns.COLUMN_CREATED)
        sql.append(",")
        sql.append(BaseDao.Columns.COLUMN_UPDATE_CLASS)
        sql.append(",")
        sql.append(BaseDao.Columns.COLUMN_MODIFIED)
        sql.append(")")
        // Placeholders follow the column list above, so each bind list must keep that same order.
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?);")

        val bindParamsList = ArrayList<ArrayList<String>>()
        for (ndEntity in ndEntityList) {
            val insertlist = ArrayList<String>()
            insertlist.add(ndEntity.getNoticeId())
            // Bind values are strings, so numeric counts are converted: a notified count of 3 is
            // bound as "3".
            insertlist.add(ndEntity.getNotifiedCount().toString())
            insertlist.add(ndEntity.getTagId())
            insertlist.add(ndEntity.getNotifiedTime())
            insertlist.add(ndEntity.getResetTime())
            insertlist.add(ndEntity.getOpenedCount().toString())
            insertlist.add("1") // insert時はng_flagを1固定値とする
            bindParamsList.add(insertlist)
        }

        // javaClass here is NotificationDataDao, whose canonical name is its fully qualified class
        // name.
        insertTransaction(sql.toString(), bindParamsList, javaClass.canonicalName!!)
    }

    /**
     * Returns true only when the insert finishes without throwing; a null or non-Boolean result
     * from executeWithRetry becomes false through the elvis operator.
     */
    fun registerNotificationData(ndEntityList: List<NotificationDataEntity>): Boolean {
        return object : DatabaseRetry() {
            override fun execute(): Any? {
                try {
                    insertEntityRows(ndEntityList)
                } catch (e: Exception) {
                    val msg = "[PPNotificationDataDAO][registerNotificationDataTransaction] : " + e.message
                    LogUtil.logException(msg, e)
                    throw e
                }

                return true
            }
        }.executeWithRetry() as? Boolean ?: false
    }

    /**
     * Builds an UPDATE that rewrites a row's fields, matched by notice id, and also builds a
     * second list holding only each entity's notice id for updateDeleteTransaction.
     */
    private fun updateEntityRows(ndEntityList: List<NotificationDataEntity>) {
        // UPDATE
        //  notification_data
        // SET ・・・
        //  _notification_id = ?,
        //  _notified_count = ?,
        //  _tag_id = ?,
        //  _notified_time = ?,
        //  _reset_time = ?,
        //  _opened_count = ?,
        //  _update_class = ?,
        //  _modified = ?
        // WHERE
        //  _notification_id = ?
        // ;

        val sql = StringBuilder(updateSql())
        sql.append(" SET ")
        sql.append(Columns.COLUMN_NOTIFICATION_ID)
        sql.append(" = ?,")
        sql.append(Columns.COLUMN_NOTIFIED_COUNT)
        sql.append(" = ?,")
        sql.append(Columns.COLUMN_TAG_ID)
        sql.append(" = ?,")
        sql.append(Columns.COLUMN_NOTIFIED_TIME)
        sql.append(" = ?,")
        sql.append(Columns.COLUMN_RESET_TIME)
        sql.append(" = ?,")
        sql.append(Columns.COLUMN_OPENED_COUNT)
        sql.append(" = ?,")
        sql.append(BaseDao.Columns.COLUMN_UPDATE_CLASS)
        sql.append(" = ?,")
        sql.append(BaseDao.Columns.COLUMN_MODIFIED)
        // The WHERE clause reuses the notice id column, so the placeholder after it takes the id
        // that selects the row being rewritten.
        sql.append(" = ?")
        sql.append(" WHERE ")
        sql.append(Columns.COLUMN_NOTIFICATION_ID)
        sql.append(" = ?")
        sql.append(";")

        val bindParamsList = ArrayList<ArrayList<String>>()
        val deleteBindParamsList = ArrayList<ArrayList<String>>()
        // Both lists grow in the same loop, so index i in each list refers to the same entity.
        for (ndEntity in ndEntityList) {
            val updateList = ArrayList<String>()
            updateList.add(ndEntity.getNoticeId())
            updateList.add(ndEntity.getNotifiedCount().toString())
            updateList.add(ndEntity.getTagId())
            updateList.add(ndEntity.getNotifiedTime())
            updateList.add(ndEntity.getResetTime())
            updateList.add(ndEntity.getOpenedCount().toString())
            bindParamsList.add(updateList)

            val deleteList = ArrayList<String>()
            deleteList.add(ndEntity.getNoticeId())
            deleteBindParamsList.add(deleteList)
        }

        updateDeleteTransaction(sql.toString(), bindParamsList, javaClass.canonicalName!!, deleteBindParamsList)
    }

    /**
     * Returns true when updateEntityRows finishes without throwing; any other outcome returned by
     * executeWithRetry becomes false.
     */
    fun updateNotificationDataTransaction(ndEntityList: List<NotificationDataEntity>): Boolean {
        return object : DatabaseRetry() {
            override fun execute(): Any? {
                try {
                    updateEntityRows(ndEntityList)
                } catch (e: Exception) {
                    val msg = "[PPNotificationDataDAO][updateTransactionNotificationData] : " + e.message
                    LogUtil.logException(msg, e)
                    throw e
                }

                return true
            }
        }.executeWithRetry() as? Boolean ?: false
    }

    /**
     * Changes only _opened_count, on rows whose notice id equals the entity's. The id is passed as
     * a selection argument rather than spliced into the text, and the Long from update is
     * returned.
     */
    private fun updateOpenedCountRow(ndEntity: NotificationDataEntity): Long {
        val values = ContentValues()
        values.put(Columns.COLUMN_OPENED_COUNT, ndEntity.getOpenedCount())
        val selection = StringBuilder()
                .append(Columns.COLUMN_NOTIFICATION_ID)
                .append(" = ?")
                .toString()
        val selectionArgs = arrayOf(ndEntity.getNoticeId())
        return update(values, selection, selectionArgs, javaClass.canonicalName!!)
    }

    fun updateNotificationOpenedCount(ndEntity: NotificationDataEntity): Boolean {
        return object : DatabaseRetry() {
            override fun execute(): Any? {
                try {
                    // The Long from updateOpenedCountRow is discarded, so true is returned even if
                    // no row matched the notice id.
                    updateOpenedCountRow(ndEntity)
                } catch (e: Exception) {
                    val msg = "[PPNotificationDataDAO][updateNotificationOpenedCount] : " + e.message
                    LogUtil.logException(msg, e)
                    throw e
                }

                return true
            }
        }.executeWithRetry() as? Boolean ?: false
    }

    /**
     * Column names for this table, used by every SQL builder and cursor lookup here; shared
     * columns such as id and created are taken from BaseDao.Columns instead.
     */
    object Columns {
        const val COLUMN_NOTIFICATION_ID = "_notification_id"
        const val COLUMN_NOTIFIED_COUNT = "_notified_count"
        const val COLUMN_TAG_ID = "_tag_id"
        const val COLUMN_NOTIFIED_TIME = "_notified_time"
        const val COLUMN_RESET_TIME = "_reset_time"
        const val COLUMN_OPENED_COUNT = "_opened_count"
    }
}
