/*
 * Reads and writes the PP beacon list held in the pp_beacon_data table. Both write paths store
 * product numbers in upper case. updateBeaconData refreshes the dates of a row found by product
 * number, and insertBeaconDataList adds many rows through one prepared statement with ng_flag set
 * to 1. Lookups build a SELECT * with an escaped literal, map only the first row through
 * readEntity and always close the cursor. The other methods count rows, test whether the table
 * exists and run the table's delete statement, using SQL pieces and the database from BaseDao.
 */
package jp.evvetro.android.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.entity.BeaconDataEntity
import jp.evvetro.android.util.LogUtil
import java.util.Locale

/**
 * DAO over "pp_beacon_data". Unlike NotificationDataDao, no method here uses DatabaseRetry. Apart
 * from isExistingBeaconDataTable, exceptions reach the caller.
 */
internal class PPBeaconDataDao(dbArg: SQLiteDatabase) : BaseDao(dbArg, "pp_beacon_data") {

    /**
     * Expects the cursor to sit on a row of a SELECT * result. Fields are read by column name, so
     * the column order in the table does not matter. Latitude and longitude are read as the REAL
     * values they are stored as.
     */
    private fun readEntity(cursor: Cursor): BeaconDataEntity {
        // Only reads the current row. It neither moves nor closes the cursor, which stays the
        // caller's. getColumnIndex gives -1 for a column the query lacks, and reading index -1
        // throws.
        val beaconData = BeaconDataEntity()
        beaconData.setProductNo(cursor.getString(cursor.getColumnIndex(Columns.COLUMN_PRODUCTNO)))
        beaconData.setName(cursor.getString(cursor.getColumnIndex(Columns.COLUMN_NAME)))
        beaconData.setLatitude(cursor.getDouble(cursor.getColumnIndex(Columns.COLUMN_LATITUDE)))
        beaconData.setLongitude(cursor.getDouble(cursor.getColumnIndex(Columns.COLUMN_LONGITUDE)))
        beaconData.setProperty(cursor.getString(cursor.getColumnIndex(Columns.COLUMN_PROPERTY)))
        beaconData.setBeaconKey(cursor.getString(cursor.getColumnIndex(Columns.COLUMN_BEACONKEY)))
        beaconData.setHashKey(cursor.getString(cursor.getColumnIndex(Columns.COLUMN_HASHKEY)))
        beaconData.setBeaconDate(cursor.getString(cursor.getColumnIndex(Columns.COLUMN_BEACON_DATE)))
        beaconData.setServerDate(cursor.getString(cursor.getColumnIndex(Columns.COLUMN_SERVER_DATE)))
        beaconData.setId(cursor.getInt(cursor.getColumnIndex(BaseDao.Columns.COLUMN_ID)))
        beaconData.setCreated(cursor.getString(cursor.getColumnIndex(BaseDao.Columns.COLUMN_CREATED)))
        beaconData.setModified(cursor.getString(cursor.getColumnIndex(BaseDao.Columns.COLUMN_MODIFIED)))
        beaconData.setNgFlag(cursor.getInt(cursor.getColumnIndex(BaseDao.Columns.COLUMN_NG_FLAG)))
        beaconData.setUpdateClass(cursor.getString(cursor.getColumnIndex(BaseDao.Columns.COLUMN_UPDATE_CLASS)))
        return beaconData
    }

    /**
     * Rows are matched on the uppercased product number, the form both write paths store, so a
     * lower-case argument still finds its row.
     */
    fun updateBeaconData(bdEntity: BeaconDataEntity): Long {
        val values = ContentValues()
        // Product numbers are stored uppercased with Locale.ENGLISH so the result does not depend
        // on the device locale. Under a Turkish locale, "i" would otherwise become a dotted
        // capital İ.
        val productno = bdEntity.getProductNo().uppercase(Locale.ENGLISH)
        values.put(Columns.COLUMN_PRODUCTNO, productno)
        values.put(Columns.COLUMN_BEACON_DATE, bdEntity.getBeaconDate())
        values.put(Columns.COLUMN_SERVER_DATE, bdEntity.getServerDate())
        // The value is bound through the ? placeholder rather than written into the SQL text.
        val selection = StringBuilder()
                .append(Columns.COLUMN_PRODUCTNO)
                .append(" = ?")
                .toString()
        // The same uppercased value is both the match key and the value written, so the product
        // number itself never changes. Only the two dates are actually updated.
        val selectionArgs = arrayOf(productno)
        // Passes this DAO's class name, along with the values, selection and bound arguments, to
        // BaseDao.update and returns whatever that gives back.
        return update(values, selection, selectionArgs, javaClass.canonicalName!!)
    }

