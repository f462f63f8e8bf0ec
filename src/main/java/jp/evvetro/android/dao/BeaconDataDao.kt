/*
 * Reads and writes the beacon_data table on top of BaseDao. insertAll turns each BeaconData into
 * eight text values and hands them to insertStatement, which appends _created, the DAO's canonical
 * class name and _modified. findAll and findBeacon map each cursor column by name back onto
 * BeaconData. isTableExisting counts the table in sqlite_master, and deleteAll clears all rows
 * while keeping the table.
 */
package jp.evvetro.android.dao

import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import jp.evvetro.android.data.entity.BeaconData
import jp.evvetro.android.util.LogUtil
import java.util.ArrayList
import java.util.Locale

class BeaconDataDao(dbArg: SQLiteDatabase) : BaseDao(dbArg, "beacon_data") {
    fun insertAll(bdEntityList: List<BeaconData>) {
        val insertSql = StringBuilder()
        // Column order must match the row order built below plus the metadata that appendMetadata
        // adds: 8 entity values, then _created, _update_class, _modified, for 11 placeholders.
        insertSql.append(this.insertSql())    // "INSERT INTO beacon_data"
                .append(" (")
                .append("_beacon_uuid")
                .append(",").append("_major")
                .append(",").append("_minor")
                .append(",").append("_beacon_name")
                .append(",").append("_latitude")
                .append(",").append("_longitude")
                .append(",").append("_beacon_property")
                .append(",").append("_ng_flag")

                .append(",").append("_created")
                .append(",").append("_update_class")
                .append(",").append("_modified")
                .append(")")
                .append(" VALUES")
                .append("(?,?,?,?,?,?,?,?,?,?,?)")
                .append(";")

        val valuesList = ArrayList<MutableList<String>>()
        for (bdEntity in bdEntityList) {
            val valueList = ArrayList<String>()
            // Uppercased with Locale.ENGLISH so the stored form does not depend on the device
            // locale; findBeacon compares exactly, so callers must pass the UUID uppercased to
            // match.
            valueList.add(bdEntity.beaconUuid.uppercase(Locale.ENGLISH))
            valueList.add(bdEntity.major.toString())
            valueList.add(bdEntity.minor.toString())
            valueList.add(bdEntity.beaconName)
            valueList.add(bdEntity.latitude.toString())
            valueList.add(bdEntity.longitude.toString())
            valueList.add(bdEntity.beaconProperty)

            // Every inserted row gets _ng_flag "1".
            valueList.add("1") //ng_flag
            //以下appendMetadata()で追加

            valuesList.add(valueList)
        }

        // insertStatement opens no transaction, so a failure partway leaves earlier rows inserted
        // unless the caller wraps this call in one.
        insertStatement(insertSql.toString(), valuesList, javaClass.getCanonicalName()!!)
    }

