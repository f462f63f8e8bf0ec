/*
 * Reads and writes Wi-Fi access point rows in the wifi_data table, using SQL built in
 * StringBuilders. insertWifiData writes each row with _ng_flag set to 1. Both counts and both
 * lookups only see rows with that flag. The two lookups LEFT JOIN wifi_tag_data on _wifi_id and
 * fold the result, which has one row per tag, into a map keyed by wifi id; each entity carries its
 * own tag list. Every compiled statement and cursor is closed in a finally block, so each method
 * releases its handle even when the query throws.
 */
package jp.evvetro.android.dao

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Pair
import jp.evvetro.android.data.entity.TagRecord
import jp.evvetro.android.data.entity.WifiDataEntity
import jp.evvetro.android.util.LogUtil

class WifiDataDao : BaseDao {

    constructor(dbArg: SQLiteDatabase) : super(dbArg, "wifi_data")

    /**
     * Wifi ビーコン件数取得.
     *
     * @param minMaxLatPair latitudeの最大値と最小値
     * @param minMaxLonPair longitudeの最大値と最小値
     * @return 件数
     */
    fun countWifiInBounds(minMaxLatPair: List<Pair<Double, Double>>, minMaxLonPair: List<Pair<Double, Double>>): Long {
        // Only rows with _ng_flag = 1 are counted. A row must fall inside at least one latitude
        // range and at least one longitude range, and the two matches may come from different
        // pairs.
        val sb = StringBuilder()
        sb.append("SELECT ")
                .append(" count(1) FROM ")
                .append("wifi_data")
                .append(" WHERE ")
                .append("_ng_flag").append(" = 1")
                .append(" AND (")
        val latList = ArrayList<String>()
        // Each pair becomes a BETWEEN clause with first as the lower bound, so a pair given as
        // (max, min) matches nothing. For example (35.0, 36.0) and (40.0, 41.0) give _latitude
        // BETWEEN 35.0 AND 36.0 OR _latitude BETWEEN 40.0 AND 41.0. The Double values are written
        // into the SQL text, not bound as parameters.
        for (pair in minMaxLatPair) {
            latList.add("_latitude" +
                    " BETWEEN " + pair.first + " AND " + pair.second)
        }
        // Each list needs at least one pair, because its joined clauses are the only content of
        // their parentheses.
        sb.append(TextUtils.join(" OR ", latList))
                .append(" ) AND ( ")
        val lonList = ArrayList<String>()
        for (pair in minMaxLonPair) {
            lonList.add("_longitude" +
                    " BETWEEN " + pair.first + " AND " + pair.second)
        }
        sb.append(TextUtils.join(" OR ", lonList))
                .append(" )")
        // simpleQueryForLong reads the single COUNT value. The statement is closed in finally even
        // if the query throws.
        val statement = database.compileStatement(sb.toString())
        return try {
            statement.simpleQueryForLong()
        } finally {
            statement.close()
        }
    }

    /**
     * Wifi ビーコン保存.
     *
     * @param bdEntityList WifiDataValueObject
     */
    @Throws(Throwable::class)
    fun insertWifiData(bdEntityList: List<WifiDataEntity>) {
        // This column order sets the order in which each entity's values are added to its list
        // below.
        val sqlBase = StringBuilder()
        sqlBase.append(insertSql())
                .append(" ")
                .append("(")
                .append("_wifi_id").append(",")
                .append("_wifi_uuid").append(",")
                .append("_bssid").append(",")
                .append("_wifi_name").append(",")
                .append("_latitude").append(",")
                .append("_longitude").append(",")
                .append("_visibility").append(",")
                .append("_ng_flag").append(",")
                .append("_created").append(",")
                .append("_update_class").append(",")
                .append("_modified")
                .append(")")
                .append(" VALUES(?,?,?,?,?,?,?,?,?,?,?);")
        // Builds one value list per entity, with positions that follow the column order above.
        val params = ArrayList<List<*>>()
        for (o in bdEntityList) {
            val list = ArrayList<Any?>()
            list.add(o.wifiId)
            list.add(o.wifiUuid)
            list.add(o.bssid)
            list.add(o.wifiName)
            list.add(o.latitude)
            list.add(o.longitude)
            list.add(o.visibility)
            // _ng_flag is written as 1, the value that every count and lookup in this class
            // filters on, so the inserted rows are visible to them.
            list.add("1")
            params.add(list)
        }
        val sql = sqlBase.toString()
        // Hands the SQL and all value lists to BaseDao.insertStatement, together with this class's
        // canonical name. Any Throwable from that call propagates, as @Throws declares.
        insertStatement(sql, params, javaClass.canonicalName!!)
    }

