/*
 * Wraps each beacon database read or write in a small DatabaseRetry subclass whose execute() opens
 * the database through BeaconDatabaseHelper, does its DAO work and returns an untyped result. Each
 * public function of the object creates one such task per call, runs it with executeWithRetry and
 * narrows the Any? result with a safe cast. Every task logs any exception and rethrows it to
 * DatabaseRetry instead of swallowing it. No state is kept between calls: each task looks up its
 * own helper, database handle and DAOs. getBeaconData is the one composite path, building a beacon
 * identity first and then loading its stored name and tags.
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.beacon.session.BeaconSession
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.dao.BeaconDataDao
import jp.evvetro.android.dao.BeaconTagDao
import jp.evvetro.android.data.entity.BeaconData
import jp.evvetro.android.data.entity.BeaconTag
import jp.evvetro.android.database.BeaconDatabaseHelper
import jp.evvetro.android.util.LogUtil

/**
 * Beacon DB への読み書き操作をまとめたもの。
 * 各処理は DatabaseRetry のタスクとして実行する。
 */
object BeaconDbOperator {
    fun getBeaconTagDataList(context: Context, beaconTagId: String): List<BeaconTag>? {
        // The as? cast only checks that the result is a List; the element type is not checked at
        // runtime because of erasure, and any non-list result becomes null.
        return GetBeaconTagDataListTask(context, beaconTagId).executeWithRetry() as? List<BeaconTag>
    }

    fun getBeaconData(
        context: Context,
        beaconUUID: String,
        major: String,
        minor: String,
    ): PPiBeacon? {
        // Major and minor are parsed before the UUID check, so a non-numeric value such as minor
        // "x" logs an error and returns null even when the UUID is also empty.
        val majorInt: Int
        val minorInt: Int
        try {
            majorInt = major.toInt()
            minorInt = minor.toInt()
        } catch (e: Exception) {
            LogUtil.logError("[PPBeaconDataBaseOperator][getPPiBeaconWithTags]", e)
            return null
        }
        if (TextUtils.isEmpty(beaconUUID)) {
            return null
        }
        // The beacon is first built without name or tags so that its beaconID can be read and
        // passed on as the key for the tag lookup.
        var iBeacon: PPiBeacon = PPAppleiBeacon(beaconUUID, majorInt, minorInt, null, null)
        val beaconData = getBeaconDataList(context, beaconUUID, major, minor, iBeacon.beaconID)
        // When no stored row matches, the bare beacon with null name and tags is returned rather
        // than null.
        if (beaconData != null) {
            val ppTags = BeaconSession.createBeaconTags(beaconData.tags)
            iBeacon = PPAppleiBeacon(beaconUUID, majorInt, minorInt, beaconData.beaconName, ppTags)
        }
        return iBeacon
    }

    fun getBeaconDataList(
        context: Context,
        beaconUUID: String,
        major: String,
        minor: String,
        beaconId: String,
    ): BeaconData? {
        // UUID, major and minor, still as strings, select the data row, while beaconId separately
        // selects that row's tags.
        return GetBeaconDataListTask(context, beaconUUID, major, minor, beaconId).executeWithRetry() as? BeaconData
    }

    fun isBeaconDataTableExists(context: Context): Boolean {
        // A null or non-Boolean result from the retry wrapper becomes false, so false means either
        // no table or a check that did not produce an answer.
        val result = IsBeaconDataTableExistsTask(context).executeWithRetry() as? Boolean
        return result ?: false
    }

    fun registerBeaconData(context: Context, bdEntityList: List<BeaconData>): Boolean {
        val result = RegisterBeaconDataTask(context, bdEntityList).executeWithRetry() as? Boolean
        // False covers both a missing helper and any outcome the wrapper does not return as
        // Boolean true.
        return result ?: false
    }

    fun deleteAllBeaconData(context: Context): Boolean {
        val result = DeleteAllBeaconDataTask(context).executeWithRetry() as? Boolean
        return result ?: false
    }

    fun deleteBeaconTagData(context: Context, beaconKind: String): Boolean {
        val result = DeleteBeaconTagDataTask(context, beaconKind).executeWithRetry() as? Boolean
        return result ?: false
    }

    fun getAllBeaconData(context: Context): List<BeaconData>? {
        return GetAllBeaconDataTask(context).executeWithRetry() as? List<BeaconData>
    }