    fun insertBeaconDataList(bdEntityList: List<BeaconDataEntity>) {
        // The statement text is built once for all entities. Each inner list in bindParamsList
        // holds one entity's values in column-list order, so a new column has to be added to the
        // column list, the placeholders and the loop alike.
        val sql = StringBuilder(insertSql())
        sql.append(" (")
        sql.append(Columns.COLUMN_PRODUCTNO)
        sql.append(",")
        sql.append(Columns.COLUMN_NAME)
        sql.append(",")
        sql.append(Columns.COLUMN_LATITUDE)
        sql.append(",")
        sql.append(Columns.COLUMN_LONGITUDE)
        sql.append(",")
        sql.append(Columns.COLUMN_PROPERTY)
        sql.append(",")
        sql.append(Columns.COLUMN_BEACONKEY)
        sql.append(",")
        sql.append(Columns.COLUMN_HASHKEY)
        sql.append(",")
        sql.append(Columns.COLUMN_BEACON_DATE)
        sql.append(",")
        sql.append(Columns.COLUMN_SERVER_DATE)
        sql.append(",")
        sql.append(BaseDao.Columns.COLUMN_NG_FLAG)
        sql.append(",")
        sql.append(BaseDao.Columns.COLUMN_CREATED)
        sql.append(",")
        sql.append(BaseDao.Columns.COLUMN_UPDATE_CLASS)
        sql.append(",")
        sql.append(BaseDao.Columns.COLUMN_MODIFIED)
        sql.append(")")
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);")

