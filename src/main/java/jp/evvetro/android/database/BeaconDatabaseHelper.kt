/*
 * Owns the beacon database file at version 1. On first open it creates a beacon table and a beacon
 * tag table, each ending with the shared common columns. Instances come only from the synchronized
 * getOrCreate, which keeps one helper per process once the directory exists. Upgrades do nothing,
 * and downgrades are only logged rather than left to SQLiteOpenHelper's default, which throws.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.util.LogUtil

/**
 * BeaconDatabaseHelper
 */
internal class BeaconDatabaseHelper private constructor(context: Context) : AbstractPpDatabaseHelper(context, "/ppsdk2/db/beacon.ppdb", null, 1) {

    /**
     * COLLATE nocase on _beacon_uuid makes comparisons on the UUID ignore case for ASCII letters.
     */
    private val beaconTableSql: String
        get() = StringBuilder().append("CREATE TABLE ").append("beacon_data").append(" ( ").append(AbstractPpDatabaseHelper.getPrimaryKeyColumnSql()).append("_beacon_uuid TEXT NOT NULL COLLATE nocase, ").append("_major INTEGER NOT NULL, ").append("_minor INTEGER NOT NULL, ").append("_beacon_name TEXT NOT NULL, ").append("_latitude REAL NOT NULL, ").append("_longitude REAL NOT NULL, ").append("_beacon_property TEXT, ").append(AbstractPpDatabaseHelper.getCommonColumnsSql()).append(" ); ").toString()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(beaconTableSql)
        // tagTableSql lives in the companion, so it can be read without a helper instance.
        db.execSQL(tagTableSql)
    }

    /**
     * With the version fixed at 1, this is not called for a file this helper created.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.logInfo("PPSendLogDataBaseHelper#onDowngrade oldVersion:" + oldVersion + " newVersion:" + newVersion)
    }

    companion object BeaconDatabaseHelperFactory {

        /**
         * Null until the first successful getOrCreate. After that it is never replaced, so later
         * calls return the same helper whatever context they pass.
         */
        private var instance: BeaconDatabaseHelper? = null

        /**
         * to get tag table SQL.
         *
         * @return String
         */
        val tagTableSql: String
            get() = StringBuilder().append("CREATE TABLE ").append("beacon_tag_data").append(" ( ").append(AbstractPpDatabaseHelper.getPrimaryKeyColumnSql()).append("_beacon_data_id TEXT NOT NULL COLLATE nocase, ").append("_beacon_tag_id TEXT NOT NULL, ").append("_beacon_tag_name TEXT, ").append("_beacon_kind TEXT, ").append(AbstractPpDatabaseHelper.getCommonColumnsSql()).append(" ); ").toString()

        @Synchronized
        fun getOrCreate(context: Context): BeaconDatabaseHelper? {
            // If the directory cannot be made, instance stays null and the next call tries again.
            if (null == instance && AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/beacon.ppdb")) {
                instance = BeaconDatabaseHelper(context)
            }

            return instance
        }
    }
}
