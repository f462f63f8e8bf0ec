/*
 * Reads and writes rows of the geo_area_location_data table and maps each row to a
 * GeoAreaDataEntity. Each public finder wraps a private query method in an anonymous DatabaseRetry
 * whose execute logs any failure and rethrows it, then casts the result back to a list. The three
 * query paths differ only in their WHERE clause, and all of them share readEntity to turn the
 * current cursor row into an entity. insertAll builds one parameterized nine-column insert and
 * passes the row lists to BaseDao's insertStatement, and deleteAll calls delete2 with no
 * arguments. The column names live in the companion object, so writes and reads stay on the same
 * names.
 */
package jp.evvetro.android.dao

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.data.entity.GeoAreaDataEntity
import jp.evvetro.android.util.LogUtil

/**
 * The table name goes to BaseDao, and every SQL string below starts from its insertSql and
 * selectAllSql helpers.
 */
internal class GeoAreaLocationDao(dbArg: SQLiteDatabase) : BaseDao(dbArg, "geo_area_location_data") {

    /**
     * insertAll's column list and readEntity's getColumnIndex lookups both use these constants, so
     * renaming one changes both the write side and the read side.
     */
    companion object {
        private const val GEO_AREA_ID_COLUMN = "_geo_area_id"
        private const val LOCATION_NUM_COLUMN = "_geo_area_location_num"
        private const val LATITUDE_COLUMN = "_geo_area_latitude"
        private const val LONGITUDE_COLUMN = "_geo_area_longitude"
        private const val RADIUS_COLUMN = "_geo_area_radius"
        private const val NG_FLAG_COLUMN = "_ng_flag"
        private const val UPDATE_CLASS_COLUMN = "_update_class"
        private const val MODIFIED_COLUMN = "_modified"

        private const val CREATED_COLUMN = "_created"
    }

    @Throws(Throwable::class)
    fun insertAll(galdEntityList: List<List<String>>) {
        // The placeholders are positional, so each inner list must give its values in exactly this
        // column order: geo area id, location num, latitude, longitude, radius, ng flag, created,
        // update class, modified. _id is not written here.
        val query =
                StringBuilder(insertSql())
                        .append(" (").append(GEO_AREA_ID_COLUMN).append(",")
                        .append(LOCATION_NUM_COLUMN).append(",")
                        .append(LATITUDE_COLUMN).append(",")
                        .append(LONGITUDE_COLUMN).append(",")
                        .append(RADIUS_COLUMN).append(",")
                        .append(NG_FLAG_COLUMN).append(",")
                        .append(CREATED_COLUMN).append(",")
                        .append(UPDATE_CLASS_COLUMN).append(",")
                        .append(MODIFIED_COLUMN).append(") VALUES(?,?,?,?,?,?,?,?,?);").toString()
        insertStatement(query, galdEntityList, javaClass.canonicalName!!)
    }