    /**
     * Returns true when COUNT(*) reads "1". Because result starts as "1", it also returns true if
     * the cursor has no row; a count of "0" returns false.
     */
    fun isTableExisting(): Boolean {
        val sql = tableExistsSql()
        var result = "1" //初期化=取得失敗判定
        var cursor: Cursor? = null
        try {
            cursor = query2(sql)
            if (cursor!!.moveToFirst() && cursor!!.count > 0) {
                result = cursor!!.getString(0)
            }
            //else trueとする

        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconDataDAO][isExistingBeaconDataTable] : " + e.message, e)
            // Query errors are logged and rethrown rather than turned into a false result.
            throw e

        } finally {
            cursor?.close()
        }
        return "1" == result
    }

    /**
     * SELECT * has no ORDER BY, so the list follows SQLite's row order, which is not guaranteed;
     * an empty table gives an empty list.
     */
    fun findAll(): List<BeaconData> {
        var cursor: Cursor? = null
        var bdEntity: BeaconData
        val bdList = ArrayList<BeaconData>()
        val sql = selectAllSql()
        try {
            cursor = query2(sql)
            val len = cursor!!.count

            LogUtil.logInfo("[PPBeaconDataDAO][allBeaconData] iビーコンリスト数: $len")
            if (len == 0) {
                // 0件である場合空を返す
                return bdList
            }
            // A fresh cursor sits before the first row, so moveToNext visits each row exactly
            // once.
            while (cursor!!.moveToNext()) {
                bdEntity = BeaconData()
                bdEntity.beaconUuid = cursor!!.getString(cursor!!.getColumnIndex("_beacon_uuid"))
                bdEntity.major = cursor!!.getInt(cursor!!.getColumnIndex("_major"))
                bdEntity.minor = cursor!!.getInt(cursor!!.getColumnIndex("_minor"))
                bdEntity.beaconName = cursor!!.getString(cursor!!.getColumnIndex("_beacon_name"))
                bdEntity.latitude = cursor!!.getDouble(cursor!!.getColumnIndex("_latitude"))
                bdEntity.longitude = cursor!!.getDouble(cursor!!.getColumnIndex("_longitude"))
                bdEntity.beaconProperty = cursor!!.getString(cursor!!.getColumnIndex("_beacon_property"))
                bdEntity.id = cursor!!.getInt(cursor!!.getColumnIndex("_id"))
                bdEntity.created = cursor!!.getString(cursor!!.getColumnIndex("_created"))
                bdEntity.modified = cursor!!.getString(cursor!!.getColumnIndex("_modified"))
                bdEntity.ngFlag = cursor!!.getInt(cursor!!.getColumnIndex("_ng_flag"))
                bdEntity.updateClass = cursor!!.getString(cursor!!.getColumnIndex("_update_class"))

                bdList.add(bdEntity)

            }
        } catch (e: Exception) {
            // Errors propagate unchanged; the finally block closes the cursor, including on the
            // early empty return.
            throw e

        } finally {
            cursor?.close()
        }
        return bdList
    }

    /**
     * Runs DELETE with no WHERE, removing every row, and exceptions propagate after the statement
     * is closed.
     */
    fun deleteAll() {
        val delStr = StringBuilder()
        delStr.append(deleteSql())
        delStr.append(";")
        var sqLiteStatement: SQLiteStatement? = null
        try {
            sqLiteStatement = database.compileStatement(delStr.toString())
            sqLiteStatement!!.execute()

        } catch (se: SQLException) {
            throw se
        } catch (e: Exception) {
            throw e
        } finally {
            sqLiteStatement?.close()
        }
    }

    /**
     * major and minor arrive as strings and are bound as text arguments; only the first matching
     * row is returned, and null means no match.
     */
    fun findBeacon(beaconUUID: String, major: String, minor: String): BeaconData? {
        var cursor: Cursor? = null
        var bdEntity: BeaconData? = null

        val sqlS = StringBuilder(selectAllSql())
                .append(" WHERE ")
                .append("_beacon_uuid")
                .append(" = ?")
                .append(" AND ")
                .append("_major")
                .append(" = ?")
                .append(" AND ")
                .append("_minor")
                .append(" = ?")
                .append(";")

        try {
            cursor = database.rawQuery(sqlS.toString(), arrayOf(beaconUUID, major, minor))
            // moveToFirst fails on an empty result, which returns null without building an entity.
            if (cursor!!.moveToFirst()) {
                if (cursor.count != 0) {
                    bdEntity = BeaconData()
                    bdEntity!!.beaconUuid = cursor!!.getString(cursor!!.getColumnIndex("_beacon_uuid"))
                    bdEntity.major = cursor!!.getInt(cursor!!.getColumnIndex("_major"))
                    bdEntity.minor = cursor!!.getInt(cursor!!.getColumnIndex("_minor"))
                    bdEntity.beaconName = cursor!!.getString(cursor!!.getColumnIndex("_beacon_name"))
                    bdEntity.latitude = cursor!!.getDouble(cursor!!.getColumnIndex("_latitude"))
                    bdEntity.longitude = cursor!!.getDouble(cursor!!.getColumnIndex("_longitude"))
                    bdEntity.beaconProperty = cursor!!.getString(cursor!!.getColumnIndex("_beacon_property"))
                    bdEntity.id = cursor!!.getInt(cursor!!.getColumnIndex("_id"))
                    bdEntity.created = cursor!!.getString(cursor!!.getColumnIndex("_created"))
                    bdEntity.modified = cursor!!.getString(cursor!!.getColumnIndex("_modified"))
                    bdEntity.ngFlag = cursor!!.getInt(cursor!!.getColumnIndex("_ng_flag"))
                    bdEntity.updateClass = cursor!!.getString(cursor!!.getColumnIndex("_update_class"))
                } else {
                    return null
                }
            } else {
                return null
            }
        } catch (e: Exception) {
            throw e

        } finally {
            // Closing in finally also covers the null returns inside the try.
            cursor?.close()
        }
        return bdEntity
    }

}
