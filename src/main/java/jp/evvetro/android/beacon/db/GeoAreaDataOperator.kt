/*
 * Reads, replaces and checks stored geo areas through DAOs obtained from GeoAreaDaoFactory: one
 * DAO returns area records by id, one returns the tags of an area, and one returns point rows with
 * latitude, longitude and radius. Nearby lookups first fetch point rows, trim them to at most 90
 * by distance to each circle's edge, then attach each row's area record and tags. Registration
 * writes areas, tags and point rows inside one SQLite transaction run through DatabaseRetry. Most
 * methods turn an unavailable DAO into null, false or zero instead of throwing.
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.dao.GeoAreaDataDAO
import jp.evvetro.android.dao.GeoAreaLocationDao
import jp.evvetro.android.dao.GeoAreaTagDao
import jp.evvetro.android.database.GeoAreaDatabaseHelper
import jp.evvetro.android.data.entity.GeoAreaDataEntity
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.data.factory.GeoAreaDaoFactory
import jp.evvetro.android.util.LogUtil

/**
 * ジオエリアデータDB操作オブジェクト
 */
internal object GeoAreaDataOperator {

    /**
     * Orders Pair elements by their Float second value, ascending; the cast is unchecked, so it
     * only works on Pair<*, Float> elements such as the entries of the distance map built below.
     */
    private class DistanceComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(
                (o1 as Pair<*, Float>).second,
                (o2 as Pair<*, Float>).second
            )
        }
    }

    /**
     * Trims point rows to at most 90 entries. Without a usable position it keeps the first 90 in
     * list order; otherwise it keeps rows whose circle edge lies within 10,000 m and takes the 90
     * nearest edges. Example: a centre 12,000 m away with radius 3,000 m gives 9,000 and stays,
     * while radius 1,000 m gives 11,000 and is dropped; a position inside a circle gives a
     * negative value and sorts first.
     */
    private fun limitToClosest(
        list: List<GeoAreaDataEntity>,
        location: Location?
    ): List<GeoAreaDataEntity> {
        // DBパラメータサイズ上限N(=90)
        val dbParamSize = 90
        LogUtil.logDebug("$TAG[getCircleGeoAreaLocationCloseLocation] galdEntityList サイズ： ${list.size}")
        val filteredList = ArrayList<GeoAreaDataEntity>(dbParamSize)

        // A latitude or longitude of exactly 0.0 is treated the same as having no position.
        if (location == null || 0.0 == location.latitude || 0.0 == location.longitude) {
            // 現在位置情報がない場合は、DBパラメータサイズ上限Nまで単純に切る
            return if (dbParamSize < list.size) {
                list.subList(0, dbParamSize)
            } else {
                list
            }
        }

        // 10km（10,000m）以内のデータを抽出
        val entityDistances = HashMap<GeoAreaDataEntity, Float>()
        val maxFilterDistance = 10000
        // distanceBetween writes the distance in metres into element 0, so one array is reused for
        // every row.
        val tempFloat = FloatArray(1)

        list.forEach { entity ->
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                entity.latitude,
                entity.longitude,
                tempFloat
            )
            // 当該点とGeoAreaエリア境界の距離を算出
            val distanceMeters = tempFloat[0] - entity.radius
            if (distanceMeters > maxFilterDistance) {
                // 10km（10,000m）を超える場合はフィルタリング
                return@forEach
            }
            // Rows are HashMap keys, so rows that are equal under their equals keep only the last
            // distance.
            entityDistances[entity] = distanceMeters
        }

        // 当該点とGeoAreaの距離（位置情報からGeoAreaの境界までの距離）が
        // 短い順にソートし、かつ指定サイズNまでにフィルター
        val closestLocationMap = entityDistances.toList()
            .sortedWith(DistanceComparator())
            .toMap()
        LogUtil.logDebug("$TAG[getCircleGeoAreaLocationCloseLocation] ソート後リスト: $closestLocationMap")

        LogUtil.logDebug("$TAG[getCircleGeoAreaLocationCloseLocation] --------------- list data ---------------")
        // toMap keeps the sorted order, so iteration runs from the nearest edge outward and stops
        // once 90 rows are collected.
        for (entry in closestLocationMap) {
            LogUtil.logDebug("$TAG[getCircleGeoAreaLocationCloseLocation] key: ${entry.key}, value: ${entry.value}")
            if (dbParamSize <= filteredList.size) {
                break
            }

            filteredList.add(entry.key)
        }
        LogUtil.logDebug("$TAG[getCircleGeoAreaLocationCloseLocation] --------------- list data ---------------")

        return filteredList
    }

    /**
     * 近辺GeoAreaデータ取得
     */
    fun getCloseGeoAreas(
        context: Context,
        location: Location?
    ): List<GeoAreaEntity>? {

        // With no position every point row is read; with one, findInRange narrows the rows by
        // latitude and longitude.
        val geoAreaDataDAOLocation = GeoAreaDaoFactory.getReadableAreaTagDao(context) ?: return null

        val galdEntityList = if (location == null) {
            LogUtil.logDebug("$TAG[getCircleGeoAreaDataRecordsCloseLocation] 位置情報がないので全データから取得")
            geoAreaDataDAOLocation.findAll()
        } else {
            LogUtil.logDebug("$TAG[getCircleGeoAreaDataRecordsCloseLocation] 位置情報があるので範囲データから取得 : $location")
            geoAreaDataDAOLocation.findInRange(location.latitude, location.longitude)
        }

        // DB操作異常
        if (null == galdEntityList) {
            LogUtil.logDebug("$TAG[getCircleGeoAreaDataRecordsCloseLocation] DBエラーでサークルジオがnull.")
            return null
        }

        LogUtil.logDebug("$TAG[getCircleGeoAreaDataRecordsCloseLocation] dbGaldEntityList size: ${galdEntityList.size}")

        // Only lists longer than 90 are trimmed; 90 or fewer pass through in DAO order.
        var tmpList = galdEntityList
        // 90件を超える場合
        if (90 < tmpList.size) {
            LogUtil.logDebug("$TAG[getCircleGeoAreaDataRecordsCloseLocation] 90件以上のため、ソート.")
            // A position with 0.0 coordinates reaches findInRange above but is then trimmed by
            // list order rather than by distance.
            tmpList = limitToClosest(galdEntityList, location)
        }

        // GeoAreaデータのDAOを取得
        val geoAreaDataDAOLocation2 = GeoAreaDaoFactory.getReadableAreaLocationDao(context)
        // GeoAreaタグのDAOを取得
        val geoAreaDataDAO = GeoAreaDaoFactory.getReadableAreaDao(context)

        LogUtil.logDebug("$TAG[getCircleGeoAreaDataRecordsCloseLocation] PPGeoAreaDataDAO: $geoAreaDataDAOLocation2, PPGeoAreaTagDataDAO: $geoAreaDataDAO")
        // Both DAOs are checked after the log line so both values appear in it; either one missing
        // ends the call with null.
        geoAreaDataDAOLocation2 ?: return null
        geoAreaDataDAO ?: return null

        val gadEntityList = ArrayList<GeoAreaEntity>()
        // Each kept point row yields one result whose dataList holds only that row, plus its
        // area's tags. Rows whose area lookup returns null are skipped, so the result can be
        // shorter than the input or empty.
        tmpList.forEach { galdEntity ->
            // GeoAreaデータを取得
            val gadEntity = geoAreaDataDAOLocation2.getGeoAreaById(galdEntity.geoAreaId)

            gadEntity?.let {
                it.dataList = arrayListOf(galdEntity)
                it.tags = geoAreaDataDAO.findByGeoAreaId(galdEntity.geoAreaId)
                gadEntityList.add(it)
            }
        }

        LogUtil.logDebug("$TAG[getCircleGeoAreaDataRecordsCloseLocation] gadEntityList size: ${gadEntityList.size}")
        return gadEntityList
    }

    /**
     * GeoAreaデータ取得
     */
    fun getGeoArea(
        context: Context,
        geoAreaId: Int
    ): GeoAreaEntity? {
        // GeoAreaデータを取得
        val geoAreaDataDAO2 = GeoAreaDaoFactory.getReadableAreaLocationDao(context)
        // Returns null when the area is not found or any of the three DAOs is unavailable; the
        // area record is read first, then its tags, then all of its point rows.
        val geoAreaEntity = geoAreaDataDAO2?.getGeoAreaById(geoAreaId) ?: return null

        val geoAreaDataDAO = GeoAreaDaoFactory.getReadableAreaDao(context) ?: return null

        // GeoAreaのタグを取得
        geoAreaEntity.tags = geoAreaDataDAO.findByGeoAreaId(geoAreaId)

        val geoAreaDataDAO3 = GeoAreaDaoFactory.getReadableAreaTagDao(context) ?: return null

        // GeoAreaのAreaLocationデータを取得
        geoAreaEntity.dataList = geoAreaDataDAO3.findByGeoAreaId(geoAreaId)

        return geoAreaEntity
    }

    /**
     * GeoAreaデータ削除 *
     */
    fun hasGeoAreaData(context: Context): Boolean {
        // Empties the stores behind the three writable DAOs one after another, not inside a shared
        // transaction. The result is true only when every deleteAll reports true; if a later DAO
        // cannot be obtained it returns false and stores already emptied stay empty.
        val geoAreaDataDAOLocation = GeoAreaDaoFactory.getWritableAreaLocationDao(context) ?: return false
        val resultGeoAreaDataDAOLocation = geoAreaDataDAOLocation.deleteAll()

        val geoAreaDataDAO = GeoAreaDaoFactory.getWritableAreaDao(context) ?: return false
        val resultGeoAreaDataDAO = geoAreaDataDAO.deleteAll()

        val geoAreaDataDAO3 = GeoAreaDaoFactory.getWritableAreaTagDao(context) ?: return false
        val resultGeoAreaDataDAO3 = geoAreaDataDAO3.deleteAll()

        return resultGeoAreaDataDAOLocation && resultGeoAreaDataDAO && resultGeoAreaDataDAO3
    }

    /**
     * GeoAreaデータトランザクション処理 *
     */
    fun registerGeoAreaData(
        context: Context,
        gadEntityList: List<GeoAreaEntity>
    ): Boolean {
        val task = GeoAreaRegisterTask(context, gadEntityList)
        // Any result that is not a Boolean, including null, counts as failure.
        return task.executeWithRetry() as? Boolean ?: false
    }

    /**
     * Task handed to DatabaseRetry; execute writes areas, tags and point rows in one transaction
     * and rethrows failures so executeWithRetry sees them.
     */
    private class GeoAreaRegisterTask(
        private val context: Context,
        private val gadEntityList: List<GeoAreaEntity>
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            var sd: SQLiteDatabase? = null
            try {
                // No helper means false with nothing opened, so the finally block has no
                // transaction to end.
                val db = GeoAreaDatabaseHelper.getOrCreate(context) ?: return false
                sd = db.writableDatabase
                sd!!.beginTransaction()

                // GeoAreaデータを登録
                val geoAreaDataDAO = GeoAreaDataDAO(sd)
                geoAreaDataDAO.saveGeoAreaList(gadEntityList)

                // Tags and point rows are flattened into string rows whose column order must match
                // what insertAll expects, each with a flag of "1". Every entity must carry
                // non-null tags and dataList; the !! operators throw otherwise and the whole
                // transaction, including the saved areas, is rolled back.
                val dataTags = ArrayList<List<String>>()
                val dataLocations = ArrayList<List<String>>()
                // GeoArea毎の処理
                for (gaEntity in gadEntityList) {
                    // GeoAreaのタグを処理
                    gaEntity.tags!!.forEach { tag ->
                        val dataTag = ArrayList<String>()
                        dataTag.add(tag.geoAreaId.toString())    // 1.GeoAreaID; INTEGER;
                        dataTag.add(tag.geoAreaTagId)        // 2.TagId; 	INTEGER;
                        dataTag.add(tag.geoAreaTagName)        // 3.TagValue; 	TEXT;
                        dataTag.add("1")                         // 4.有効フラグ ;INTEGER;
                        dataTags.add(dataTag)
                    }

                    // GeoAreaのAreaLocationデータを処理
                    gaEntity.dataList!!.forEach { location ->
                        val dataLocation = ArrayList<String>()
                        dataLocation.add(location.geoAreaId.toString())    // 1.GeoAreaID; INTEGER;
                        dataLocation.add(location.geoAreaLocationNum.toString())    // 2.dataId; 	 INTEGER;
                        dataLocation.add(location.latitude.toString())    // 3.Lat; 		 DOUBLE;
                        dataLocation.add(location.longitude.toString())    // 4.Lon; 		 DOUBLE;
                        dataLocation.add(location.radius.toString())    // 5.Radius; 	 DOUBLE;
                        dataLocation.add("1")                                           // 6.有効フラグ; INTEGER;
                        dataLocations.add(dataLocation)
                    }
                }
                val geoAreaDataDAO2 = GeoAreaTagDao(sd)
                geoAreaDataDAO2.insertAll(dataTags)
                dataTags.clear()

                val geoAreaDataDAO3 = GeoAreaLocationDao(sd)
                geoAreaDataDAO3.insertAll(dataLocations)
                dataLocations.clear()
                // Only reached when every insert succeeded; endTransaction in finally commits when
                // this was called and rolls back otherwise.
                sd.setTransactionSuccessful()
            } catch (e: Exception) {
                LogUtil.logException("$TAG[registerTransactionGeoAreaData] : ${e.message}", e)
                throw e
            } finally {
                sd?.endTransaction()
            }

            return true
        }
    }

    /**
     * Geoエリア内チェック *
     */
    fun getInsideGeoAreas(context: Context, currentLocation: Location): List<GeoAreaEntity>? {
        // Returns null both when the lookup fails and when the position lies in no area, so
        // callers cannot tell the two cases apart.
        val geoAreaDataDAO2 = GeoAreaDaoFactory.getReadableAreaLocationDao(context) ?: return null
        val insideGeoAreas = geoAreaDataDAO2.getInsideGeoAreaList(currentLocation)

        if (insideGeoAreas != null && insideGeoAreas.isNotEmpty()) {
            // GeoAreaのタグ/AreaLocationを取得
            val geoAreaDataDAO = GeoAreaDaoFactory.getReadableAreaDao(context)
            val geoAreaDataDAO3 = GeoAreaDaoFactory.getReadableAreaTagDao(context)
            // Either DAO missing discards the areas already found and returns null.
            if (null == geoAreaDataDAO || null == geoAreaDataDAO3) {
                return null
            }
            insideGeoAreas.forEach { geoArea ->
                // Tags and points are kept under the area's geo area id, not its row id.
                geoArea.tags = geoAreaDataDAO.findByGeoAreaId(geoArea.geoAreaId)
                geoArea.dataList = geoAreaDataDAO3.findByGeoAreaId(geoArea.geoAreaId)
            }
            return insideGeoAreas
        } else {
            // DB操作異常
            LogUtil.logWarning("$TAG[getInsideOutlineGeoAreaPolygonList] DB取得失敗. or 0件 : $insideGeoAreas")

            return null
        }
    }

    /**
     * 有効GeoAreaテーブル存在有無判定 *
     */
    fun isGeoAreaEnabled(context: Context): Boolean {
        // An unavailable DAO reads the same as a missing table.
        val geoAreaDAO = GeoAreaDaoFactory.getReadableAreaLocationDao(context)
            ?: return false
        return geoAreaDAO.isGeoAreaTableExisting()
    }

    /**
     * 指定GeoAreaID有無判定 *
     */
    fun hasGeoAreaId(context: Context, geoAreaId: Int): Boolean {
        val geoAreaDAO = GeoAreaDaoFactory.getReadableAreaLocationDao(context)
            ?: return false
        // True only when the area record lookup returns a row; false also when no DAO is
        // available.
        return null != geoAreaDAO.getGeoAreaById(geoAreaId)
    }

    /**
     * 有効GeoAreaデータ件数取得 *
     */
    fun getGeoAreaCount(context: Context): Int {
        // An unavailable DAO yields 0, the same as an empty table.
        return GeoAreaDaoFactory.getReadableAreaLocationDao(context)?.getRecordCount() ?: 0
    }

    /**
     * 有効GeoAreaID取得(有効GeoArea各定義のID) *
     */
    fun getGeoAreaIds(context: Context): List<Int>? {
        // null means the DAO could not be obtained.
        return GeoAreaDaoFactory.getReadableAreaLocationDao(context)?.getAllGeoAreaIds()
    }

    /**
     * Prefix put on every log line of this object.
     */
    private const val TAG = "[PPGeoAreaDataBaseOperator]"
}
