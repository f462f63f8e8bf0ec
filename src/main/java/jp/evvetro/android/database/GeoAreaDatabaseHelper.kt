/*
 * Owns the geo area database at version 1 with three tables. One row per area holds its bounding
 * box and type codes. The tag and location tables point back to an area through _geo_area_id.
 * onCreate builds all three in one pass, upgrades do nothing, and downgrades are only logged.
 * GeoAreaDaoFactory gets the shared instance from getOrCreate and wraps it into DAOs.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.util.LogUtil

/**
 * GeoAreaDatabaseHelper
 */
internal class GeoAreaDatabaseHelper private constructor(context: Context) : AbstractPpDatabaseHelper(context, "/ppsdk2/db/geoArea.ppdb", null, 1) {

    /**
     * The bounding box is stored as two corners, south-west and north-east, each as a latitude and
     * longitude REAL pair.
     */
    private val geoAreaTableSql: String
        get() = "CREATE TABLE " + "geo_area_data" + " ( " + AbstractPpDatabaseHelper.getPrimaryKeyColumnSql() + "_geo_area_id INTEGER NOT NULL, " + "_geo_area_name TEXT NOT NULL, " + "_geo_area_south_west_lat REAL NOT NULL, " + "_geo_area_south_west_lon REAL NOT NULL, " + "_geo_area_north_east_lat REAL NOT NULL, " + "_geo_area_north_east_lon REAL NOT NULL, " + "_geo_area_shape_type INTEGER NOT NULL, " + "_geo_area_type INTEGER NOT NULL, " + AbstractPpDatabaseHelper.getCommonColumnsSql() + ");"

    /**
     * No UNIQUE or FOREIGN KEY clause applies to _geo_area_id here or in the location table. An
     * area can have many rows, and removing an area leaves its rows in place unless callers delete
     * them too.
     */
    private val geoAreaTagTableSql: String
        get() = "CREATE TABLE " + "geo_area_tag_data" + " ( " + AbstractPpDatabaseHelper.getPrimaryKeyColumnSql() + "_geo_area_id INTEGER NOT NULL, " + "_geo_area_tag_id TEXT NOT NULL, " + "_geo_area_tag_name TEXT NOT NULL, " + AbstractPpDatabaseHelper.getCommonColumnsSql() + ");"

    /**
     * Several rows for one area are told apart by _geo_area_location_num, and each row carries its
     * own centre point and integer radius.
     */
    private val geoAreaLocationTableSql: String
        get() = "CREATE TABLE " + "geo_area_location_data" + " ( " + AbstractPpDatabaseHelper.getPrimaryKeyColumnSql() + "_geo_area_id INTEGER NOT NULL, " + "_geo_area_location_num INTEGER NOT NULL, " + "_geo_area_latitude REAL NOT NULL, " + "_geo_area_longitude REAL NOT NULL, " + "_geo_area_radius INTEGER NOT NULL, " + AbstractPpDatabaseHelper.getCommonColumnsSql() + " );"

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.logInfo("[PPGeoAreaDataBaseHelper][onDowngrade]" + " oldVersion:" + oldVersion + " newVersion:" + newVersion)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(geoAreaTableSql)
        db.execSQL(geoAreaTagTableSql)
        // All three tables are created in one onCreate, so a new file always has the full schema.
        db.execSQL(geoAreaLocationTableSql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object GeoAreaDatabaseHelperFactory {

        private var instance: GeoAreaDatabaseHelper? = null

        /**
         * データベースヘルパーを取得する。
         * まだ存在していない場合は新規に生成する。<br></br>
         * シングルトン設計
         * @param context context
         * @return DatabaseHelper
         */
        @Synchronized
        fun getOrCreate(context: Context): GeoAreaDatabaseHelper? {
            // Once the directory exists, the first caller creates the helper and every later
            // caller shares it. Until then the result stays null.
            if (null == instance && AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/geoArea.ppdb")) {
                instance = GeoAreaDatabaseHelper(context)
            }

            return instance
        }
    }
}
