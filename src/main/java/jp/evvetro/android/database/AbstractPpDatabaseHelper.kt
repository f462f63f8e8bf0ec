/*
 * Base class for the SDK's SQLite helpers. It builds each database path by appending the database
 * name to the app's files directory. Its companion holds the shared pieces the subclasses use:
 * directory creation before construction, and the column SQL fragments spliced into each CREATE
 * TABLE.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * AbstractPpDatabaseHelper
 */
abstract class AbstractPpDatabaseHelper(context: Context, dbName: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, StringBuilder().append(context.filesDir).append(dbName).toString(), factory, version) {

    companion object CommonSql {

        /**
         * データベースファイルを置くディレクトリが無ければ作成する。
         *
         * @return ディレクトリが存在するか作成できた場合 true
         */
        fun ensureDatabaseDirectory(context: Context, dbName: String): Boolean {
            // Builds the same path as the constructor. With files directory F and dbName
            // "/ppsdk2/db/beacon.ppdb", the file is F/ppsdk2/db/beacon.ppdb and the directory
            // checked is F/ppsdk2/db. So dbName needs its leading slash.
            val file = File(StringBuilder().append(context.filesDir).append(dbName).toString())
            val dir = file.parentFile!!
            return if (!dir.exists()) {
                // mkdirs also creates missing parent directories and returns false if it fails.
                // The subclasses' getOrCreate then skips construction.
                dir.mkdirs()
            } else true
        }

        /**
         * 各テーブルに共通するカラムを定義したSQL。
         */
        fun getCommonColumnsSql(): String {
            // The fragment has no trailing comma, so it must be the last item before the closing
            // parenthesis.
            return StringBuilder().append("_ng_flag").append(" INTEGER NOT NULL DEFAULT '0', ").append("_update_class").append(" TEXT NOT NULL, ").append("_created").append(" TEXT NOT NULL, ").append("_modified").append(" TEXT NOT NULL ").toString()
        }

        /**
         * 各テーブルに共通するプライマリーキーを定義したSQL。
         */
        fun getPrimaryKeyColumnSql(): String {
            // The fragment ends with a comma and a space, so another column definition must follow
            // it.
            return StringBuilder().append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").toString()
        }
    }
}
