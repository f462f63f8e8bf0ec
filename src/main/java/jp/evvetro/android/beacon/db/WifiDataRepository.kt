/*
 * Wraps each Wi-Fi and Wi-Fi tag database operation as a small DatabaseRetry subclass. Its
 * execute() opens the database through WifiDbHelper.getOrCreate and runs one DAO call, and if that
 * throws, it logs the exception and rethrows it. Each public function builds the matching
 * operation, runs it through executeWithRetry, and casts the Any? result back to the expected
 * type. When the result is missing or of another type, the function substitutes 0L, false or null
 * instead. countWifiDataInRange is the one function that first turns a center point and grid size
 * into latitude and longitude ranges before querying.
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.dao.WifiDataDao
import jp.evvetro.android.dao.WifiTagDataDao
import jp.evvetro.android.database.WifiDbHelper
import jp.evvetro.android.data.entity.WifiDataEntity
import jp.evvetro.android.util.LogUtil

object WifiDataRepository {

    /** Callers reach the object as WifiDataRepository.instance. */
    val instance get() = this
    
    /**
     * Counts stored Wi-Fi records within gridSizeLat and gridSizeLon of the center, split into a
     * lower and an upper half on each axis. Each half adds one range, or two where it crosses a
     * boundary. Both lists are passed to WifiDataDao.countWifiInBounds, and how the ranges are
     * combined is decided there.
     */
    fun countWifiDataInRange(context: Context, centerLat: Double, centerLon: Double, gridSizeLat: Double, gridSizeLon: Double): Long {

        // Latitude entries are added south half first (latMin..centerLat), then north half
        // (centerLat..latMax), with two entries instead of one when a branch condition below
        // holds.
        val latRanges = mutableListOf<android.util.Pair<Double, Double>>()
        val latMin = centerLat - gridSizeLat
        if (latMin < -90) {
            latRanges.add(android.util.Pair(-90.0, -180 - latMin))
            latRanges.add(android.util.Pair(-90.0, centerLat))
        } else {
            latRanges.add(android.util.Pair(latMin, centerLat))
        }

        val latMax = centerLat + gridSizeLat
        if (centerLat > 90) {
            latRanges.add(android.util.Pair(centerLat, 90.0))
            latRanges.add(android.util.Pair(180 - centerLat, 90.0))
        } else {
            latRanges.add(android.util.Pair(centerLat, latMax))
        }

        // Longitude wraps across the ±180 meridian: centerLon -179 with gridSizeLon 2 gives lonMin
        // -181, so the west half becomes (179, 180) plus (-180, -179).
        val lonRanges = mutableListOf<android.util.Pair<Double, Double>>()
        val lonMin = centerLon - gridSizeLon
        if (lonMin < -180) {
            lonRanges.add(android.util.Pair(lonMin + 360, 180.0))
            lonRanges.add(android.util.Pair(-180.0, centerLon))
        } else {
            lonRanges.add(android.util.Pair(lonMin, centerLon))
        }

        // Example: centerLon 179 with gridSizeLon 2 gives lonMax 181, so the east half becomes
        // (-180, 1) plus (179, 180).
        val lonMax = centerLon + gridSizeLon
        if (lonMax > 180.0) {
            lonRanges.add(android.util.Pair(-180.0, lonMax - 360))
            lonRanges.add(android.util.Pair(centerLon, 180.0))
        } else {
            lonRanges.add(android.util.Pair(centerLon, lonMax))
        }

        // A null or non-Long result becomes 0, so the caller cannot tell an unavailable database
        // from an empty area.
        return CountWifiDataInRange(context, latRanges, lonRanges).executeWithRetry() as? Long ?: 0L
    }

    fun getWifiTagName(context: Context, tagId: String): String? {
        return GetWifiTagNameByTagId(context, tagId).executeWithRetry() as? String
    }

    fun isExistingWifiDataTable(context: Context): Boolean {
        return IsExistingWifiDataTable(context).executeWithRetry() as? Boolean ?: false
    }

    fun registerWifiData(context: Context, wifiDataEntities: List<WifiDataEntity>): Boolean {
        return RegisterWifiData(context, wifiDataEntities).executeWithRetry() as? Boolean ?: false
    }

    fun getWifiDataByBssidList(context: Context, bssidList: List<String>): HashMap<String, WifiDataEntity>? {
        // An empty list returns an empty map without opening the database. A null return means the
        // operation produced no map, for example when WifiDbHelper.getOrCreate gave null.
        if (bssidList.isEmpty()) {
            return HashMap()
        }
        // The as? check covers only the HashMap type; key and value types are erased at runtime
        // and are not checked here.
        return GetWifiDataByBssidList(context, bssidList).executeWithRetry() as? HashMap<String, WifiDataEntity>
    }

    fun deleteAllWifiData(context: Context): Boolean {
        return DeleteAllWifiData(context).executeWithRetry() as? Boolean ?: false
    }

    fun getWifiDataByWifiIdList(context: Context, wifiIdList: List<String>): HashMap<String, WifiDataEntity>? {
        // Same short-circuit as the BSSID lookup: no ids means an empty map and no database
        // access.
        if (wifiIdList.isEmpty()) {
            return HashMap()
        }
        return GetWifiDataByWifiIdList(context, wifiIdList).executeWithRetry() as? HashMap<String, WifiDataEntity>
    }

    fun deleteAllWifiTagData(context: Context): Boolean {
        return DeleteAllWifiTagData(context).executeWithRetry() as? Boolean ?: false
    }

    fun getWifiDataCount(context: Context): Long {
        return GetWifiDataCount(context).executeWithRetry() as? Long ?: 0L
    }

    /**
     * Keeps the precomputed ranges so every call to execute() queries with the same bounds.
     */
    class CountWifiDataInRange(
        private val context: Context,
        private val latRanges: List<android.util.Pair<Double, Double>>,
        private val lonRanges: List<android.util.Pair<Double, Double>>
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // A missing helper yields 0L rather than an exception; only thrown exceptions are
                // logged and passed on to DatabaseRetry.
                val openHelper = WifiDbHelper.getOrCreate(context) ?: return 0L
                val db = openHelper.readableDatabase
                return WifiDataDao(db).countWifiInBounds(latRanges, lonRanges)
            } catch (e: Exception) {
                LogUtil.logException("[PPWifiDataBaseOperator][getWifiDataCountInRange] : " + e.message, e)
                throw e
            }
        }
    }

    class GetWifiTagNameByTagId(
        private val context: Context,
        private val tagId: String
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // A missing helper and a tag id with no stored name both reach the caller as null.
                val openHelper = WifiDbHelper.getOrCreate(context) ?: return null
                val db = openHelper.readableDatabase
                return WifiTagDataDao(db).getTagName(tagId)
            } catch (e: Exception) {
                LogUtil.logException("[PPWifiDataBaseOperator][getWifiTagNameByTagId] : " + e.message, e)
                throw e
            }
        }
    }

    class IsExistingWifiDataTable(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // A missing helper is reported the same as the table not existing.
                val openHelper = WifiDbHelper.getOrCreate(context) ?: return false
                val db = openHelper.readableDatabase
                return WifiDataDao(db).tableExists()
            } catch (e: Exception) {
                LogUtil.logException("[PPWifiDataBaseOperator][isExistingWifiDataTable] : " + e.message, e)
                throw e
            }
        }
    }

    class RegisterWifiData(
        private val context: Context,
        private val wifiDataEntities: List<WifiDataEntity>
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            // db is declared outside the try so finally can end the transaction. It stays null if
            // the helper is missing or opening fails, and then no transaction is ended.
            var db: android.database.sqlite.SQLiteDatabase? = null
            try {
                val openHelper = WifiDbHelper.getOrCreate(context) ?: return false
                db = openHelper.writableDatabase
                // All entities and their tags are written in one transaction, so either the whole
                // batch is stored or none of it.
                db!!.beginTransaction()
                
                val wifiDataDao = WifiDataDao(db)
                wifiDataDao.insertWifiData(wifiDataEntities)
                
                for (entity in wifiDataEntities) {
                    val wifiTagDataDao = WifiTagDataDao(db)
                    // tags!! throws when an entity has null tags. That aborts the transaction and
                    // rolls back the rows already inserted in this call.
                    wifiTagDataDao.insertTags(entity.tags!!)
                }
                
                // Success is marked only after every insert; endTransaction in finally commits
                // only when this line ran, and otherwise rolls back.
                db.setTransactionSuccessful()
                return true
            } catch (e: Exception) {
                LogUtil.logException("[PPWifiDataBaseOperator][registerWifiData] : " + e.message, e)
                throw e
            } finally {
                db?.endTransaction()
            }
        }
    }

    class GetWifiDataByBssidList(
        private val context: Context,
        private val bssidList: List<String>
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val openHelper = WifiDbHelper.getOrCreate(context) ?: return null
                val db = openHelper.readableDatabase
                return WifiDataDao(db).findByBssidList(bssidList)
            } catch (e: Exception) {
                LogUtil.logException("[PPWifiDataBaseOperator][getWifiDataJoinWifiTagDataByBssidList] : " + e.message, e)
                throw e
            }
        }
    }

    class DeleteAllWifiData(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val openHelper = WifiDbHelper.getOrCreate(context) ?: return false
                val db = openHelper.writableDatabase
                val wifiDataDao = WifiDataDao(db)
                // Clears the data by dropping the whole table through dropTable, not by deleting
                // rows.
                wifiDataDao.dropTable()
                return true
            } catch (e: android.database.SQLException) {
                LogUtil.logException("[PPWifiDataBaseOperator][deleteAllWifiData] : " + e.message, e)
                throw e
            } catch (e: Exception) {
                LogUtil.logException("[PPWifiDataBaseOperator][deleteAllWifiData] : " + e.message, e)
                throw e
            }
        }
    }

    class GetWifiDataByWifiIdList(
        private val context: Context,
        private val wifiIdList: List<String>
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val openHelper = WifiDbHelper.getOrCreate(context) ?: return null
                val db = openHelper.readableDatabase
                return WifiDataDao(db).findByWifiIdList(wifiIdList)
            } catch (e: Exception) {
                LogUtil.logException("[PPWifiDataBaseOperator][getWifiDataJoinWifiTagDataByWifiIdList] : " + e.message, e)
                throw e
            }
        }
    }

    class DeleteAllWifiTagData(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val openHelper = WifiDbHelper.getOrCreate(context) ?: return false
                val db = openHelper.writableDatabase
                val wifiTagDataDao = WifiTagDataDao(db)
                // Drops the tag table in the same way DeleteAllWifiData drops the data table.
                wifiTagDataDao.dropTable()
                return true
            } catch (e: Exception) {
                LogUtil.logException("[PPWifiDataBaseOperator][deleteAllWifiTagData] : " + e.message, e)
                throw e
            }
        }
    }

    class GetWifiDataCount(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // A missing helper yields 0L, the same value getWifiDataCount substitutes when the
                // cast fails.
                val openHelper = WifiDbHelper.getOrCreate(context) ?: return 0L
                val db = openHelper.readableDatabase
                val wifiDataDao = WifiDataDao(db)
                return wifiDataDao.countRecords()
            } catch (e: Exception) {
                LogUtil.logException("[PPWifiDataBaseOperator][getWifiDataCount] : " + e.message, e)
                throw e
            }
        }
    }
}
