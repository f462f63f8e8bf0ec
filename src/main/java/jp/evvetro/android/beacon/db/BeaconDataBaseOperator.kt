/*
 * Reads and writes beacon records kept in two SQLite stores: BeaconDbHelper holds the beacon data
 * and BeaconDatabaseHelper holds its tags. Each public function builds one private DatabaseRetry
 * subclass, runs it through executeWithRetry, and narrows the untyped result with a safe cast and
 * a fallback of false, 0 or null. Each task's execute obtains the helper it needs on every call
 * and passes the database to a DAO. It logs any exception and rethrows it, so executeWithRetry
 * receives the failure. The lookups add tags from the second store, and registration writes to
 * both stores with one transaction in each.
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.dao.PPBeaconDataDao
import jp.evvetro.android.dao.BeaconTagDao
import jp.evvetro.android.data.entity.BeaconDataEntity
import jp.evvetro.android.database.BeaconDatabaseHelper
import jp.evvetro.android.database.BeaconDbHelper
import jp.evvetro.android.util.LogUtil

/**
 * ビーコン情報のDB操作
 * 各処理はリトライタスクとして実行される
 */
object BeaconDataBaseOperator {

    /**
     * ビーコンIDを元にビーコン情報を取得
     * @param context
     * @param ppbeaconId
     * @return [BeaconDataEntity]
     */
    fun getBeaconData(context: Context, ppbeaconId: String): BeaconDataEntity? {
        val task = GetBeaconDataTask(context, ppbeaconId)
        // A null result, or one that is not a BeaconDataEntity, reaches the caller as null. A
        // missing beacon and an unavailable helper therefore look the same.
        return task.executeWithRetry() as? BeaconDataEntity
    }

    /**
     * ビーコンデータテーブルが存在しているかどうかを確認
     * @param context
     * @return true:存在している/false:存在していない
     */
    fun isBeaconDataTableExisting(context: Context): Boolean {
        val task = IsBeaconDataTableExistingTask(context)
        // A null or non-Boolean result from the task is reported as false, the same answer as a
        // missing table.
        return (task.executeWithRetry() as? Boolean) ?: false
    }

    /**
     * ビーコン情報を登録する
     * @param context
     * @param bdEntityList ビーコン情報リスト[List<BeaconDataEntity>]
     * @return true:登録成功/false:登録失敗
     */
    fun registerBeaconData(context: Context, bdEntityList: List<BeaconDataEntity>): Boolean {
        val task = RegisterBeaconDataTask(context, bdEntityList)
        return (task.executeWithRetry() as? Boolean) ?: false
    }

    /**
     * ビーコン情報を更新する
     * @param context
     * @param bdEntity 更新するビーコン情報[BeaconDataEntity]
     * @return true:更新成功/false:更新失敗
     */
    fun updateBeaconData(context: Context, bdEntity: BeaconDataEntity): Boolean {
        val task = UpdateBeaconDataTask(context, bdEntity)
        return (task.executeWithRetry() as? Boolean) ?: false
    }

    /**
     * BeaconKeyを元にビーコン情報を取得
     * @param context
     * @param beaconKey
     * @return [BeaconDataEntity]
     */
    fun getBeaconDataListByBeaconKey(context: Context, beaconKey: String): BeaconDataEntity? {
        val task = GetBeaconDataListByBeaconKeyTask(context, beaconKey)
        return task.executeWithRetry() as? BeaconDataEntity
    }

    /**
     * ビーコン保管テーブルの中身を全て削除
     * @param context
     * @return true:削除成功/false:削除失敗
     */
    fun deleteAllBeaconData(context: Context): Boolean {
        val task = DeleteAllBeaconDataTask(context)
        return (task.executeWithRetry() as? Boolean) ?: false
    }

    /**
     * ビーコン保管テーブルの件数を取得
     * @param context
     * @return ビーコン保管テーブルのデータ件数
     */
    fun getBeaconDataCount(context: Context): Int {
        val task = CountBeaconDataTask(context)
        // A missing helper makes the task return 0, and a null result also maps to 0. Callers
        // cannot tell either case from an empty table.
        return (task.executeWithRetry() as? Int) ?: 0
    }

