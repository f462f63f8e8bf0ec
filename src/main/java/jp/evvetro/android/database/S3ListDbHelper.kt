/*
 * Sets up the SQLite file for two tables keyed by S3 object key: s3_file_data holds a
 * last-modified time and a size per key, and s3_file_local holds a file type, key and
 * last-modified time, plus an index on that type. onCreate runs the three private SQL builders in
 * turn, and getOrCreate returns one shared helper, created only after the directory check for the
 * same path succeeds.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.util.LogUtil

internal class S3ListDbHelper private constructor(context: Context) :
    AbstractPpDatabaseHelper(context, "/ppsdk2/db/s3list.ppdb", null, 1) {

    /**
     * The index statement runs last because CREATE INDEX fails unless s3_file_local already
     * exists. The version is fixed at 1 and onUpgrade is empty, so these statements reach only
     * newly created files.
     */
    override fun onCreate(db: SQLiteDatabase) {
        LogUtil.logInfo("[PPS3ListDataBaseHelper][onCreate] db : " + db)
        // S3ファイルデータテーブルの作成
        db.execSQL(createS3FileDataSql())
        // S3ファイルローカルテーブルの作成
        db.execSQL(createS3FileLocalSql())
        // ファイルタイプカラムにインデックスをつける。
        db.execSQL(createTypeIndexSql())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * S3ファイルデータテーブルのSQL
     *
     * @return Table SQL
     */

    private fun createS3FileDataSql(): String {
        val createS3FileDataSql: StringBuilder = StringBuilder()

        // COLLATE nocase makes comparisons on these columns ignore ASCII case, so _s3_key =
        // 'A.txt' matches a row stored as 'a.txt'. _file_size is text as well, so ordering by it
        // compares characters, putting '10' before '9'.
        createS3FileDataSql.append(
            "CREATE TABLE " +
                    "s3_file_data" +
                    " ( " +
                    AbstractPpDatabaseHelper.getPrimaryKeyColumnSql() +
                    "_s3_key TEXT NOT NULL COLLATE nocase, " +
                    "_file_last_modified TEXT NOT NULL COLLATE nocase, " +
                    "_file_size TEXT NOT NULL COLLATE nocase, " +
                    AbstractPpDatabaseHelper.getCommonColumnsSql() +
                    " )" +
                    "; "
        )
        return createS3FileDataSql.toString()
    }

    /**
     * S3ファイルローカルテーブルのSQL
     *
     * @return Table SQL
     */
    private fun createS3FileLocalSql(): String {
        val createS3FileLocalSql: StringBuilder = StringBuilder()
        createS3FileLocalSql.append(
            "CREATE TABLE " +
                    "s3_file_local" +
                    " ( " +
                    AbstractPpDatabaseHelper.getPrimaryKeyColumnSql() +
                    "_file_type TEXT NOT NULL COLLATE nocase, " +
                    "_s3_key TEXT NOT NULL COLLATE nocase, " +
                    "_file_last_modified TEXT NOT NULL COLLATE nocase, " +
                    AbstractPpDatabaseHelper.getCommonColumnsSql() +
                    " )" +
                    "; "
        )

        return createS3FileLocalSql.toString()
    }

    /**
     * タイプインデックスのSQL
     *
     * @return Type index SQL
     */
    private fun createTypeIndexSql(): String {
        val createTypeIndexSql: StringBuilder = StringBuilder()
        // Queries that filter s3_file_local by _file_type can use this index instead of a full
        // scan. The index takes the column's nocase collation, so case-insensitive equality on the
        // type can use it too.
        createTypeIndexSql.append(
            "CREATE INDEX " + "TYPE_INDEX " +
                    "ON " + "s3_file_local" + " (" + "_file_type" + ");"
        )

        return createTypeIndexSql.toString()
    }

    companion object {
        private var instance: S3ListDbHelper? = null

        /**
         * Because the method is synchronized, concurrent first calls build at most one helper.
         * While the directory check fails it returns null, and each later call tries again.
         */
        @Synchronized
        fun getOrCreate(context: Context): S3ListDbHelper? {
            if (instance == null && AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/s3list.ppdb")) {
                instance = S3ListDbHelper(context)
            }
            return instance
        }
    }
}
