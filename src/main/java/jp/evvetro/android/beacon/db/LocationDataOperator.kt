/*
 * Stores, reads and deletes position records in the location database. Each public call wraps its
 * work in a DatabaseRetry subclass and calls executeWithRetry; each execute gets the helper, uses
 * a LocationDataDao on its SQLite database, logs and rethrows any exception so the retry wrapper
 * sees it, and closes the helper in finally. The public methods then cast the untyped result back,
 * mapping a result of the wrong type or null to -1, null or false.
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.dao.LocationDataDao
import jp.evvetro.android.database.LocationDatabaseHelper
import jp.evvetro.android.data.entity.LocationDataEntity
import jp.evvetro.android.util.LogUtil

/**
 * 位置情報DB操作オブジェクト
 */
internal object LocationDataOperator {

    /**
     * 位置情報登録 *
     */
    fun registerLocationData(context: Context, sldEntity: LocationDataEntity): Long {
        // Any result that is not a Long becomes -1; otherwise it is the value returned by the DAO
        // insert.
        val task = LocationRegisterTask(context, sldEntity);
        return task.executeWithRetry() as? Long ?: -1
    }

    private class LocationRegisterTask(
        private val context: Context,
        private val sldEntity: LocationDataEntity
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            var returnId: Long? = null
            var db: LocationDatabaseHelper? = null
            try {
                // No helper returns null without touching the database; otherwise the helper is
                // closed in finally after every attempt, whether or not the insert succeeded.
                db = LocationDatabaseHelper.getOrCreate(context) ?: return null
                val sd: SQLiteDatabase = db.writableDatabase
                val geoAreaDataDAO = LocationDataDao(sd)
                returnId = geoAreaDataDAO.insert(sldEntity)
            } catch (e: Exception) {
                LogUtil.logException("$TAG[registerLocationData] is failed. ", e)
                throw e
            } finally {
                // クローズ
                db?.close()
            }
            return returnId
        }
    }

    /**
     * 位置情報取得 *
     */
    fun getLocationDataList(context: Context, limit: Int): List<LocationDataEntity>? {
        val task = LocationListTask(context, limit)
        // The cast to List<LocationDataEntity> is unchecked; a result that is not a list gives
        // null.
        return task.executeWithRetry() as? List<LocationDataEntity>
    }

    private class LocationListTask(
        private val context: Context,
        private val limit: Int
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            var list: List<LocationDataEntity>? = null
            var db: LocationDatabaseHelper? = null
            try {
                db = LocationDatabaseHelper.getOrCreate(context) ?: return null
                val sd: SQLiteDatabase = db.readableDatabase
                val geoAreaDataDAO = LocationDataDao(sd)
                list = geoAreaDataDAO.findLimited(limit)
            } catch (e: Exception) {
                LogUtil.logException("$TAG[getLocationDataList] is failed. ", e)
                throw e
            } finally {
                // クローズ
                db?.close()
            }
            return list
        }
    }

    /**
     * 位置情報削除 *
     */
    fun deleteLocationData(
        context: Context,
        idList: ArrayList<Int>
    ): Boolean {
        val task = LocationDeleteTask(context, idList)
        return task.executeWithRetry() as? Boolean ?: false
    }

    private class LocationDeleteTask(
        private val context: Context,
        private val idList: ArrayList<Int>
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            var db: LocationDatabaseHelper? = null
            try {
                db = LocationDatabaseHelper.getOrCreate(context) ?: return false
                val sd: SQLiteDatabase = db.writableDatabase
                val geoAreaDataDAO = LocationDataDao(sd)
                // The return value of deleteByIds is not used; getting past it without an
                // exception yields true.
                geoAreaDataDAO.deleteByIds(idList)
            } catch (e: Exception) {
                LogUtil.logException("$TAG[deleteAllLocationDataList] is failed. ", e)
                throw e
            } finally {
                // クローズ
                db?.close()
            }
            return true
        }
    }

    private const val TAG = "[PPLocationDataBaseOperator]"
}