    // =========================
    // Private Tasks
    // =========================

    /**
     * ビーコンIDを元にビーコン情報を取得リトライタスク
     * @property context
     * @property ppbeaconId
     */
    private class GetBeaconDataTask(
        private val context: Context,
        private val ppbeaconId: String
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            return try {
                // If the data helper cannot be obtained, the lookup ends with null before any DAO
                // is created.
                val helper = BeaconDbHelper.getOrCreate(context) ?: return null
                val reader = helper.readableDatabase
                val dao = PPBeaconDataDao(reader)
                val beaconData = dao.getBeaconDataByProductNo(ppbeaconId)

                // Tags are fetched only for a record that was found. They come from the separate
                // tag store, matched on its _beacon_data_id column against the same ppbeaconId
                // used for the product-number lookup.
                if (beaconData != null) {
                    // If the tag helper is unavailable, the whole lookup returns null and the
                    // record already read is discarded.
                    val tagHelper = BeaconDatabaseHelper.getOrCreate(context) ?: return null
                    val tagReader = tagHelper.readableDatabase
                    val tagDao = BeaconTagDao(tagReader)
                    beaconData.tags = tagDao.findTagsByColumn("_beacon_data_id", ppbeaconId)
                }

                beaconData
            } catch (e: Exception) {
                LogUtil.logException("[PPPPBeaconDataBaseOperator][getPPBeaconDataList] : " + e.message, e)
                // The exception is rethrown rather than turned into null, so executeWithRetry sees
                // the failure instead of an empty result.
                throw e
            }
        }
    }

    /**
     * BeaconKeyからビーコン情報を取得リトライタスク
     * @property context
     * @property beaconKey
     */
    private class GetBeaconDataListByBeaconKeyTask(
        private val context: Context,
        private val beaconKey: String
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            return try {
                val helper = BeaconDbHelper.getOrCreate(context) ?: return null
                val reader = helper.readableDatabase
                val dao = PPBeaconDataDao(reader)
                val beaconData = dao.getBeaconDataByBeaconKey(beaconKey)

                if (beaconData != null) {
                    val tagHelper = BeaconDatabaseHelper.getOrCreate(context) ?: return null
                    val tagReader = tagHelper.readableDatabase
                    val tagDao = BeaconTagDao(tagReader)
                    // Here the record was found by beaconKey, so the tag key is taken from the
                    // found record's productNo rather than from an argument.
                    beaconData.tags = tagDao.findTagsByColumn("_beacon_data_id", beaconData.productNo)
                }

                beaconData
            } catch (e: Exception) {
                LogUtil.logException("[PPPPBeaconDataBaseOperator][getPPBeaconDataListByBeaconKey] : " + e.message, e)
                throw e
            }
        }
    }

    /**
     * ビーコンデータテーブルが存在しているかどうかを確認リトライタスク
     * @property context
     */
    private class IsBeaconDataTableExistingTask(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            return try {
                // A missing helper answers false directly instead of throwing.
                val helper = BeaconDbHelper.getOrCreate(context) ?: return false
                val reader = helper.readableDatabase
                val dao = PPBeaconDataDao(reader)
                dao.isExistingBeaconDataTable()
            } catch (e: Exception) {
                LogUtil.logException("[PPPPBeaconDataBaseOperator][isExistingPPBeaconDataTable] : " + e.message, e)
                throw e
            }
        }
    }

    /**
     * ビーコン情報登録リトライタスク
     * @property context
     * @property bdEntityList
     */
    private class RegisterBeaconDataTask(
        private val context: Context,
        private val bdEntityList: List<BeaconDataEntity>
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            // Both handles are declared outside try so the finally block can reach them. When a
            // helper is missing they are still null, and finally does nothing.
            var writer: SQLiteDatabase? = null
            var tagWriter: SQLiteDatabase? = null
            try {
                val helper = BeaconDbHelper.getOrCreate(context)
                val tagHelper = BeaconDatabaseHelper.getOrCreate(context)
                if (helper == null || tagHelper == null) {
                    return false
                }
                writer = helper.writableDatabase
                tagWriter = tagHelper.writableDatabase

                // Both transactions are opened before any insert, so the data rows and the tag
                // rows are each written under one transaction per database.
                writer!!.beginTransaction()
                tagWriter!!.beginTransaction()

                val dao = PPBeaconDataDao(writer)
                // The whole list goes to the DAO in one call. Tags are then inserted entity by
                // entity, and entities whose tags are null are skipped.
                dao.insertBeaconDataList(bdEntityList)

                for (bdEntity in bdEntityList) {
                    val tags = bdEntity.tags
                    if (tags != null) {
                        val tagDao = BeaconTagDao(tagWriter)
                        tagDao.insertTags(tags)
                    }
                }

                // Both transactions are marked successful only after every insert has returned. An
                // exception during the inserts skips these two lines.
                writer.setTransactionSuccessful()
                tagWriter.setTransactionSuccessful()
            } catch (e: Exception) {
                LogUtil.logException("[PPPPBeaconDataBaseOperator][registerBeaconData] : " + e.message, e)
                throw e
            } finally {
                // On Android, endTransaction commits a transaction that was marked successful and
                // rolls it back otherwise. A failed insert therefore leaves neither store with
                // this batch.
                writer?.endTransaction()
                tagWriter?.endTransaction()
            }
            // This line is reached only when no exception escaped, so the task never returns false
            // once both helpers exist. Failures reach the caller as the rethrown exception.
            return true
        }
    }

    /**
     * ビーコン情報更新リトライタスク
     * @property context
     * @property bdEntity
     */
    private class UpdateBeaconDataTask(
        private val context: Context,
        private val bdEntity: BeaconDataEntity
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            return try {
                val helper = BeaconDbHelper.getOrCreate(context) ?: return false
                val writer = helper.writableDatabase
                val dao = PPBeaconDataDao(writer)
                val result: Long = dao.updateBeaconData(bdEntity)
                // Any positive value from updateBeaconData counts as success. For example, 1 gives
                // true and 0 gives false.
                0L < result
            } catch (e: Exception) {
                LogUtil.logException("[PPPPBeaconDataBaseOperator][updateBeaconData] : " + e.message, e)
                throw e
            }
        }
    }

    /**
     * ビーコン保管テーブルの中身を全て削除リトライタスク
     * @property context
     */
    private class DeleteAllBeaconDataTask(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            return try {
                val helper = BeaconDbHelper.getOrCreate(context) ?: return false
                val writer = helper.writableDatabase
                val dao = PPBeaconDataDao(writer)
                // The result is true whenever this DAO call returns without throwing. Its own
                // outcome is not inspected.
                dao.dropBeaconDataTable()
                true
            } catch (e: SQLException) {
                LogUtil.logException("[PPPPBeaconDataBaseOperator][deleteAllBeaconData] : " + e.message, e)
                throw e
            } catch (e: Exception) {
                LogUtil.logException("[PPPPBeaconDataBaseOperator][deleteAllBeaconData] : " + e.message, e)
                throw e
            }
        }
    }

    /**
     * ビーコン保管テーブルの件数を取得リトライタスク
     * @property context
     */
    private class CountBeaconDataTask(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any? {
            return try {
                // A missing helper yields a count of 0 directly, without reading the table.
                val helper = BeaconDbHelper.getOrCreate(context) ?: return 0
                val reader = helper.readableDatabase
                val dao = PPBeaconDataDao(reader)
                dao.getBeaconDataCount()
            } catch (e: Exception) {
                LogUtil.logException("[PPPPBeaconDataBaseOperator][getPPBeaconDataCount] : " + e.message, e)
                throw e
            }
        }
    }
}
