/*
 * Owns the location database at version 1, with one table holding location data text and a
 * timezone per row. Unlike the other helpers, its factory keeps no instance. Each getOrCreate call
 * builds a new helper over the same file, so each caller owns the helper it gets back.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.util.LogUtil

/**
 * PPLocationDataBaseHelper
 */
internal class LocationDatabaseHelper private constructor(context: Context) : AbstractPpDatabaseHelper(context, "/ppsdk2/db/location.ppdb", null, 1) {

    /**
     * Both data columns are NOT NULL with no default, so every insert must supply _loc_data and
     * _timezone.
     */
    private val locationTableSql: String
        get() = StringBuilder().append("CREATE TABLE ").append("location_data").append(" ( ").append(AbstractPpDatabaseHelper.getPrimaryKeyColumnSql()).append("_loc_data TEXT NOT NULL, ").append("_timezone TEXT NOT NULL, ").append(AbstractPpDatabaseHelper.getCommonColumnsSql()).append(" ); ").toString()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(locationTableSql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Logging here replaces SQLiteOpenHelper's default downgrade, which throws.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.logInfo("[PPLocationDataBaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion)
    }

    companion object LocationDatabaseHelperFactory {

        /**
         * To get DataBaseHelper.
         * a new helper is created on each call when the database directory is available.
         *
         * @param context
         * @return PPLocationDataBaseHelper
         */
        @Synchronized
        fun getOrCreate(context: Context): LocationDatabaseHelper? {
            // The lock covers only the directory check and the construction. Helpers from separate
            // calls each open their own connection to the file when their database is first used.
            return if (AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/location.ppdb")) {
                LocationDatabaseHelper(context)
            } else {
                null
            }
        }
    }
}
