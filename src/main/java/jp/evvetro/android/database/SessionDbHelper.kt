/*
 * Sets up the SQLite file for session records: a single session_data table with one row per tag
 * flag, type and type key, holding a session id, start and last-update times, and a related key
 * list. onCreate creates the table, and getOrCreate returns one shared helper, created under a
 * lock once the directory check for the same path succeeds.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.util.LogUtil

internal class SessionDbHelper private constructor
    (context: Context) :
    AbstractPpDatabaseHelper(context, "/ppsdk2/db/session.ppdb", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(createSessionTableSql())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    // Only logs the two versions; existing tables stay untouched.
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.logInfo("[PPSessionDatabaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion)
    }

    /**
     * セッションテーブルのSQL
     *
     * @return Table SQL
     */
    private fun createSessionTableSql(): String {
        // Unlike the other tables, this one uses neither getPrimaryKeyColumnSql nor
        // getCommonColumnsSql. The composite key makes (_tag_flag, _type, _type_key) unique, so a
        // plain insert of a second row with, say, (1, 2, 'x') fails. Only the two time columns and
        // the key list may be null.
        val createSessionTableSql =
            "CREATE TABLE " + "session_data" +
                    " ( " +
                    "_tag_flag" + " INTEGER NOT NULL, " +
                    "_type" + " INTEGER NOT NULL, " +
                    "_type_key" + " TEXT NOT NULL, " +
                    "_session_id" + " TEXT NOT NULL, " +
                    "_start_time" + " TEXT , " +
                    "_last_update_time" + " TEXT, " +
                    "_relat_type_key_list" + " TEXT, " +
                    " PRIMARY KEY ( " +
                    "_tag_flag" + "," + "_type" + "," + "_type_key" +
                    " ) ); "
        return createSessionTableSql
    }

    companion object {
        private var instance: SessionDbHelper? = null

        /**
         * シングルトンオブジェクト得るためのメソッド
         *
         * @param context
         * @return 本クラスのインスタンス
         */
        @Synchronized
        fun getOrCreate(context: Context): SessionDbHelper? {
            if (instance == null && AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/session.ppdb")) {
                instance = SessionDbHelper(context)
            }
            // Returns null when no instance exists and ensureDatabaseDirectory fails; once created, the
            // instance is returned without checking again.
            return instance
        }
    }
}
