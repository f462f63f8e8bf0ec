/*
 * Sets up the SQLite file for Wi-Fi data. wifi_data holds each access point's ids, BSSID, name,
 * position and visibility, and wifi_tag_data pairs a _wifi_id with tag ids and optional tag names.
 * onCreate creates both tables and then an index on the pairing table's _wifi_id, and getOrCreate
 * returns one shared helper once the directory check for the same path succeeds.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase

internal class WifiDbHelper private constructor
    (context: Context) :
    AbstractPpDatabaseHelper(context, "/ppsdk2/db/wifi.ppdb", null, 1) {

    // The index must come after wifi_tag_data is created, because CREATE INDEX on a missing table
    // fails and onCreate stops at that point.
    override fun onCreate(db: SQLiteDatabase) {
        // WifiDataテーブルの作成。
        db.execSQL(createWifiDataSql())
        // Wifi、TagIdデータテーブルの作成
        db.execSQL(createWifiTagSql())
        // wifi_idカラムにインデックスをつける。
        db.execSQL(createTagIndexSql())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }


    /**
     * WiFiテーブルのSQL
     *
     * @return Table SQL
     */
    private fun createWifiDataSql(): String {
        // COLLATE nocase on the id, UUID and BSSID makes lookups ignore ASCII case, so a BSSID
        // queried in upper case matches one stored in lower case.
        val createWifiDataSql: String = "CREATE TABLE " + "wifi_data" +
                " ( " + AbstractPpDatabaseHelper.getPrimaryKeyColumnSql() +
                "_wifi_id TEXT NOT NULL COLLATE nocase, " +
                "_wifi_uuid TEXT NOT NULL COLLATE nocase, " +
                "_bssid TEXT NOT NULL COLLATE nocase, " +
                "_wifi_name TEXT NOT NULL, " +
                "_latitude REAL NOT NULL, " +
                "_longitude REAL NOT NULL, " +
                "_visibility TEXT NOT NULL, " +
                AbstractPpDatabaseHelper.getCommonColumnsSql() + " )" + "; "
        return createWifiDataSql
    }

    /**
     * WiFi、 TagIdテーブルのSQL
     *
     * @return Table SQL
     */
    private fun createWifiTagSql(): String {
        // The two tables share _wifi_id only by value, with no foreign key declared, so changing a
        // wifi_data row neither checks nor removes its tag rows. _wifi_tag_name is the only column
        // here that may be null.
        val createWifiTagSql: String = "CREATE TABLE " + "wifi_tag_data" +
                " ( " + AbstractPpDatabaseHelper.getPrimaryKeyColumnSql() + "_wifi_id TEXT NOT NULL COLLATE nocase, " +
                "_wifi_tag_id TEXT NOT NULL, " +
                "_wifi_tag_name TEXT, " +
                AbstractPpDatabaseHelper.getCommonColumnsSql() +
                " )" + "; "
        return createWifiTagSql
    }

    /**
     * タグインデックスのSQL
     *
     * @return Tag　index SQL
     */

    private fun createTagIndexSql(): String {
        // The index takes the column's nocase collation, so a tag lookup for an id such as 'ab'
        // can use it and also matches rows stored as 'AB'.
        val createTagIndexSql: String = "CREATE INDEX " + "TAG_INDEX " +
                "ON " + "wifi_tag_data" + " (" +
                "_wifi_id" + ");"
        return createTagIndexSql
    }

    companion object {
        private var instance: WifiDbHelper? = null

        /**
         * シングルトンオブジェクト得るためのメソッド
         *
         * @param context
         * @return 本クラスのインスタンス
         */
        @Synchronized
        fun getOrCreate(context: Context): WifiDbHelper? {
            if (instance == null && AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/wifi.ppdb")) {
                instance = WifiDbHelper(context)
            }
            return instance
        }
    }
}
