/*
 * Sets up the SQLite file for queued send logs: a single send_log_data table holding each log's
 * text, its type and a failure count. onCreate builds that table from createSendLogTableSql, and
 * getOrCreate returns one shared helper, created only after the directory check for the same path
 * succeeds.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.util.LogUtil

internal class SendLogDbHelper private constructor(context: Context) :
    AbstractPpDatabaseHelper(context, "/ppsdk2/db/sendLog.ppdb", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(createSendLogTableSql())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Only logs both version numbers; the schema is left as it is.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.logInfo("[PPSendLogDataBaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion)
    }

    /**
     * 送信ログテーブルのSQL
     *
     * @return Table SQL
     */
    private fun createSendLogTableSql(): String {
        // Rows inserted without _send_log_fault_count get 0, because with INTEGER affinity SQLite
        // stores the quoted default '0' as the integer 0.
        val createSendLogTableSql: String = "CREATE TABLE " + "send_log_data" +
                " ( " + AbstractPpDatabaseHelper.getPrimaryKeyColumnSql() +
                "_send_log TEXT NOT NULL, " +
                "_send_log_type TEXT NOT NULL, " +
                "_send_log_fault_count INTEGER NOT NULL DEFAULT '0', " +
                AbstractPpDatabaseHelper.getCommonColumnsSql() + " )" + "; "
        return createSendLogTableSql
    }

    companion object {
        private var instance: SendLogDbHelper? = null

        /**
         * Because the method is synchronized, concurrent first calls create at most one helper. It
         * returns null while the directory check fails.
         */
        @Synchronized
        fun getOrCreate(context: Context): SendLogDbHelper? {
            if (instance == null && AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/sendLog.ppdb")) {
                instance = SendLogDbHelper(context)
            }
            return instance
        }
    }
}
