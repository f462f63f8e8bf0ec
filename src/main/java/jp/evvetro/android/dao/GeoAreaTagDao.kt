/*
 * Writes and reads tag rows of geo_area_tag_data and maps each row to a GeoAreaTag. insertAll
 * builds one parameterized seven-column insert and hands the row lists to BaseDao's
 * insertStatement. findByGeoAreaId and deleteAll run inside DatabaseRetry, and each logs and
 * rethrows any failure. Column names appear as literals both in the insert and in the cursor
 * mapping, so a rename has to be made in both places.
 */
package jp.evvetro.android.dao

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.data.entity.GeoAreaTag
import jp.evvetro.android.util.LogUtil

internal class GeoAreaTagDao(dbArg: SQLiteDatabase) : BaseDao(dbArg, "geo_area_tag_data") {

    @Throws(Throwable::class)
    fun insertAll(insertList: MutableList<List<String>>) {
        // Each inner list must follow this placeholder order: geo area id, tag id, tag name, ng
        // flag, created, update class, modified. _id is not written.
        val query =
                StringBuilder(insertSql())
                        .append(" (").append("_geo_area_id").append(",")
                        .append("_geo_area_tag_id").append(",")
                        .append("_geo_area_tag_name").append(",")
                        .append("_ng_flag").append(",")
                        .append("_created").append(",")
                        .append("_update_class").append(",")
                        .append("_modified").append(") VALUES(?,?,?,?,?,?,?);").toString()
        insertStatement(query, insertList, javaClass.canonicalName!!)
    }

    fun findByGeoAreaId(geoAreaId: Int): List<GeoAreaTag>? {
        // The as? cast gives null when executeWithRetry's result is not a List, so callers must
        // handle null as well as an empty list.
        return object : DatabaseRetry() {
            override fun execute(): Any {
                try {
                    return queryArea(geoAreaId)
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaTagDataDAO][getGeoAreaTagDataWithGeoAreaID] : " + e.message, e)
                    throw e
                }
            }
        }.executeWithRetry() as? List<GeoAreaTag>
    }

    private fun queryArea(geoAreaId: Int): List<GeoAreaTag> {
        // sqlEscapeString quotes the id, so 7 gives "... WHERE _geo_area_id = '7';".
        val query =
                StringBuilder(selectAllSql())
                        .append(" WHERE ").append("_geo_area_id").append(" = ")
                        .append(DatabaseUtils.sqlEscapeString(geoAreaId.toString())).append(";").toString()
        val list = ArrayList<GeoAreaTag>()
        var cursor: Cursor? = null
        try {
            cursor = query2(query)
            // No matching rows means moveToFirst is false and the list comes back empty. Otherwise
            // each row is mapped in place before moveToNext. The tag id is read as a string, while
            // the geo area id is read as an int.
            if (cursor.moveToFirst()) {
                val dataNum = cursor.count
                if (dataNum == 0) {
                    return list
                }

                for (i in 0 until dataNum) {
                    val tag = GeoAreaTag()
                    tag.id = cursor.getInt(cursor.getColumnIndex("_id"))
                    tag.geoAreaId = cursor.getInt(cursor.getColumnIndex("_geo_area_id"))
                    tag.geoAreaTagId = cursor.getString(cursor.getColumnIndex("_geo_area_tag_id"))
                    tag.geoAreaTagName = cursor.getString(cursor.getColumnIndex("_geo_area_tag_name"))
                    tag.created = cursor.getString(cursor.getColumnIndex("_created"))
                    tag.modified = cursor.getString(cursor.getColumnIndex("_modified"))
                    tag.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"))
                    tag.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"))
                    list.add(tag)
                    cursor.moveToNext()
                }
            }
        } catch (e: Exception) {
            throw e
        } finally {
            // The cursor is closed whether mapping finishes or throws. It stays null if query2
            // itself throws.
            cursor?.close()
        }
        return list
    }

    fun deleteAll(): Boolean {
        // The returned value is true once delete2(null, null) completes inside execute. A null or
        // non-Boolean retry result becomes false.
        val ret = object : DatabaseRetry() {
            override fun execute(): Any {
                try {
                    delete2(null, null)
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaTagDataDAO][deleteAllGeoAreaTagData] : " + e.message, e)
                    throw e
                }

                return true
            }
        }.executeWithRetry() as? Boolean
        return ret ?: false
    }

}
