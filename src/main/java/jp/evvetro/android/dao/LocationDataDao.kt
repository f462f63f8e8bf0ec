/*
 * Stores raw location payloads in location_data. insert adds one row with the current timezone
 * offset, findLimited reads back up to limit rows, and deleteByIds removes rows by _id. The _id
 * values that findLimited puts on each entity are the same keys that deleteByIds matches in its IN
 * list.
 */
package jp.evvetro.android.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.entity.LocationDataEntity
import jp.evvetro.android.util.DateUtil

internal class LocationDataDao(db: SQLiteDatabase) : BaseDao(db, "location_data") {

    fun insert(sldEntity: LocationDataEntity): Long {
        val values = ContentValues()
        values.put("_loc_data", sldEntity.locData)
        // The offset comes from DateUtil at the moment of insertion, not from the entity.
        values.put("_timezone", DateUtil.getTimeZoneOffset())
        return this.insert(values, javaClass.canonicalName!!)
    }

    @Throws(Throwable::class)
    fun findLimited(limit: Int): ArrayList<LocationDataEntity>? {
        val sql = StringBuilder()
        // There is no ORDER BY, so SQLite decides which rows fall under the limit. For example,
        // limit 50 gives "SELECT * FROM location_data LIMIT 50;".
        sql.append("SELECT *")
                .append(" FROM ").append(tableName)
                .append(" LIMIT ").append(limit)
                .append(";")

        var cursor: Cursor? = null
        val locList = ArrayList<LocationDataEntity>()
        try {
            cursor = query2(sql.toString())
            // When the table has no rows, moveToFirst is false and an empty list is returned.
            if (cursor.moveToFirst()) {
                val dataNum = cursor.count
                if (dataNum == 0) {
                    return null
                }

                for (i in 0 until dataNum) {
                    val entity = LocationDataEntity()

                    entity.id = cursor.getInt(cursor.getColumnIndex("_id"))
                    entity.locData = cursor.getString(cursor.getColumnIndex("_loc_data"))
                    entity.timezone = cursor.getString(cursor.getColumnIndex("_timezone"))
                    locList.add(entity)
                    cursor.moveToNext()
                }

            }
        } catch (e: Exception) {
            throw e
        } finally {
            cursor?.close()
        }

        return locList
    }

    @Throws(Throwable::class)
    fun deleteByIds(idList: ArrayList<Int>) {
        // The ids are Ints and are appended unquoted, joined by ", ". For example, [3, 5, 9] gives
        // "... WHERE _id IN(3, 5, 9);".
        val query =
                StringBuilder(deleteSql())
                        .append(" WHERE ").append("_id IN(")
        val ids = StringBuilder()
        for (id in idList) {
            if (ids.isNotEmpty()) {
                ids.append(", ")
            }
            ids.append(id)
        }
        query.append(ids).append(")").append(";")
        val sqLiteStatement = database.compileStatement(query.toString())
        // The compiled statement is closed even if execute throws.
        try {
            sqLiteStatement.execute()
        } finally {
            sqLiteStatement.close()
        }
    }
}
