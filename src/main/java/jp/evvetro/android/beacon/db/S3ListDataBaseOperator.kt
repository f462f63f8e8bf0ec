/*
 * Gives the beacon code one call for each S3 list table operation. Data rows are bulk-inserted as
 * S3Content, read back, checked for and dropped, and local entries keyed by file type are
 * inserted, read, updated and deleted. Each public method builds a private DatabaseRetry subclass
 * that holds its arguments, then calls executeWithRetry. The task's execute gets the helper, wraps
 * the readable or writable database in S3ListDataDao or S3ListLocalDao, and makes one DAO call.
 * The object keeps no state of its own, and each task looks up its database helper inside execute.
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import android.database.SQLException
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.dao.S3ListDataDao
import jp.evvetro.android.dao.S3ListLocalDao
import jp.evvetro.android.data.entity.S3ListLocalEntity
import jp.evvetro.android.data.entity.S3Content
import jp.evvetro.android.database.S3ListDbHelper
import jp.evvetro.android.util.LogUtil

/**
 * Runs each database call through a DatabaseRetry task and turns its untyped result into the
 * caller's type. A task returns false or null when S3ListDbHelper.getOrCreate gives no helper, and
 * logs then rethrows on any exception.
 */
internal object S3ListDataBaseOperator
{
    // An empty list returns false at once, so no task is built and getOrCreate is never reached. A
    // non-empty list goes to insertAll in a single call.
    fun registerData(context: Context, bdEntityList: List<S3Content>) : Boolean
    {
        if(bdEntityList.isEmpty()) return false
        val task = RegisterDataTask(context, bdEntityList)
        // The safe cast with the elvis turns a null or non-Boolean result into false. Every
        // Boolean-returning method in this object uses the same pattern.
        return task.executeWithRetry() as? Boolean ?: false
    }

    fun registerLocal(context: Context, fileType: String, entity: S3Content) : Boolean
    {
        val task = RegisterLocalTask(context, fileType, entity)
        return task.executeWithRetry() as? Boolean ?: false
    }

    // Whatever the task returns is kept only if it is an S3ListLocalEntity, so any other result
    // reaches the caller as null.
    fun getLocalByType(context: Context, fileType: String) : S3ListLocalEntity?
    {
        val task = GetLocalByTypeTask(context, fileType)
        return task.executeWithRetry() as? S3ListLocalEntity
    }

    fun updateLocal(context: Context, id: Int, entity: S3Content) : Boolean
    {
        val task = UpdateLocalTask(context, id, entity)
        return task.executeWithRetry() as? Boolean ?: false
    }

    fun isTableExists(context: Context) : Boolean
    {
        val task = IsTableExistsTask(context)
        return task.executeWithRetry() as? Boolean ?: false
    }

    // The cast can check only that the result is a List, because the element type is erased at
    // runtime. Null comes back when the task returns null or something that is not a List.
    fun getAll(context: Context) : List<S3Content>?
    {
        val task = GetAllTask(context)
        return task.executeWithRetry() as? List<S3Content>
    }

    // The data table is handled through its dropTable call rather than a row delete. isTableExists
    // reads hasTable on the same table.
    fun deleteAll(context: Context) : Boolean
    {
        val task = DeleteAllTask(context)
        return task.executeWithRetry() as? Boolean ?: false
    }

    fun deleteLocalByType(context: Context, fileType: String) : Boolean
    {
        val task = DeleteLocalByTypeTask(context, fileType)
        return task.executeWithRetry() as? Boolean ?: false
    }

    private class RegisterDataTask(
        private val context: Context,
        private val bdEntityList: List<S3Content>
    ) : DatabaseRetry() {
        override fun execute(): Boolean
        {
            return try {
                // The helper is fetched inside execute, so each run of execute calls getOrCreate
                // again. No helper or DAO is held between runs.
                val dbHelper = S3ListDbHelper.getOrCreate(context) ?: return false
                S3ListDataDao(dbHelper.writableDatabase).insertAll(bdEntityList)
                true
            } catch (e: Exception) {
                LogUtil.logException("[PPS3ListDataBaseOperator][registerS3ListData] : ${e.message}", e)
                throw e
            }
        }
    }

