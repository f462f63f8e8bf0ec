/*
 * Stores session records in session_data. saveAll applies a mixed batch of saves and deletes
 * inside one database transaction, choosing by each pair's Boolean. getAll reads every row back
 * into SessionData. The related-type-key list is stored as one comma-joined string and split again
 * on read, so both methods must agree on that format. A null session id or a null list is stored
 * as an empty string.
 */
package jp.evvetro.android.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Pair
import jp.evvetro.android.data.entity.SessionData
import jp.evvetro.android.util.LogUtil

class SessionDao : BaseDao {

    internal constructor(dbArg: SQLiteDatabase) : super(dbArg, "session_data")

    /**
     * セッション情報を保存または削除する
     *
     * @param dataList 保存(true)または削除(false)するセッション情報のリスト
     */
    fun saveAll(dataList: List<Pair<Boolean, SessionData>>) {

        // setTransactionSuccessful is reached only after every pair is handled. If an exception
        // occurs part-way, endTransaction rolls back all earlier inserts and deletes in the batch.
        database.beginTransaction()

        try {

            for (row in dataList) {
                // Pairs with a null side or a null typeKey are skipped without failing the batch.
                if (null == row.first || null == row.second) {
                    continue
                }

                val sessionData = row.second
                if (null == sessionData.typeKey) {
                    continue
                }

                val isTransactionFin: Boolean = row.first

                if (isTransactionFin) {
                    // 保存処理 INSERT OR REPLACE

                    val values = ContentValues()
                    // tagFlag is stored as 1 or 0. The delete branch binds the same encoding, and
                    // getAll compares against 1.
                    values.put("_tag_flag", if (sessionData.tagFlag) 1 else 0)
                    values.put("_type", sessionData.type)
                    values.put("_type_key", sessionData.typeKey)
                    values.put("_session_id", if (null != sessionData.sessionId) sessionData.sessionId else "")
                    values.put("_start_time", sessionData.startTime)
                    values.put("_last_update_time", sessionData.lastUpdateTime)
                    // The list is joined with commas, e.g. [a, b] becomes "a,b". A key that itself
                    // contains a comma comes back from getAll as two keys.
                    values.put("_relat_type_key_list",
                            if (null != sessionData.relatTypeKeyList)
                                TextUtils.join(",", sessionData.relatTypeKeyList!!)
                            else
                                "")

                    // With CONFLICT_REPLACE, a row that clashes on a unique or primary-key
                    // constraint is deleted and this one inserted. Saving the same session again
                    // overwrites the stored row.
                    database.insertWithOnConflict(
                            tableName,
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE)
                } else {
                    // 削除処理
                    val whereStr = "_tag_flag = ? AND _type = ? AND _type_key = ?"

                    // A delete matches on tag flag, type and type key together; session id and
                    // times play no part. type is bound as its decimal text.
                    val whereArgs = arrayOf(
                            if (sessionData.tagFlag) "1" else "0",
                            sessionData.type.toString(),
                            sessionData.typeKey)

                    LogUtil.logInfo("whereStr:" + whereStr)

                    database.delete(
                            tableName,
                            whereStr,
                            whereArgs)
                }
            }

            database.setTransactionSuccessful()
        } finally {
            // endTransaction is called only while a transaction is still open on this database.
            if (database.inTransaction()) {
                database.endTransaction()
            }
        }
    }

    /**
     * セッション情報を全て取得する
     *
     * @return セッション情報リスト
     */
    fun getAll(): List<SessionData> {
        var cursor: Cursor? = null
        val sessionList = ArrayList<SessionData>()
        try {
            // All-null arguments select every column of every row, with no ORDER BY.
            cursor = database.query(
                    tableName,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null)

            // moveToFirst guards the do-while, so an empty table yields the empty list.
            if (cursor!!.moveToFirst()) {
                do {
                    val sessionData = SessionData()

                    sessionData.sessionId = cursor.getString(cursor.getColumnIndex("_session_id"))
                    sessionData.type = cursor.getInt(cursor.getColumnIndex("_type"))
                    sessionData.typeKey = cursor.getString(cursor.getColumnIndex("_type_key"))
                    sessionData.tagFlag = cursor.getInt(cursor.getColumnIndex("_tag_flag")) == 1
                    sessionData.startTime = cursor.getString(cursor.getColumnIndex("_start_time"))
                    sessionData.lastUpdateTime = cursor.getString(cursor.getColumnIndex("_last_update_time"))

                    val relatOminiType = cursor.getString(cursor.getColumnIndex("_relat_type_key_list"))
                    // An empty string, which saveAll writes for a null list, leaves
                    // relatTypeKeyList at the value SessionData starts with.
                    if (!(null == relatOminiType || "" == relatOminiType)) {
                        // Trailing empty pieces are dropped after the split, e.g. "a,b," gives [a,
                        // b], while "a,,b" keeps the middle empty entry as [a, , b].
                        val convert: List<String> = relatOminiType.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        val list: ArrayList<String> = ArrayList(convert)
                        sessionData.relatTypeKeyList = list
                    }

                    sessionList.add(sessionData)

                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }
        return sessionList
    }

}
