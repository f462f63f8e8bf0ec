/*
 * Thin wrappers over the notification DAOs from NotificationDaoFactory: each call obtains a
 * readable or writable DAO and forwards one request, turning an unavailable DAO into null, false
 * or a silent return.
 */
package jp.evvetro.android.beacon.db

import android.content.Context
import jp.evvetro.android.data.entity.NotificationDataEntity
import jp.evvetro.android.data.factory.NotificationDaoFactory
import jp.evvetro.android.util.LogUtil

/**
 * Notificationデータ DB操作オブジェクト
 */
internal object NotificationDataOperator {

    /**
     * Notificationデータ取得 *
     */
    fun getNotificationData(context: Context, noticeID: String): NotificationDataEntity? {
        val notificationDataDAORead = NotificationDaoFactory.getReadableNotificationDao(context)
        return notificationDataDAORead?.getNotificationData(noticeID)
    }

    /**
     * Notificationデータ更新 *
     */
    fun updateNotificationData(
        context: Context,
        ndEntityList: List<NotificationDataEntity>
    ): Boolean {
        val notificationDataDAO = NotificationDaoFactory.getWritableNotificationDao(context)
        // Returns the result of registerNotificationData as is.
        return notificationDataDAO?.registerNotificationData(ndEntityList) ?: false
    }

    /**
     * 通知開封カウント加算更新 *
     */
    fun addNotificationOpenedCount(
        context: Context,
        noticeId: String
    ) {
        LogUtil.logDebug("$TAG[addNotificationOpenedCount] : $noticeId")
        // Reads the stored record, adds one to openedCount in memory and writes the record back; a
        // missing DAO or an unknown id only logs and leaves the stored count unchanged.
        val notificationDao = NotificationDaoFactory.getWritableNotificationDao(context)
        if (notificationDao == null) {
            LogUtil.logDebug("$TAG[addNotificationOpenedCount] notificationDao is null.")
            return
        }
        val notificationData = notificationDao.getNotificationData(noticeId)
        if (notificationData == null) {
            LogUtil.logDebug("$TAG[addNotificationOpenedCount] notificationDataEntity is null.")
            return
        }
        // 開封カウントをプラスを更新
        notificationData.openedCount++
        notificationDao.updateNotificationOpenedCount(notificationData)
    }

    /**
     * Notificationデータ削除 *
     */
    fun deleteNotificationData(
        context: Context,
        ndEntityList: List<NotificationDataEntity>
    ): Boolean {
        val notificationDao = NotificationDaoFactory.getWritableNotificationDao(context)
        // The list is passed to updateNotificationDataTransaction and its result returned; false
        // when no writable DAO exists.
        return notificationDao?.updateNotificationDataTransaction(ndEntityList) ?: false
    }

    private const val TAG = "[PPNotificationDataBaseOperator]"
}