        val bindParamsList = ArrayList<ArrayList<String>>()
        // An entity with product number ab12 contributes "AB12" as its first value, then its name.
        for (bdEntity in bdEntityList) {
            val insertlist = ArrayList<String>()
            // Uppercased the same way as in updateBeaconData, so both write paths store one form.
            insertlist.add(bdEntity.getProductNo().uppercase(Locale.ENGLISH))
            insertlist.add(bdEntity.getName())
            // Coordinates are bound as the decimal text of their Long values.
            insertlist.add(bdEntity.getLatitude().toString())
            insertlist.add(bdEntity.getLongitude().toString())
            insertlist.add(bdEntity.getProperty())
            insertlist.add(bdEntity.getBeaconKey())
            insertlist.add(bdEntity.getHashKey())
            insertlist.add(bdEntity.getBeaconDate())
            insertlist.add(bdEntity.getServerDate())
            insertlist.add("1") // insert時はng_flagを1固定値とする
            bindParamsList.add(insertlist)
        }
        // insertStatement receives the finished SQL, one value list per entity and this DAO's
        // class name; an empty entity list gives it no rows.
        insertStatement(sql.toString(), bindParamsList, javaClass.canonicalName!!)
    }

    /**
     * The id is escaped but not uppercased here, unlike on write. Pass it in its stored form to
     * find the row. Returns null if nothing matches.
     */
    fun getBeaconDataByProductNo(ppBeaconId: String): BeaconDataEntity? {
        var ret: BeaconDataEntity? = null
        val sql = StringBuilder(selectAllSql())
        sql.append(" WHERE ")
        sql.append(Columns.COLUMN_PRODUCTNO)
        sql.append(" = ")
        // sqlEscapeString wraps the id in single quotes and doubles any quote inside, so O'K
        // becomes 'O''K' and can't end the literal early.
        sql.append(DatabaseUtils.sqlEscapeString(ppBeaconId))
        sql.append(";")

        var c: Cursor? = null
        try {
            c = query2(sql.toString())
            // With duplicate product numbers, only the first row the query returns is mapped. The
            // finally block closes the cursor even if readEntity throws.
            if (c!!.moveToFirst()) {
                if (c.count != 0) {
                    ret = readEntity(c)
                }
            }
        } finally {
            if (c != null) {
                c.close()
            }
        }
        return ret
    }

    /**
     * Same lookup shape as by product number, keyed on beacon key. Logs the key when a row is
     * found.
     */
    fun getBeaconDataByBeaconKey(beaconKey: String): BeaconDataEntity? {
        var ret: BeaconDataEntity? = null
        val sql = StringBuilder(selectAllSql())
        sql.append(" WHERE ")
        sql.append(Columns.COLUMN_BEACONKEY)
        sql.append(" = ")
        // Same escaping as the product-number lookup. The key is compared exactly as passed, with
        // no change of case.
        sql.append(DatabaseUtils.sqlEscapeString(beaconKey))
        sql.append(";")

        /*データ取得、チェック*/
        var c: Cursor? = null
        try {
            c = query2(sql.toString())
            if (c!!.moveToFirst()) {
                if (c.count != 0) {
                    // Only the first matching row is mapped and logged; later rows with the same
                    // key are ignored.
                    ret = readEntity(c)
                    LogUtil.logInfo("[PPPPBeaconDataDAO][getBeaconDataByBeaconKey] あり:" + ret.getBeaconKey())
                } else {
                    LogUtil.logInfo("[PPPPBeaconDataDAO][getBeaconDataByBeaconKey] count null")
                }
            }
        } finally {
            if (c != null) {
                c.close()
            }
        }
        return ret
    }

    fun isExistingBeaconDataTable(): Boolean {
        // Starts as "1", so an empty result or a query that throws both report true. Only a first
        // column other than "1" gives false.
        var ret = "1"
        var c: Cursor? = null
        try {
            c = query2(tableExistsSql())
            if (c!!.moveToFirst()) {
                if (c.count > 0) {
                    // Only the first column of the first row is read.
                    ret = c.getString(0)
                }
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPPPBeaconDataDAO][isExistingBeaconDataTable] : " + e.message, e)
        } finally {
            if (c != null) {
                c.close()
            }
        }

        // A null first column compares unequal to "1" and gives false.
        return "1" == ret
    }

    fun getBeaconDataCount(): Int {
        var ret = 0
        var c: Cursor? = null
        try {
            // Counts by loading every row. An empty table gives 0 because moveToFirst fails.
            // Exceptions propagate after the cursor is closed.
            c = query2(selectAllSql())
            if (c!!.moveToFirst()) {
                // count is the size of the whole result, since every row was selected.
                ret = c.count
            }
            LogUtil.logInfo("[PPPPBeaconDataDAO][getBeaconDataCount] PPビーコンリスト数: $ret")
        } finally {
            if (c != null) {
                c.close()
            }
        }
        return ret
    }

    fun dropBeaconDataTable() {
        // deleteSql() runs with no condition appended and no bound values.
        val sql = StringBuilder(deleteSql())
        sql.append(";")
        // The compiled statement is closed in finally even if execution throws.
        val stmt = database.compileStatement(sql.toString())
        try {
            stmt.execute()
        } finally {
            stmt.close()
        }
    }

    /**
     * Column names used by readEntity, the insert column list and both lookups. Each must match
     * the table's schema exactly.
     */
    object Columns {
        const val COLUMN_PRODUCTNO = "_product_no"
        const val COLUMN_NAME = "_name"
        const val COLUMN_LATITUDE = "_latitude"
        const val COLUMN_LONGITUDE = "_longitude"
        const val COLUMN_PROPERTY = "_property"
        const val COLUMN_BEACONKEY = "_beaconkey"
        const val COLUMN_HASHKEY = "_hashkey"
        const val COLUMN_BEACON_DATE = "_beacon_date"
        const val COLUMN_SERVER_DATE = "_server_date"
    }
}
