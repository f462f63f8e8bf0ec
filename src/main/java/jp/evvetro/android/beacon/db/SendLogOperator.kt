/*
 * Exposes send-log table reads, inserts and deletes as synchronous calls, each backed by a private
 * DatabaseRetry subclass created for that one call. Every task's execute() gets SendLogDbHelper
 * via getOrCreate, opens a readable database for queries or a writable one for changes, wraps it
 * in a SendLogDao and makes a single DAO call. The public method then calls run() on the task and
 * safe-casts the result. A missing helper, a wrong result type or a null therefore turns into that
 * method's fallback: -1, false or null. Exceptions inside execute() are logged with a tag and
 * rethrown to run().
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.dao.SendLogDao
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.data.entity.SendLogData
import jp.evvetro.android.database.SendLogDbHelper
import jp.evvetro.android.util.LogUtil

/**
 * 送信ログ操作クラス
 */
internal object SendLogOperator {

    /**
     * パラメーターのエンティティのデータを送信ログに登録します
     * @param context Context
     * @param sldEntity ログデータモデル
     * @return 結果（失敗時は -1）
     */
    fun registerSendLogData(context: Context, sldEntity: SendLogData): Long {
        // A null or non-Long result from run() maps to -1L, for example when execute() returns
        // null because no helper is available; otherwise the value is whatever SendLogDao.insert
        // returned.
        return RegisterTask(context, sldEntity).run() as? Long ?: -1L
    }

    /**
     * すべての送信ログのエンティティリストを取得します
     * @param context Context
     * @return 取得結果リスト
     */
    fun getAllSendLogData(context: Context): List<SendLogData>? {
        return GetAllTask(context).run() as? List<SendLogData>
    }

    /**
     * パラメーターの指定されたタイプの送信ログエンティティのリストを取得します
     * @param context Context
     * @param sendLogType 取得するログタイプ
     * @return エンティティリスト
     */
    fun getSendLogDataList(context: Context, sendLogType: String): List<SendLogData>? {
        // The result is safe-cast to MutableList but returned as a read-only List; it is null when
        // the helper is missing.
        return GetListTask(context, sendLogType).run() as? MutableList<SendLogData>
    }

    /**
     * IDにより、ログ エンティティーを取得します
     * @param context Context
     * @param id_ log id
     * @return ログ エンティティー
     */
    fun getSendLogDataById(context: Context, id_: Long): SendLogData? {
        return GetByIdTask(context, id_).run() as? SendLogData
    }

    /**
     * IDによりデータを削除します
     * @param context Context
     * @param id_   送信ログ テーブル内の ID
     * @return 削除結果
     */
    fun deleteSendLogDataById(context: Context, id_: Long): Boolean {
        // True here means only that the DAO delete call completed; it does not report how many
        // rows were removed.
        return DeleteByIdTask(context, id_).run() as? Boolean ?: false
    }

    /**
     * 日付を指定してログを削除します
     * @param context Context
     * @param date  日付文字列
     * @return 実行結果
     */
    fun deleteSendLogDataByDate(context: Context, date: String): Boolean {
        // An empty date string returns false at once, so no task is created and the database is
        // never opened.
        if (TextUtils.isEmpty(date)) {
            return false
        }
        return DeleteByDateTask(context, date).run() as? Boolean ?: false
    }

    /**
     * 送信ログデータの登録を実行します
     */
    private class RegisterTask internal constructor(private val context: Context, private val sendLogData: SendLogData) : DatabaseRetry() {

        override fun execute(): Any? {
            try {
                // When getOrCreate yields null the task returns null, which registerSendLogData
                // turns into -1.
                val sendLogDBHelper = SendLogDbHelper.getOrCreate(context)
                        ?: return null
                val db = sendLogDBHelper.writableDatabase
                val sendLogDao = SendLogDao(db)
                return sendLogDao.insert(sendLogData)
            } catch (se: Exception) {
                LogUtil.logException("[PPSendLogDataBaseOperator][registerSendLogData] : " + se.message, se)
                // Rethrowing after logging hands the failure to DatabaseRetry.run() instead of
                // swallowing it here.
                throw se
            }

        }
    }

    private class GetAllTask internal constructor(private val context: Context) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val sendLogDBHelper = SendLogDbHelper.getOrCreate(context)
                        ?: return null
                // Queries use readableDatabase, while the insert and delete tasks use
                // writableDatabase.
                val db = sendLogDBHelper.readableDatabase
                val sendLogDao = SendLogDao(db)
                return sendLogDao.getAll() as List<SendLogData>
            } catch (se: Exception) {
                LogUtil.logException("[PPSendLogDataBaseOperator][getAllSendLogDataList] : " + se.message, se)
                throw se
            }

        }
    }

    private class GetListTask internal constructor(private val context: Context, private val sendLogType: String) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val sendLogDBHelper = SendLogDbHelper.getOrCreate(context)
                        ?: return null
                val db = sendLogDBHelper.readableDatabase
                val sendLogDao = SendLogDao(db)
                return sendLogDao.getByType(sendLogType)
            } catch (se: Exception) {
                LogUtil.logException("[PPSendLogDataBaseOperator][getSendLogDataList] : " + se.message, se)
                throw se
            }

        }
    }

    private class GetByIdTask internal constructor(private val context: Context, private val id: Long) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val sendLogDBHelper = SendLogDbHelper.getOrCreate(context)
                        ?: return null
                val db = sendLogDBHelper.readableDatabase
                val sendLogDao = SendLogDao(db)
                return sendLogDao.getById(id)
            } catch (se: Exception) {
                LogUtil.logException("[PPSendLogDataBaseOperator][getSendLogDataByID] : " + se.message, se)
                throw se
            }

        }
    }

    private class DeleteByIdTask internal constructor(private val context: Context, private val id: Long) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val sendLogDBHelper = SendLogDbHelper.getOrCreate(context)
                        ?: return false
                val db = sendLogDBHelper.writableDatabase
                val sendLogDao = SendLogDao(db)
                // The value returned by deleteById is not used; the task returns true once this
                // call finishes without throwing.
                sendLogDao.deleteById(id)
            } catch (e: Exception) {
                LogUtil.logException("[PPSendLogDataBaseOperator][deleteSendLogDataWithID] : " + e.message, e)
                throw e
            }

            return true
        }
    }

    private class DeleteByDateTask internal constructor(private val context: Context, private val date: String) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val sendLogDBHelper = SendLogDbHelper.getOrCreate(context)
                        ?: return false
                val db = sendLogDBHelper.writableDatabase
                val sendLogDao = SendLogDao(db)
                // The date string is passed unchanged; its format and the before-date comparison
                // are decided inside SendLogDao.
                sendLogDao.deleteBeforeDate(date)

            } catch (e: Exception) {
                LogUtil.logException("[PPSendLogDataBaseOperator][deleteSendLogDataByDate] : " + e.message, e)
                throw e
            }

            return true
        }
    }
}
