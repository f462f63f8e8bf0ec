package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.util.LogUtil

/**
 * The path here must match the one passed to ensureDatabaseDirectory in getOrCreate, so the location
 * checked is the location opened. Version stays 1 and onUpgrade is empty, so edits to the table
 * SQL reach only newly created files.
 */
internal class BeaconDbHelper private constructor(context: Context) :
    AbstractPpDatabaseHelper(context, "/ppsdk2/db/ppbeacon.ppdb", null, 1) {

    /**
     * DBの作成
     *
     * @param db : SQLiteDatabase
     */
    override fun onCreate(db: SQLiteDatabase) {
        // ビーコンデータテーブルの作成
        db.execSQL(createBeaconTableSql())
        // BeaconTableFactoryが定義するテーブルの作成
        db.execSQL(BeaconDatabaseHelper.tagTableSql)
    }

    /**
     * DBのアップグレード
     *
     * @param db : SQLiteDatabase
     * @param oldVersion : oldVersion
     * @param newVersion : newVersion
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Downgrade only logs; existing tables and rows stay as they are.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.logInfo("[PPPPBeaconDataBaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion)
    }

    /**
     * ビーコンデータテーブルのSQL
     *
     * @return Table SQL
     */
    private fun createBeaconTableSql(): String {
        // Only _product_no ignores ASCII case in comparisons; every other text column compares
        // exactly. The ", " after the last column needs the tail fragment to begin with a column
        // definition.
        val createBeaconTableSql: String = "CREATE TABLE " + "pp_beacon_data" +
                " ( " + AbstractPpDatabaseHelper.getPrimaryKeyColumnSql() +
                "_product_no TEXT NOT NULL COLLATE nocase, " +
                "_name TEXT NOT NULL, " +
                "_latitude REAL NOT NULL, " +
                "_longitude REAL NOT NULL, " +
                "_property TEXT NOT NULL, " +
                "_beaconkey TEXT NOT NULL, " +
                "_hashkey TEXT NOT NULL, " +
                "_beacon_date TEXT NOT NULL, " +
                "_server_date TEXT NOT NULL, " +
                AbstractPpDatabaseHelper.getCommonColumnsSql() +
                " )" +
                "; "
        return createBeaconTableSql
    }

    companion object {
        private var instance: BeaconDbHelper? = null

        /**
         * シングルトンオブジェクト得るためのメソッド
         *
         * @param context
         * @return 本クラスのインスタンス
         */
        @Synchronized
        fun getOrCreate(context: Context): BeaconDbHelper? {
            // 新規から作成
            if (instance == null && AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/ppbeacon.ppdb")) {
                instance = BeaconDbHelper(context)
            }
            // Returns null while no instance exists and the path check fails; once created, the
            // instance is returned without checking again.
            return instance
        }
    }

}