    fun findByGeoAreaId(geoAreaId: Int): List<GeoAreaDataEntity>? {
        // execute logs a failure and then rethrows it, so DatabaseRetry still sees the exception.
        // The final as? cast yields null when the result is not a list, so callers must handle
        // null as well as an empty list.
        return object : DatabaseRetry() {
            override fun execute(): Any {
                try {
                    return queryArea(geoAreaId)
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaLocationDataDAO][getAllGeoAreaLocationDataWithGeoAreaID] : " + e.message, e)
                    throw e
                }
            }
        }.executeWithRetry() as? MutableList<GeoAreaDataEntity>
    }

    private fun queryArea(geoAreaId: Int): List<GeoAreaDataEntity> {
        // sqlEscapeString turns the id into a quoted literal, so 7 gives "... WHERE _geo_area_id =
        // '7';".
        val query =
                StringBuilder(selectAllSql())
                        .append(" WHERE ").append(GEO_AREA_ID_COLUMN).append(" = ")
                        .append(DatabaseUtils.sqlEscapeString(geoAreaId.toString())).append(";").toString()
        val list = ArrayList<GeoAreaDataEntity>()
        var cursor: Cursor? = null
        try {
            cursor = query2(query)
            // When no row matches, moveToFirst is false and the empty list is returned. Otherwise
            // the loop reads cursor.count rows, and readEntity takes the current row before each
            // moveToNext.
            if (cursor.moveToFirst()) {
                val dataNum = cursor.count
                if (dataNum == 0) {
                    return list
                }

                for (i in 0 until dataNum) {
                    val entity = readEntity(cursor)
                    list.add(entity)
                    cursor.moveToNext()
                }
            }
        } catch (e: Exception) {
            throw e
        } finally {
            // cursor is still null if query2 throws, which is why the ?. call is here. Otherwise
            // the cursor is closed on both normal and exceptional exit.
            cursor?.close()
        }
        return list
    }

    fun findAll(): List<GeoAreaDataEntity>? {
        // This uses the same log-and-rethrow wrapper as findByGeoAreaId and also logs the list
        // size on success.
        return object : DatabaseRetry() {
            override fun execute(): Any? {
                LogUtil.logInfo("[PPGeoAreaLocationDataDAO][getCircleGeoAreaLocationData]")
                val list: List<GeoAreaDataEntity>
                try {
                    list = queryAll()
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaLocationDataDAO][getCircleGeoAreaLocationData] : " + e.message, e)
                    throw e
                }

                LogUtil.logInfo("[PPGeoAreaLocationDataDAO][getCircleGeoAreaLocationData] list size : " + list.size)
                return list
            }
        }.executeWithRetry() as? MutableList<GeoAreaDataEntity>
    }

    private fun queryAll(): List<GeoAreaDataEntity> {
        // Only rows with a radius above zero are returned. Rows with radius 0 or a negative radius
        // are left out.
        val query =
                StringBuilder(selectAllSql())
                        .append(" WHERE ").append(RADIUS_COLUMN).append(" > 0;").toString()
        val list = ArrayList<GeoAreaDataEntity>()
        var cursor: Cursor? = null
        try {
            cursor = query2(query)
            if (cursor.moveToFirst()) {
                val dataNum = cursor.count
                LogUtil.logInfo("[PPGeoAreaLocationDataDAO] circleGALocationData count : " + dataNum)
                if (dataNum == 0) {
                    return list
                }

                for (i in 0 until dataNum) {
                    val entity = readEntity(cursor)
                    list.add(entity)
                    cursor.moveToNext()
                }
            }
        } catch (e: Exception) {
            throw e
        } finally {
            cursor?.close()
        }
        return list
    }

    fun findInRange(lat: Double, lng: Double): List<GeoAreaDataEntity>? {

        // As with the other finders, an exception from queryRange is logged and rethrown to
        // DatabaseRetry, and the as? cast gives null for a non-list result.
        return object : DatabaseRetry() {
            override fun execute(): Any? {
                val list: List<GeoAreaDataEntity>
                try {
                    list = queryRange(lat, lng)
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaLocationDataDAO][getCircleGeoAreaRangeLocationData] : " + e.message, e)
                    throw e
                }

                LogUtil.logInfo("[PPGeoAreaLocationDataDAO][getCircleGeoAreaRangeLocationData] list size : " + list.size)
                return list
            }
        }.executeWithRetry() as? MutableList<GeoAreaDataEntity>
    }

    /**
     * A row matches when its latitude lies strictly within lat ± 0.1644960707323709 and its
     * longitude strictly within lng ± 0.135200594618643. This is a box test, not a distance test,
     * and the row's radius does not widen the box. For example, lat 35.0 and lng 139.0 need a
     * latitude between 34.8355039292676291 and 35.1644960707323709 and a longitude between
     * 138.864799405381357 and 139.135200594618643.
     */
    private fun queryRange(lat: Double, lng: Double): List<GeoAreaDataEntity> {
        LogUtil.logInfo("[PPGeoAreaLocationDataDAO][getCircleLocationRangeData] lat/lon: $lat, $lng")
        // circle areas inside a fixed lat/lon box around the given point
        val query =
                StringBuilder(selectAllSql())
                        .append(" WHERE ").append(RADIUS_COLUMN).append(" > 0")
                        .append(" AND ").append(LATITUDE_COLUMN).append(" < ").append(lat + 0.1644960707323709)
                        .append(" AND ").append(LONGITUDE_COLUMN).append(" < ").append(lng + 0.135200594618643)
                        .append(" AND ").append(LATITUDE_COLUMN).append(" > ").append(lat - 0.1644960707323709)
                        .append(" AND ").append(LONGITUDE_COLUMN).append(" > ").append(lng - 0.135200594618643)
                        .append(" ;").toString()

        val galdEntityList = ArrayList<GeoAreaDataEntity>()
        var cursor: Cursor? = null
        try {
            cursor = query2(query)
            // As in queryArea, no matching rows means moveToFirst is false and the empty list is
            // returned.
            if (cursor.moveToFirst()) {
                val dataNum = cursor.count
                LogUtil.logInfo("[PPGeoAreaLocationDataDAO][getCircleLocationRangeData] count : " + dataNum)
                if (dataNum == 0) {
                    return galdEntityList
                }

                for (i in 0 until dataNum) {
                    val entity = readEntity(cursor)
                    galdEntityList.add(entity)
                    cursor.moveToNext()
                }
            }
        } catch (e: Exception) {
            throw e
        } finally {
            cursor?.close()
        }
        LogUtil.logInfo("[PPGeoAreaLocationDataDAO][getCircleLocationRangeData] galdEntityList size : " + galdEntityList.size)
        return galdEntityList
    }

    /**
     * Columns are found by name, so their order in the select does not matter. Only the current
     * row is read and the cursor is not moved, which leaves advancing to the caller's loop.
     */
    private fun readEntity(cursor: Cursor): GeoAreaDataEntity {
        val entity = GeoAreaDataEntity()
        // insertAll never writes _id, so this value comes from the table itself.
        entity.id = cursor.getInt(cursor.getColumnIndex("_id"))
        entity.geoAreaId = cursor.getInt(cursor.getColumnIndex(GEO_AREA_ID_COLUMN))
        entity.geoAreaLocationNum = cursor.getInt(cursor.getColumnIndex(LOCATION_NUM_COLUMN))
        entity.latitude = cursor.getDouble(cursor.getColumnIndex(LATITUDE_COLUMN))
        entity.longitude = cursor.getDouble(cursor.getColumnIndex(LONGITUDE_COLUMN))
        entity.radius = cursor.getInt(cursor.getColumnIndex(RADIUS_COLUMN))
        entity.created = cursor.getString(cursor.getColumnIndex(CREATED_COLUMN))
        entity.modified = cursor.getString(cursor.getColumnIndex(MODIFIED_COLUMN))
        entity.ngFlag = cursor.getInt(cursor.getColumnIndex(NG_FLAG_COLUMN))
        entity.updateClass = cursor.getString(cursor.getColumnIndex(UPDATE_CLASS_COLUMN))

        return entity
    }

    fun deleteAll(): Boolean {
        // delete2 receives null for both arguments, so no WHERE condition or arguments are passed.
        val ret = object : DatabaseRetry() {
            override fun execute(): Any {
                try {
                    delete2(null, null)
                } catch (e: Exception) {
                    LogUtil.logException("[PPGeoAreaLocationDataDAO][deleteAllGeoAreaLocationData] : " + e.message, e)
                    throw e
                }

                return true
            }
        }.executeWithRetry() as? Boolean
        // The result is true only when delete2 returned inside execute without throwing. A null or
        // non-Boolean result from executeWithRetry becomes false.
        return ret ?: false
    }
}