    private class RegisterLocalTask(
        private val context: Context,
        private val fileType: String,
        private val entity: S3Content
    ) : DatabaseRetry() {
        override fun execute(): Boolean
        {
            return try {
                val dbHelper = S3ListDbHelper.getOrCreate(context) ?: return false
                // The result is true whatever insert id comes back. The id only reaches the info
                // log.
                val insertId = S3ListLocalDao(dbHelper.writableDatabase).insert(fileType, entity)
                LogUtil.logInfo("[PPS3ListDataBaseOperator][registerS3ListLocal] insertId : $insertId")
                true
            } catch (e: Exception) {
                LogUtil.logException("[PPS3ListDataBaseOperator][registerS3ListLocal] : ${e.message}", e)
                throw e
            }
        }
    }

    private class GetLocalByTypeTask(
        private val context: Context,
        private val fileType: String
    ) : DatabaseRetry() {
        override fun execute(): Any?
        {
            return try {
                // a missing helper yields false, which the caller reads as no entity
                val dbHelper = S3ListDbHelper.getOrCreate(context) ?: return false
                // Lookups go through readableDatabase, while the insert, update and delete tasks
                // use writableDatabase.
                S3ListLocalDao(dbHelper.readableDatabase).getByType(fileType)
            } catch (e: Exception) {
                LogUtil.logException(
                    "[PPS3ListDataBaseOperator][getS3ListLocalByType] : ${e.message}",
                    e
                )
                throw e
            }
        }
    }

    private class UpdateLocalTask(
        private val context: Context,
        private val id: Int,
        private val entity: S3Content
    ) : DatabaseRetry() {
        override fun execute(): Boolean
        {
            return try {
                val dbHelper = S3ListDbHelper.getOrCreate(context) ?: return false
                // The value updateById returns is not used. True means only that no exception was
                // thrown, whether or not a row with this id matched.
                S3ListLocalDao(dbHelper.writableDatabase).updateById(id, entity)
                true
            } catch (e: Exception) {
                LogUtil.logException(
                    "[PPS3ListDataBaseOperator][updateS3ListLocal] : ${e.message}",
                    e
                )
                throw e
            }
        }
    }

    private class IsTableExistsTask(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Boolean
        {
            return try {
                val dbHelper = S3ListDbHelper.getOrCreate(context) ?: return false
                // hasTable's answer is passed straight back. A missing helper also yields false,
                // so the caller sees the same result as for a missing table.
                S3ListDataDao(dbHelper.readableDatabase).hasTable()
            } catch (e: Exception) {
                LogUtil.logException(
                    "[PPS3ListDataBaseOperator][isExistingS3ListDataTable] : ${e.message}",
                    e
                )
                throw e
            }
        }
    }

    private class GetAllTask(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Any?
        {
            return try {
                // This task returns null on a missing helper, unlike the Boolean tasks that return
                // false. getAll passes that null through to its caller.
                val dbHelper = S3ListDbHelper.getOrCreate(context) ?: return null
                S3ListDataDao(dbHelper.readableDatabase).getAll()
            } catch (e: Exception) {
                LogUtil.logException("[PPS3ListDataBaseOperator][getS3ListDataAll] : ${e.message}", e)
                throw e
            }
        }
    }

    private class DeleteAllTask(
        private val context: Context
    ) : DatabaseRetry() {
        override fun execute(): Boolean
        {
            try {
                val dbHelper = S3ListDbHelper.getOrCreate(context) ?: return false
                // True is returned once dropTable comes back without throwing.
                S3ListDataDao(dbHelper.writableDatabase).dropTable()
                return true
            } catch (e: SQLException) {
                LogUtil.logException("[PPS3ListDataBaseOperator][deleteAllS3ListData] : ${e.message}", e)
                throw e
            } catch (e: Exception) {
                LogUtil.logException("[PPS3ListDataBaseOperator][deleteAllS3ListData] : ${e.message}", e)
                throw e
            }
        }
    }

    private class DeleteLocalByTypeTask(
        private val context: Context,
        private val fileType: String
    ) : DatabaseRetry() {
        override fun execute(): Boolean
        {
            return try {
                val dbHelper = S3ListDbHelper.getOrCreate(context) ?: return false
                // The result is true whenever deleteByType returns without throwing, however many
                // entries of this type it removed.
                S3ListLocalDao(dbHelper.writableDatabase).deleteByType(fileType)
                true
            } catch (e: Exception) {
                LogUtil.logException(
                    "[PPS3ListDataBaseOperator][deleteS3ListLocalListByType] : ${e.message}",
                    e
                )
                throw e
            }
        }
    }
}
