/*
 * Opens the SQLite database holding log entries, at a fixed path below the app's files directory,
 * and defines its one table, tn_logging, at schema version 1.
 */
package jp.evvetro.android.logger.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

internal class LoggingDatabaseHelper(context: Context) :
    SQLiteOpenHelper(
        context, context.filesDir.toString() + PPLC_DATABASE_PATH,
        null, CURRENT_DB_VERSION
    ) {

    /**
     * Ensures the database file's parent folder exists before the first open; if a plain file sits
     * at that folder's path, it is deleted and a directory is made in its place.
     */
    init {
        val file = File(context.filesDir.toString() + PPLC_DATABASE_PATH)
        val parentDirectory = file.parentFile
        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs()
        } else if (parentDirectory.isFile) {
            parentDirectory.delete()
            parentDirectory.mkdirs()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE " + "tn_logging" + " ( " + "id"
                    + " integer primary key autoincrement, " + "detail"
                    + " text, " + "sended" + " text, " + "created"
                    + " text );"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val PPLC_DATABASE_PATH = "/db/profilepassportlogger/loging.ppdb"
        private const val CURRENT_DB_VERSION = 1
    }
}
