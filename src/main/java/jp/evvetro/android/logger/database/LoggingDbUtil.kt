/*
 * Stores, reads and deletes log rows in the tn_logging table opened through LoggingDatabaseHelper.
 * Every database access takes the shared lock, opens a fresh helper, runs one statement and closes
 * the helper in finally, so accesses through this object never run at the same time. insertLog
 * stamps rows with created, which fetchLogsBefore and deleteLogsBefore compare against;
 * deleteLogsByIds removes rows by id. Exceptions are logged and reported through LogCreateHandler
 * rather than thrown to the caller.
 */
package jp.evvetro.android.logger.database

import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import android.util.Pair
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.logging.DebugLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

internal object LoggingDbUtil {

    /**
     * SQLiteダイレクト参照用ロック
     */
    private val lock: Any = Object()

    /**
     * Splits the list into consecutive chunks of at most 999 elements, keeping their order; for
     * example 2500 ids give ceil(2500/999) = 3 chunks covering indexes 0–998, 999–1997 and
     * 1998–2499, sized 999, 999 and 502. An empty list gives no chunks.
     */
    private fun <T> splitIntoChunks(array: List<T>): ArrayList<ArrayList<T>> {
        val chunkedArray: ArrayList<ArrayList<T>> = ArrayList()

        // ラウンドアップでループ処理数を取得
        val loopCount: Int = ceil((array.size.toDouble() / 999)).toInt()

        for (i in 0 until loopCount) {
            val startIndex: Int = 999 * i
            val endIndex: Int = minOf(
                999 * (i + 1),
                array.size
            )
            // subList is only a view of the input list, so each range is copied into its own
            // ArrayList.
            val rangeArray: ArrayList<T> = ArrayList(array.subList(startIndex, endIndex))
            chunkedArray.add(rangeArray)
        }

        DebugLogger.instance.log("[PPLoggerLoggingDBUtil][splitSQLiteLimitArray] 分割数: ${chunkedArray.size}");
        return chunkedArray
    }