    private class GetBeaconTagDataListTask(
        private val context: Context,
        private val beaconTagId: String,
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // A missing helper gives null here; any other failure is logged and rethrown so
                // that DatabaseRetry receives it.
                val helper = BeaconDatabaseHelper.getOrCreate(context) ?: return null
                val db = helper.readableDatabase
                val tagDao = BeaconTagDao(db)
                return tagDao.findTagsByColumn("_beacon_tag_id", beaconTagId)
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconDataBaseOperator][getBeaconTagDataList] : " + e.message, e)
                throw e
            }
        }
    }

    private class GetBeaconDataListTask(
        private val context: Context,
        private val beaconUUID: String,
        private val major: String,
        private val minor: String,
        private val beaconId: String,
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val helper = BeaconDatabaseHelper.getOrCreate(context) ?: return null
                val db = helper.readableDatabase
                val beaconDataDao = BeaconDataDao(db)
                // Tags are attached only when a data row is found, and they are looked up by the
                // caller's beaconId, not by any field read from the row.
                val beaconData = beaconDataDao.findBeacon(beaconUUID, major, minor)
                if (beaconData != null) {
                    val tagDao = BeaconTagDao(db)
                    beaconData.tags = tagDao.findTagsByColumn("_beacon_data_id", beaconId)
                }
                return beaconData
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconDataBaseOperator][getBeaconDataList] : " + e.message, e)
                throw e
            }
        }
    }

    private class IsBeaconDataTableExistsTask(
        private val context: Context,
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val helper = BeaconDatabaseHelper.getOrCreate(context) ?: return false
                val db = helper.readableDatabase
                val beaconDataDao = BeaconDataDao(db)
                return beaconDataDao.isTableExisting()
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconDataBaseOperator][isExistingBeaconDataTable] : " + e.message, e)
                throw e
            }
        }
    }

    private class RegisterBeaconDataTask(
        private val context: Context,
        private val bdEntityList: List<BeaconData>,
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            // Declared outside try so the finally block can end the transaction; it stays null
            // when the helper lookup returns early, so endTransaction is not called then.
            var db: SQLiteDatabase? = null
            try {
                val helper = BeaconDatabaseHelper.getOrCreate(context) ?: return false
                db = helper.writableDatabase
                db.beginTransaction()
                val beaconDataDao = BeaconDataDao(db)
                // All data rows and then every beacon's tags are written inside one transaction;
                // beacons whose tags are null are skipped.
                beaconDataDao.insertAll(bdEntityList)
                for (beaconData in bdEntityList) {
                    val tags = beaconData.tags
                    if (tags != null) {
                        val beaconTagDao = BeaconTagDao(db)
                        beaconTagDao.insertTags(tags)
                    }
                }
                // Without this call, endTransaction in finally rolls back every insert, so an
                // exception from any DAO leaves the tables as they were before the call.
                db.setTransactionSuccessful()
                return true
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconDataBaseOperator][registerBeaconData] : " + e.message, e)
                throw e
            } finally {
                db?.endTransaction()
            }
        }
    }

    private class DeleteAllBeaconDataTask(
        private val context: Context,
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val helper = BeaconDatabaseHelper.getOrCreate(context) ?: return false
                val db = helper.writableDatabase
                val beaconDataDao = BeaconDataDao(db)
                beaconDataDao.deleteAll()
            } catch (e: SQLException) {
                LogUtil.logException("[PPBeaconDataBaseOperator][deleteAllBeaconData] : " + e.message, e)
                throw e
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconDataBaseOperator][deleteAllBeaconData] : " + e.message, e)
                throw e
            }
            // True is reached only after deleteAll finishes without throwing; both catch branches
            // log and rethrow in the same way.
            return true
        }
    }

    private class DeleteBeaconTagDataTask(
        private val context: Context,
        private val beaconKind: String,
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val helper = BeaconDatabaseHelper.getOrCreate(context) ?: return false
                val db = helper.writableDatabase
                val beaconTagDao = BeaconTagDao(db)
                beaconTagDao.deleteByKind(beaconKind)
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconDataBaseOperator][deleteAllBeaconTagData] : " + e.message, e)
                throw e
            }
            // True is reached only after deleteByKind finishes without throwing; a missing helper
            // returns false earlier.
            return true
        }
    }

    private class GetAllBeaconDataTask(
        private val context: Context,
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                // A missing helper yields null, not an empty list, so callers must treat null
                // separately from "no rows".
                val helper = BeaconDatabaseHelper.getOrCreate(context) ?: return null
                val db = helper.writableDatabase
                val beaconDataDao = BeaconDataDao(db)
                return beaconDataDao.findAll()
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconDataBaseOperator][getAlliBeaconData] : " + e.message, e)
                throw e
            }
        }
    }
}