    /**
     * Wifiビーコン,タグ取得処理.
     * @param bssidList BSSIDリスト
     * @return wifiIdをキーにしたWifiDataEntityのマップ
     */
    fun findByBssidList(bssidList: List<String>): HashMap<String, WifiDataEntity> {
        val sql = StringBuilder()
        // _wifi_id is table-qualified here, and _ng_flag in the WHERE clause, because
        // wifi_tag_data also has both columns (see WifiTagDataDao). The other column names occur
        // in only one table. _wifi_uuid is read back under the alias ssid.
        sql.append("SELECT ")
                // wifi_data
                .append("wifi_data")
                .append(".")
                .append("_wifi_id").append(" as wifi_id,")
                .append("_bssid").append(" as bssid,")
                .append("_wifi_uuid").append(" as ssid,")
                .append("_wifi_name").append(" as wifi_name,")
                .append("_latitude").append(" as latitude,")
                .append("_longitude").append(" as longitude,")
                // wifi_tag_data
                .append("_wifi_tag_id").append(" as wifi_tag_id,")
                .append("_wifi_tag_name").append(" as wifi_tag_name")
                .append(" FROM ").append("wifi_data")
                .append(" LEFT JOIN ").append("wifi_tag_data")
                .append(" on ")
                .append("wifi_data").append(".")
                .append("_wifi_id")
                .append("=")
                .append("wifi_tag_data").append(".")
                .append("_wifi_id")
                .append(" WHERE ")
                // wifi_data
                .append("wifi_data").append(".")
                .append("_ng_flag").append(" = 1")
                .append(" AND ")
                .append("wifi_data").append(".")
                .append("_bssid")
                .append(" ").append("IN").append(" (")

        // Each BSSID is quoted and escaped by sqlEscapeString before joining. For example [aa:bb,
        // cc'dd] becomes IN ('aa:bb','cc''dd' ).
        val temp = ArrayList<String>(bssidList.size)
        for (s in bssidList) {
            temp.add(DatabaseUtils.sqlEscapeString(s))
        }

        sql.append(TextUtils.join(",", temp))
                .append(" ").append(")")

        val result = HashMap<String, WifiDataEntity>()
        LogUtil.logInfo("[PPWifiDataDAO][getWifiDataJoinWifiTagDataByBssidList] sql:" + sql)

        // The LEFT JOIN returns one row per tag of an access point, or a single row with null tag
        // columns when it has none. For example, an access point with tags T1 and T2 gives two
        // rows and one entity holding two TagRecords.
        val c = database.rawQuery(sql.toString(), null)
        try {
            if (c.moveToFirst()) {
                do {
                    val wifiId = c.getString(c.getColumnIndex("wifi_id"))

                    // 値格納
                    var wifiDataEntity: WifiDataEntity? = result[wifiId]
                    // The first row for a wifi_id creates the entity from the wifi_data columns,
                    // and later rows for that id only add tags. visibility is set to 1 without
                    // reading the stored _visibility column, which this query does not select.
                    if (wifiDataEntity == null) {
                        wifiDataEntity = WifiDataEntity()
                        wifiDataEntity.wifiId = wifiId
                        wifiDataEntity.bssid = c.getString(c.getColumnIndex("bssid"))
                        wifiDataEntity.ssid = c.getString(c.getColumnIndex("ssid"))
                        wifiDataEntity.wifiName = c.getString(c.getColumnIndex("wifi_name"))
                        wifiDataEntity.latitude = c.getString(c.getColumnIndex("latitude"))
                        wifiDataEntity.longitude = c.getString(c.getColumnIndex("longitude"))
                        wifiDataEntity.visibility = 1 // FIXME:hard code
                        result[wifiId] = wifiDataEntity
                    }
                    // Initialising the list here gives every returned entity a non-null tags list,
                    // which is empty when no tag row joined.
                    if (wifiDataEntity.tags == null) {
                        wifiDataEntity.tags = ArrayList()
                    }
                    // A null tag id marks the joined row of an access point without tags, so no
                    // TagRecord is added for it.
                    val tagId: String? = c.getString(c.getColumnIndex("wifi_tag_id"))

                    // タグIDを係るものだけ処理
                    if (tagId != null) {
                        val tag = TagRecord()
                        tag.wifiId = wifiId
                        tag.tagId = tagId
                        tag.tagName = c.getString(c.getColumnIndex("wifi_tag_name"))
                        wifiDataEntity.tags!!.add(tag)
                    }
                } while (c.moveToNext())
            }
        } finally {
            // The cursor is closed even if reading a column throws.
            c.close()
        }

        return result
    }

