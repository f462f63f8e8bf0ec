/*
 * Reads and writes geo-area rows in the geo_area_data SQLite table. Each public method wraps a
 * private query helper in an anonymous DatabaseRetry whose execute() logs and rethrows failures,
 * leaves any retrying to executeWithRetry(), and then casts the untyped result back with as?,
 * falling back to null, false or 0 when the cast fails. The private helpers build SQL text from
 * the BaseDao helpers selectAllSql(), insertSql() and tableExistsSql(), run it through query2, map
 * rows through readGeoAreaData and close the cursor in finally. Saving goes through
 * insertStatement in one batch, with string values bound to placeholders.
 */
package jp.evvetro.android.dao

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.util.LogUtil

/**
 * The table name passed to BaseDao here is the tableName used by queryAllIds; the SQL builder
 * helpers and query2, delete2 and insertStatement also come from that base class.
 */
internal class GeoAreaDataDAO(dbArg: SQLiteDatabase) :
    BaseDao(dbArg, "geo_area_data") {

    // COMMON

    private fun readGeoAreaData(cursor: Cursor): GeoAreaEntity {
        // Builds a new entity from the cursor's current row, looking each column up by name, so
        // the caller must already have moved the cursor onto a row. outlinePoints and innerPoints
        // are set to null because none of the columns read here supplies them.
        val entity = GeoAreaEntity()
        entity.id = cursor.getInt(cursor.getColumnIndex("_id"))
        entity.geoAreaId = cursor.getInt(cursor.getColumnIndex("_geo_area_id"))
        entity.geoAreaName = cursor.getString(cursor.getColumnIndex("_geo_area_name"))
        entity.southWestLat = cursor.getDouble(cursor.getColumnIndex("_geo_area_south_west_lat"))
        entity.southWestLon = cursor.getDouble(cursor.getColumnIndex("_geo_area_south_west_lon"))
        entity.northEastLat = cursor.getDouble(cursor.getColumnIndex("_geo_area_north_east_lat"))
        entity.northEastLon = cursor.getDouble(cursor.getColumnIndex("_geo_area_north_east_lon"))
        entity.shapeType = cursor.getInt(cursor.getColumnIndex("_geo_area_shape_type"))
        entity.type = cursor.getInt(cursor.getColumnIndex("_geo_area_type"))
        entity.outlinePoints = null
        entity.innerPoints = null
        entity.created = cursor.getString(cursor.getColumnIndex("_created"))
        entity.modified = cursor.getString(cursor.getColumnIndex("_modified"))
        entity.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"))
        entity.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"))
        return entity
    }

    // 指定位置を外接矩形内に含むジオエリア(形状タイプ2)を取得
    private fun queryByLocation(loc: Location): List<GeoAreaEntity> {

        // The comparisons are strict, so a location exactly on an edge of the rectangle is not
        // matched. For example, with south-west (35.0, 139.0) and north-east (36.0, 140.0),
        // latitude 35.5 and longitude 139.5 match, but latitude 35.0 does not. The Double values
        // are appended to the SQL as their text form.
        val sqlBuffer = StringBuilder(selectAllSql())
        sqlBuffer.append(" WHERE ")
        sqlBuffer.append("_geo_area_shape_type")
        sqlBuffer.append(" = ")
        sqlBuffer.append("2 AND ")
        sqlBuffer.append("_geo_area_south_west_lat")
        sqlBuffer.append(" < ")
        sqlBuffer.append(loc.latitude)
        sqlBuffer.append(" AND ")
        sqlBuffer.append("_geo_area_south_west_lon")
        sqlBuffer.append(" < ")
        sqlBuffer.append(loc.longitude)
        sqlBuffer.append(" AND ")
        sqlBuffer.append("_geo_area_north_east_lat")
        sqlBuffer.append(" > ")
        sqlBuffer.append(loc.latitude)
        sqlBuffer.append(" AND ")
        sqlBuffer.append("_geo_area_north_east_lon")
        sqlBuffer.append(" > ")
        sqlBuffer.append(loc.longitude)
        sqlBuffer.append(";")

        val entities = ArrayList<GeoAreaEntity>()
        var cursor: Cursor? = null
        try {
            val sql = sqlBuffer.toString()
            cursor = query2(sql)
            // moveToFirst() is false when the result is empty, and the empty list is then
            // returned. Otherwise the loop reads exactly count rows and moves the cursor forward
            // after each one.
            if (cursor.moveToFirst()) {
                val cursorCount = cursor.count
                if (cursorCount == 0) {
                    return entities
                } else {
                    for (i in 0 until cursorCount) {
                        entities.add(readGeoAreaData(cursor))
                        cursor!!.moveToNext()
                    }
                }
            }
        } catch (e: Exception) {
            throw e
        } finally {
            // Because this runs in finally, the cursor is closed whether the rows were read, the
            // early return was taken or an exception propagated.
            if (cursor != null) {
                cursor.close()
            }
        }

        return entities
    }

    // ジオエリアID指定取得
    private fun queryById(targetGeoAreaId: Int): GeoAreaEntity? {
        val sqlBuffer = StringBuilder(selectAllSql())
        sqlBuffer.append(" WHERE ")
        sqlBuffer.append("_geo_area_id")
        sqlBuffer.append(" = ")
        // The id is turned into a string and quoted, which gives a clause such as _geo_area_id =
        // '42'.
        sqlBuffer.append(DatabaseUtils.sqlEscapeString(targetGeoAreaId.toString()))
        sqlBuffer.append(";")

        var entity: GeoAreaEntity? = null
        var cursor: Cursor? = null
        try {
            val sql = sqlBuffer.toString()
            cursor = query2(sql)
            // Only the first row is read, so any further rows with the same id are ignored. When
            // no row matches, the method returns null.
            if (cursor.moveToFirst()) {
                val cursorCount = cursor.count
                if (cursorCount != 0) {
                    entity = readGeoAreaData(cursor)
                }
            }
        } catch (e: Exception) {
            throw e
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        return entity
    }

    // 指定テーブルの存在チェック
    private fun queryTableExists(): Boolean {
        var cursor: Cursor? = null
        var result: String? = null
        try {
            val sql = tableExistsSql()
            cursor = query2(sql)

            // 結果が取得できない場合は存在ありとみなす
            if (cursor.moveToFirst() && cursor.count > 0) {
                // The first column of the first row is read as text and is compared with "1"
                // below.
                result = cursor.getString(0)
            } else {
                result = "1"
            }

        } catch (e: Exception) {
            throw e
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }

        // Only the exact string "1" gives true, and that includes the fallback set in the else
        // branch. Any other text, or null from a NULL column, gives false.
        return if ("1" == result) true else false
    }

    // NG_FLGが1のレコード数を取得
    private fun countNgFlagged(): Int {
        var resultCount = 0
        val sqlBuffer = StringBuilder(selectAllSql())
        sqlBuffer.append(" WHERE ")
        sqlBuffer.append("_ng_flag")
        sqlBuffer.append(" = ")
        sqlBuffer.append(1)
        sqlBuffer.append(";")

        var cursor: Cursor? = null
        try {
            val sql = sqlBuffer.toString()
            cursor = query2(sql)
            // The count is the number of rows the cursor holds, so every matching row is fetched
            // just to be counted. The count stays 0 when moveToFirst() fails on an empty result.
            if (cursor.moveToFirst()) {
                resultCount = cursor.count
            }
        } catch (e: Exception) {
            throw e
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        return resultCount
    }

    // ジオエリアIDリストを取得
    private fun queryAllIds(): List<Int> {

        // Only the id column is selected, with no filter and no ORDER BY. The ids come back in the
        // order SQLite returns them, and duplicates are kept.
        val sqlBuffer = StringBuilder()
        sqlBuffer.append("SELECT ")
        sqlBuffer.append("_geo_area_id")
        sqlBuffer.append(" FROM ")
        sqlBuffer.append(tableName)
        sqlBuffer.append(";")

        val idList = ArrayList<Int>()
        var cursor: Cursor? = null
        try {
            val sql = sqlBuffer.toString()
            cursor = query2(sql)
            if (cursor.moveToFirst()) {
                val cursorCount = cursor.count
                if (cursorCount == 0) {
                    return idList
                } else {
                    for (i in 0 until cursorCount) {
                        // The column index is looked up by name again on every row.
                        idList.add(cursor.getInt(cursor.getColumnIndex("_geo_area_id")))
                        cursor.moveToNext()
                    }
                }
            }
        } catch (e: Exception) {
            throw e
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        return idList
    }

    // PUBLIC

    fun getInsideGeoAreaList(location: Location): List<GeoAreaEntity>? {
        // executeWithRetry() returns Any?, so the as? cast turns a null or non-list result into
        // null instead of throwing. The element type of the list is not checked.
        return object : DatabaseRetry() {
            @Throws(Exception::class)
            override fun execute(): Any? {
                // The exception is logged and then rethrown, so it still reaches
                // executeWithRetry() instead of being swallowed here.
                try {
                    return queryByLocation(location)
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaDataDAO][getInsideOutlineGeoAreaPolygonList] : " + e.message, e)
                    throw e
                }
            }
        }.executeWithRetry() as? List<GeoAreaEntity>
    }

    fun getGeoAreaById(targetGeoAreaIdArg: Int): GeoAreaEntity? {
        // The argument is copied into a local that the anonymous DatabaseRetry captures for
        // execute().
        val geoAreaId = targetGeoAreaIdArg
        return object : DatabaseRetry() {
            @Throws(Exception::class)
            override fun execute(): Any? {
                try {
                    return queryById(geoAreaId)
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaDataDAO][getGeoAreaDataWithGeoAreaID] : " + e.message, e)
                    throw e
                }
            }
        }.executeWithRetry() as? GeoAreaEntity
    }

    /**
     * ジオエリアデータを登録する
     *
     * @param gadEntityList 登録対象のジオエリアデータ
     */
    fun saveGeoAreaList(gadEntityList: List<GeoAreaEntity>) {

        // One parameterised INSERT is built and shared by every entity in the list. Each value is
        // bound as a string, so numbers are stored as their toString() text; for example, latitude
        // 35.5 becomes "35.5".
        val sqlBuffer = StringBuilder(insertSql())
        sqlBuffer.append(" (")
        sqlBuffer.append("_geo_area_id")
        sqlBuffer.append(",")
        sqlBuffer.append("_geo_area_name")
        sqlBuffer.append(",")
        sqlBuffer.append("_geo_area_south_west_lat")
        sqlBuffer.append(",")
        sqlBuffer.append("_geo_area_south_west_lon")
        sqlBuffer.append(",")
        sqlBuffer.append("_geo_area_north_east_lat")
        sqlBuffer.append(",")
        sqlBuffer.append("_geo_area_north_east_lon")
        sqlBuffer.append(",")
        sqlBuffer.append("_geo_area_shape_type")
        sqlBuffer.append(",")
        sqlBuffer.append("_geo_area_type")
        sqlBuffer.append(",")
        sqlBuffer.append("_ng_flag")
        sqlBuffer.append(",")
        sqlBuffer.append("_created")
        sqlBuffer.append(",")
        sqlBuffer.append("_update_class")
        sqlBuffer.append(",")
        sqlBuffer.append("_modified")
        sqlBuffer.append(") VALUES")
        sqlBuffer.append("(?,?,?,?,?,?,?,?,?,?,?,?);")
        val sql = sqlBuffer.toString()

        val cols = ArrayList<List<String>>()
        for (gadEntity in gadEntityList) {
            val colValues = ArrayList<String>()
            colValues.add(gadEntity.geoAreaId.toString())
            colValues.add(gadEntity.geoAreaName)
            colValues.add(gadEntity.southWestLat.toString())
            colValues.add(gadEntity.southWestLon.toString())
            colValues.add(gadEntity.northEastLat.toString())
            colValues.add(gadEntity.northEastLon.toString())
            colValues.add(gadEntity.shapeType.toString())
            colValues.add(gadEntity.type.toString())
            // _ng_flag is written as "1" for every saved row, which is the value countNgFlagged
            // counts.
            colValues.add("1")

            cols.add(colValues)
        }

        // canonicalName is null only for local or anonymous classes, and this named class is
        // neither, so the !! holds. The name is passed to insertStatement together with the SQL
        // and the rows.
        val className = javaClass.canonicalName!!
        insertStatement(sql, cols, className)
    }

    // DELETE
    // 全てのジオエリアデータを削除
    fun deleteAll(): Boolean {
        // delete2 is called with null for both arguments. true is returned only if that call
        // completes without throwing, and a null or non-Boolean result from executeWithRetry
        // becomes false.
        return (object : DatabaseRetry() {
            @Throws(Exception::class)
            override fun execute(): Any? {
                try {
                    delete2(null, null)
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaDataDAO][deleteAllGeoAreaData] : " + e.message, e)
                    throw e
                }

                return true
            }
        }.executeWithRetry() as? Boolean) ?: false
    }

    /**
     * 指定したテーブルが存在するかチェックを行う。
     *
     * @return true：存在あり　false：存在なし
     */
    fun isGeoAreaTableExisting(): Boolean {
        // A null or non-Boolean result from executeWithRetry becomes false, which reads the same
        // as the table not existing.
        return (object : DatabaseRetry() {
            @Throws(Exception::class)
            override fun execute(): Any? {
                var result = false
                try {
                    result = queryTableExists()
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaDataDAO][isExistingGeoAreaDataTable] : " + e.message, e)
                    throw e
                }

                return result
            }
        }.executeWithRetry() as? Boolean) ?: false
    }

    // NG_FLGが1のレコード数を取得
    fun getRecordCount(): Int {
        // A null or non-Int result from executeWithRetry becomes 0. A returned 0 can therefore
        // mean either that no row is flagged or that no result was obtained.
        return (object : DatabaseRetry() {
            @Throws(Exception::class)
            override fun execute(): Any? {
                var result = 0
                try {
                    result = countNgFlagged()
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaDataDAO][getGeoAreaDataRecordCount] : " + e.message, e)
                    throw e
                }

                return result
            }
        }.executeWithRetry() as? Int) ?: 0
    }

    // ジオエリアIDリストを取得
    fun getAllGeoAreaIds(): List<Int>? {
        // queryAllIds returns an ArrayList, so a successful call passes the MutableList<Int> cast
        // and returns the list. Any other result gives null.
        return object : DatabaseRetry() {
            @Throws(Exception::class)
            override fun execute(): Any? {
                try {
                    return queryAllIds()
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaDataDAO][getAllGeoAreaIdList] : " + e.message, e)
                    throw e
                }
            }
        }.executeWithRetry() as? MutableList<Int>
    }
}
