/*
 * Reads and saves session rows through SessionDbHelper and SessionDao, using the same per-call
 * DatabaseRetry task pattern as the send-log operator. In that pattern execute() fetches the
 * helper, opens a database and makes one DAO call, and the public method safe-casts what run()
 * returns. Failures inside execute() are logged and rethrown.
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import android.util.Pair
import jp.evvetro.android.dao.SessionDao
import jp.evvetro.android.data.DatabaseRetry
import jp.evvetro.android.data.entity.SessionData
import jp.evvetro.android.database.SessionDbHelper
import jp.evvetro.android.util.LogUtil

/**
 * セッション操作クラス
 */
internal object SessionOperator {

    /**
     * DB内のすべてのセッションデータリストを取得します
     * @param context Context
     * @return セッションデータリスト
     */
    fun getAllSessionData(context: Context): List<SessionData>? {
        return FetchAllSessionTask(context).run() as? List<SessionData>
    }

    /**
     * セッションデータを更新します
     * @param context Context
     * @param dataList セッションデータリスト
     * @return 結果
     */
    fun updateSessionData(context: Context, dataList: List<Pair<Boolean, SessionData>>): Boolean {
        // An empty list counts as success without opening the database.
        if (dataList.isEmpty()) {
            return true
        }
        // A null or non-Boolean result from run() becomes false.
        return UpdateSessionTask(context, dataList).run() as? Boolean ?: false

    }

    /**
     * セッションデータをDBに更新します
     */
    private class UpdateSessionTask internal constructor(private val context: Context, private val dataList: List<Pair<Boolean, SessionData>>) : DatabaseRetry() {

        override fun execute(): Any? {
            try {
                val sessionDbHelper = SessionDbHelper.getOrCreate(context)
                        ?: return false
                val db = sessionDbHelper.writableDatabase
                val sessionDao = SessionDao(db)
                // The whole list, including each pair's Boolean flag, goes to saveAll in one call;
                // true is returned once it completes without throwing.
                sessionDao.saveAll(dataList)

            } catch (se: Exception) {
                LogUtil.logException("[PPSessionDataBaseOperator][updateData] : " + se.message, se)
                throw se
            }

            return true
        }
    }

    /**
     * セッションデータすべてを取得します
     */
    private class FetchAllSessionTask internal constructor(private val context: Context) : DatabaseRetry() {
        override fun execute(): Any? {
            try {
                val sessionDbHelper = SessionDbHelper.getOrCreate(context)
                        ?: return null
                val db = sessionDbHelper.readableDatabase
                val sessionDao = SessionDao(db)
                return sessionDao.getAll()

            } catch (se: Exception) {
                LogUtil.logException("[PPSessionDataBaseOperator][getAllPPSessionDataList] : " + se.message, se)
                throw se
            }

        }
    }
}