    /**
     * Wifiビーコン,タグ取得処理.
     * @param wifiIdList wifiIdリスト
     * @return wifiIdをキーにしたWifiDataEntityのマップ
     */
    fun findByWifiIdList(wifiIdList: List<String>): HashMap<String, WifiDataEntity> {
        // Runs the same query and fold as findByBssidList, except that the IN filter is on
        // wifi_data._wifi_id and the SQL is not logged. Input ids with no flagged wifi_data row
        // are absent from the returned map.
        val sql = StringBuilder()
        sql.append("SELECT ")
                // wifi_data
                .append("wifi_data")
                .append(".")
                .append("_wifi_id").append(" as wifi_id,")
                .append("_bssid").append(" as bssid,")
                .append("_wifi_uuid").append(" as ssid,")
                .append("_wifi_name").append(" as wifi_name,")
                .append("_latitude").append(" as latitude,")
                .append("_longitude").append(" as longitude,")
                // wifi_tag_data
                .append("_wifi_tag_id").append(" as wifi_tag_id,")
                .append("_wifi_tag_name").append(" as wifi_tag_name")
                .append(" FROM ").append("wifi_data")
                .append(" LEFT JOIN ").append("wifi_tag_data")
                .append(" on ")
                .append("wifi_data").append(".")
                .append("_wifi_id")
                .append("=")
                .append("wifi_tag_data").append(".")
                .append("_wifi_id")
                .append(" WHERE ")
                // wifi_data
                .append("wifi_data").append(".")
                .append("_ng_flag").append(" = 1")
                .append(" AND ")
                .append("wifi_data").append(".")
                .append("_wifi_id")
                .append(" ").append("IN").append(" (")

        // Ids are quoted and escaped the same way as BSSIDs, so [w1, w2] gives IN ('w1','w2' ).
        val temp = ArrayList<String>(wifiIdList.size)
        for (s in wifiIdList) {
            temp.add(DatabaseUtils.sqlEscapeString(s))
        }

        sql.append(TextUtils.join(",", temp))
                .append(" ").append(")")

        val result = HashMap<String, WifiDataEntity>()
        val c = database.rawQuery(sql.toString(), null)
        try {
            if (c.moveToFirst()) {
                do {
                    val wifiId = c.getString(c.getColumnIndex("wifi_id"))

                    // 値格納
                    var wifiDataEntity: WifiDataEntity? = result[wifiId]
                    // The entity is built from the first row for an id and reused for that id's
                    // later tag rows.
                    if (wifiDataEntity == null) {
                        wifiDataEntity = WifiDataEntity()
                        wifiDataEntity.wifiId = wifiId
                        wifiDataEntity.bssid = c.getString(c.getColumnIndex("bssid"))
                        wifiDataEntity.ssid = c.getString(c.getColumnIndex("ssid"))
                        wifiDataEntity.wifiName = c.getString(c.getColumnIndex("wifi_name"))
                        wifiDataEntity.latitude = c.getString(c.getColumnIndex("latitude"))
                        wifiDataEntity.longitude = c.getString(c.getColumnIndex("longitude"))
                        wifiDataEntity.visibility = 1 // FIXME hard code
                        result[wifiId] = wifiDataEntity
                    }
                    if (wifiDataEntity.tags == null) {
                        wifiDataEntity.tags = ArrayList()
                    }
                    val tagId: String? = c.getString(c.getColumnIndex("wifi_tag_id"))
                    // Rows with a null tag id come from access points without tags and add nothing
                    // to the list.
                    if (tagId != null) {
                        val tag = TagRecord()
                        tag.wifiId = wifiId
                        tag.tagId = tagId
                        tag.tagName = c.getString(c.getColumnIndex("wifi_tag_name"))
                        wifiDataEntity.tags!!.add(tag)
                    }
                } while (c.moveToNext())
            }
        } finally {
            c.close()
        }

        return result
    }

    /**
     * テーブルの有無確認.
     * @return true:既に存在。もしくは、Exception false:存在しない。
     */
    fun tableExists(): Boolean {
        // Starts as 1, so if the query throws the method still returns true, as the doc comment
        // states.
        var result = "1"
        try {
            val c = query2(tableExistsSql())
            result = try {
                // The first column of the first row decides the result, and any text other than 1
                // yields false. When the cursor has no row, result stays 1.
                if (c.moveToFirst() && c.count > 0) {
                    c.getString(0)
                } else {
                    "1"
                }
            } finally {
                // The cursor is closed before any exception reaches the outer catch.
                c.close()
            }
        } catch (e: Exception) {
            // The exception is logged and not rethrown, and result keeps its initial value of 1.
            LogUtil.logException("[PPWifiDataDAO][isExistingWifiDataTable] : " + e.message, e)
        }
        return (result == "1")
    }

    /**
     * WIFIビーコン件数取得.
     * @return 件数
     */
    fun countRecords(): Long {
        // Uses the same _ng_flag = 1 filter as countWifiInBounds, but with no coordinate bounds.
        val sb = StringBuilder()
        sb.append("SELECT COUNT(1) FROM ").append(tableName)
                .append(" WHERE ").append("_ng_flag").append(" = 1")
        val statement = database.compileStatement(sb.toString())
        return try {
            statement.simpleQueryForLong()
        } finally {
            statement.close()
        }
    }

    /**
     * テーブルの削除.
     */
    fun dropTable() {
        // Runs the SQL from BaseDao.deleteSql() as one compiled statement, which is closed even if
        // execution throws.
        val sql = StringBuilder().append(deleteSql()).append(";")
        val statement = database.compileStatement(sql.toString())
        try {
            statement.execute()
        } finally {
            statement.close()
        }
    }
}
