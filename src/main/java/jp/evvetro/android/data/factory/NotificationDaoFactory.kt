/*
 * Hands out NotificationDataDao objects bound to the notification database. Each public call gets
 * the shared helper through getSQLiteOpenHelper and wraps either its writable or its readable
 * database. Errors while getting the helper are caught and logged, so callers get null instead of
 * an exception and must check for it.
 */
package jp.evvetro.android.data.factory

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import jp.evvetro.android.dao.NotificationDataDao
import jp.evvetro.android.database.NotificationDatabaseHelper
import jp.evvetro.android.util.LogUtil

/**
 * 通知データの Dao を Factory 化して作成。
 */
internal object NotificationDaoFactory {

    /**
     * Returns null in two cases: when getOrCreate throws, and when getOrCreate itself returns null
     * because the database directory could not be made.
     */
    private fun getSQLiteOpenHelper(context: Context): SQLiteOpenHelper? {
        var helper: SQLiteOpenHelper? = null
        try {
            helper = NotificationDatabaseHelper.getOrCreate(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPNotificationDaoFactory][getSQLiteOpenHelper] : " + e.message, e)
        }

        return helper
    }

    /**
     * 読み書き可能な通知データの Dao (Data Access Object)の提供。
     *
     * @param context アプリケーションコンテキスト
     * @return 通知データの Dao
     */
    fun getWritableNotificationDao(context: Context): NotificationDataDao? {
        val openHelper = getSQLiteOpenHelper(context)
        if (openHelper != null) {
            // The first access to writableDatabase opens the file, which may run the helper's
            // onCreate or onUpgrade before the DAO gets it.
            return NotificationDataDao(openHelper.writableDatabase)
        }

        return null
    }

    /**
     * 読み込み可能な通知データの Dao (Data Access Object)の提供。
     *
     * @param context アプリケーションコンテキスト
     * @return 通知データの Dao
     */
    fun getReadableNotificationDao(context: Context): NotificationDataDao? {
        val openHelper = getSQLiteOpenHelper(context)
        if (openHelper != null) {
            // readableDatabase normally gives the same read-write database as writableDatabase; it
            // opens read-only only when a problem such as a full disk prevents writing.
            return NotificationDataDao(openHelper.readableDatabase)
        }

        return null
    }
}
