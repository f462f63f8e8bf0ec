package jp.evvetro.android.data.factory

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import jp.evvetro.android.dao.GeoAreaDataDAO
import jp.evvetro.android.dao.GeoAreaLocationDao
import jp.evvetro.android.dao.GeoAreaTagDao
import jp.evvetro.android.database.GeoAreaDatabaseHelper
import jp.evvetro.android.util.LogUtil

/**
 * 地域データの Dao を Factory 化して作成。
 */
internal object GeoAreaDaoFactory {

    /**
     * Returns the shared GeoAreaDatabaseHelper, or null when it cannot be had. Any exception from
     * getOrCreate is logged and swallowed here, and getOrCreate itself returns null when the
     * database directory cannot be made.
     */
    private fun getSQLiteOpenHelper(context: Context): SQLiteOpenHelper? {
        var helper: SQLiteOpenHelper? = null
        try {
            helper = GeoAreaDatabaseHelper.getOrCreate(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPGeoAreaDaoFactory][getSQLiteOpenHelper] : " + e.message, e)
        }

        return helper
    }

    /**
     * 読み書き可能な地域データの Dao(Data Access Object)の提供。
     *
     * @param context アプリケーションコンテキスト
     * @return 地域データの Dao
     */
    fun getWritableAreaLocationDao(context: Context): GeoAreaDataDAO? {
        val openHelper = getSQLiteOpenHelper(context)
        if (openHelper != null) {
            // Only helper creation is guarded. Opening the database through writableDatabase sits
            // outside the try, so an open failure reaches the caller as an exception rather than
            // as null.
            return GeoAreaDataDAO(openHelper.writableDatabase)
        }

        return null
    }

    /**
     * 読み込み可能な地域データの Dao(Data Access Object)の提供。
     *
     * @param context アプリケーションコンテキスト
     * @return 地域データの Dao
     */
    fun getReadableAreaLocationDao(context: Context): GeoAreaDataDAO? {
        val openHelper = getSQLiteOpenHelper(context)
        if (openHelper != null) {
            // Each call builds a new Dao, but all of them use the database held by the one shared
            // helper.
            return GeoAreaDataDAO(openHelper.readableDatabase)
        }

        return null
    }

    /**
     * 読み書き可能なエリアタグデータの Dao(Data Access Object)の提供。
     *
     * @param context アプリケーションコンテキスト
     * @return エリアタグデータの Dao
     */
    fun getWritableAreaDao(context: Context): GeoAreaTagDao? {
        val openHelper = getSQLiteOpenHelper(context)
        if (openHelper != null) {
            return GeoAreaTagDao(openHelper.writableDatabase)
        }

        return null
    }

    /**
     * 読み込み可能なエリアタグデータの Dao(Data Access Object)の提供。
     *
     * @param context アプリケーションコンテキスト
     * @return エリアタグデータの Dao
     */
    fun getReadableAreaDao(context: Context): GeoAreaTagDao? {
        val openHelper = getSQLiteOpenHelper(context)
        if (openHelper != null) {
            return GeoAreaTagDao(openHelper.readableDatabase)
        }

        return null
    }

    /**
     * 読み書き可能なエリアロケーションデータの Dao(Data Access Object)の提供。
     *
     * @param context アプリケーションコンテキスト
     * @return エリアロケーションデータの Dao
     */
    fun getWritableAreaTagDao(context: Context): GeoAreaLocationDao? {
        val openHelper = getSQLiteOpenHelper(context)
        if (openHelper != null) {
            return GeoAreaLocationDao(openHelper.writableDatabase)
        }

        return null
    }

    /**
     * 読み込み可能なエリアロケーションデータの Dao(Data Access Object)の提供。
     *
     * @param context アプリケーションコンテキスト
     * @return エリアロケーションデータの Dao
     */
    fun getReadableAreaTagDao(context: Context): GeoAreaLocationDao? {
        val openHelper = getSQLiteOpenHelper(context)
        if (openHelper != null) {
            return GeoAreaLocationDao(openHelper.readableDatabase)
        }

        return null
    }
}