    /**
     * Adds one row with the given detail and the current time as created; id comes from the
     * table's autoincrement and sended is not set.
     */
    fun insertLog(context: Context, detail: String) {
        synchronized(lock) {
            var helper: LoggingDatabaseHelper? = null
            try {
                helper = LoggingDatabaseHelper(context)
                // The yyyy-MM-dd HH:mm:ss form has fixed width and puts the largest unit first, so
                // comparing these strings as text orders them by time, which the < checks in
                // fetchLogsBefore and deleteLogsBefore rely on.
                val afterFormat = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH
                )
                val date = Date()
                helper.writableDatabase.execSQL(
                    "INSERT INTO " + "tn_logging" + " (" + "detail"
                            + "," + "created"
                            + ") values (?,?)",
                    arrayOf(detail, afterFormat.format(date))
                )
            }catch (e: Exception) {
                DebugLogger.instance.logTaggedError("LD", "exception", e);
                LogCreateHandler.createErrorLog(
                    context, ExceptionConverter.fromThrowable(e))
            } finally {
                try {
                    helper?.close()
                } catch (e: Exception) {
                    DebugLogger.instance.logTaggedError("PPLC",
                        "Exception", e
                    )
                }
            }
        }
    }

    /**
     * Returns id and detail of every row whose created is strictly earlier than time, at
     * one-second resolution, in cursor order. The list is empty when no row matches and null when
     * the helper or query fails before the list is made; if reading fails later, it holds only the
     * rows read so far.
     */
    fun fetchLogsBefore(context: Context, time: Date): List<Pair<Long, String?>>? {
        val lastRequestFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        synchronized(lock) {
            // クエリ実行前に失敗した場合は null を返す
            var logList: MutableList<Pair<Long, String?>>? = null
            var cursor: Cursor? = null
            var helper: LoggingDatabaseHelper? = null
            try {
                helper = LoggingDatabaseHelper(context)
                cursor = helper.readableDatabase.rawQuery(
                    "SELECT " + "id" + "," + "detail"
                            + " FROM " + "tn_logging" + " WHERE "
                            + "created" + " < ?",
                    arrayOf(lastRequestFormat.format(time))
                )
                logList = ArrayList()
                if (cursor.moveToFirst()) {
                    do {
                        val id = cursor.getLong(cursor.getColumnIndex("id"))
                        val detail = cursor.getString(cursor.getColumnIndex("detail"))
                        logList.add(Pair(id, detail))
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                DebugLogger.instance.logTaggedError("LD", "exception", e);
                LogCreateHandler.createErrorLog(
                    context, ExceptionConverter.fromThrowable(e))
            } finally {
                try {
                    cursor?.close()
                    helper?.close()
                } catch (e: Exception) {
                    DebugLogger.instance.logTaggedError("PPLC",
                        "Exception", e
                    )
                }
            }
            return logList
        }
    }

    /**
     * Deletes the given ids with one IN clause, binding one ? per id; deleteLogsByIds keeps each
     * list at 999 ids or fewer. An empty list returns before touching the database.
     */
    private fun deleteLogBatch(context: Context, batchIdArray: List<Long>) {
        if (batchIdArray.isEmpty()) return

        DebugLogger.instance.log("[PPLoggerLoggingDBUtil][deleteLogByLimitedIdList] 削除数: ${batchIdArray.size}")
        val args = Array(batchIdArray.size) { "?" }
        val whereInList = TextUtils.join(",", args)

        synchronized(lock) {
            var helper: LoggingDatabaseHelper? = null
            try {
                helper = LoggingDatabaseHelper(context)
                helper.writableDatabase.execSQL(
                    String.format("DELETE  FROM tn_logging WHERE id in  (%s)", whereInList),
                    batchIdArray.toTypedArray()
                )
            } catch (e: Exception) {
                DebugLogger.instance.logTaggedError("LD", "exception", e);
                LogCreateHandler.createErrorLog(
                    context, ExceptionConverter.fromThrowable(e))
            } finally {
                try {
                    helper?.close()
                } catch (e: Exception) {
                    DebugLogger.instance.logTaggedError("PPLC",
                        "Exception", e
                    )
                }
            }
        }
    }

    /**
     * Lists over 999 ids are deleted chunk by chunk, each chunk in its own locked call, so another
     * access may run between chunks and a failing chunk does not stop the later ones.
     */
    fun deleteLogsByIds(context: Context, idList: List<Long>) {
        if (999 < idList.size) {
            // SQLite のサイズリミットを超えてしまう場合は分割して再度実行
            DebugLogger.instance.log("[PPLoggerLoggingDBUtil][deleteLogByIdList] 分割して削除: ${idList.size}")
            val splitList = splitIntoChunks(idList)
            for (chunk in splitList) {
                deleteLogBatch(context, chunk)
            }
        } else {
            deleteLogBatch(context, idList)
        }
    }

    /**
     * Removes every row created strictly before time, formatted the same way as in insertLog; rows
     * stamped with the same second as time are kept.
     */
    fun deleteLogsBefore(context: Context, time: Date) {
        val lastRequestFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        synchronized(lock) {
            var helper: LoggingDatabaseHelper? = null
            try {
                helper = LoggingDatabaseHelper(context)
                helper.writableDatabase.execSQL(
                    "DELETE  FROM " + "tn_logging" + " WHERE "
                            + "created" + " <  ?",
                    arrayOf(lastRequestFormat.format(time))
                )
                DebugLogger.instance.logTagged("LDU", "sql:" + "DELETE  FROM " + "tn_logging" + " WHERE "
                        + "created" + " <  ?" + " arg:" + lastRequestFormat.format(time));
            } catch (e: Exception) {
                DebugLogger.instance.logTaggedError("LD", "exception", e);
                LogCreateHandler.createErrorLog(
                    context, ExceptionConverter.fromThrowable(e))
            } finally {
                try {
                    helper?.close()
                } catch (e: Exception) {
                    DebugLogger.instance.logTaggedError("PPLC",
                        "Exception", e
                    )
                }
            }
        }
    }
}
