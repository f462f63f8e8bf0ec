/*
 * Host-facing settings API that writes values through SettingsController and reads them back from
 * PPSettingsSharedPreferences or SegmentStore. Most methods catch Exception, log it and return
 * null, an empty map or nothing. setCustomId, setAppValue and setUserDataWithKey have no
 * try/catch, so their failures reach the caller. The first two declare @Throws(Throwable::class),
 * so Java callers must handle or declare Throwable.
 */
package jp.evvetro.android

import android.content.Context

import jp.evvetro.android.control.SettingsController
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.SegmentStore
import jp.evvetro.android.util.LogUtil

object PPSettingsManager {
    /**
     * ユーザー固有ID(CustomId)を設定します.<br>
     *
     * @param context Context
     * @param customId 対象のユーザー固有ID
     */
    @JvmStatic
    @Throws(Throwable::class)
    fun setCustomId(context: Context, customId : String?){
        // Not wrapped, so any exception from SettingsController propagates to the caller.
        SettingsController.setCustomId(context, customId)
    }
    @JvmStatic
    fun getCustomId(context: Context): String? {
        return try {
            // Reads straight from preferences instead of going through SettingsController. The
            // explicit return null in the catch is the value of the whole try expression.
            PPSettingsSharedPreferences.getCustomId(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][getCustomId]: " + e.message, e)
            return null
        }
    }
    @JvmStatic
    @Throws(Throwable::class)
    fun setAppValue(context: Context, value : String?){
         SettingsController.setAppValue(context, value)
    }
    @JvmStatic
    fun getAppValue(context: Context): String? {
        return try {
            PPSettingsSharedPreferences.getAppValue(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][getAppValue]: " + e.message, e)
            return null
        }
    }
    @JvmStatic
    fun setUserDataWithKey(context: Context, key : String, value: String?){
        // Not wrapped and without @Throws, so Java callers are not made to handle what
        // SettingsController may throw.
        SettingsController.setUserSegment(context, key , value)
    }
    @JvmStatic
    fun getUserDataWithKey(context: Context, key : String): String? {
        return try {
            // A key with no stored entry and a failed read both come back as null.
            SegmentStore.getUserData(context, key)
        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][getUserDataWithKey]: " + e.message, e)
            null
        }
    }
    @JvmStatic
    fun getUserDataHash(context: Context): HashMap<String, String> {
       return try {
           // On failure the caller gets a new empty HashMap, which looks the same as having no
           // user data at all.
           SegmentStore.getUserDataHash(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][getUserDataHash]: " + e.message, e)
           return hashMapOf()
       }
    }
    @JvmStatic
    fun clearUserData(context: Context) {
        try {
            // What gets cleared is decided entirely by SettingsController.resetSettings. Any
            // failure is logged and leaves the caller uninformed.
            SettingsController.resetSettings(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][clearUserData]: " + e.message, e)
        }
    }

    /**
     * Notification Large Iconを指定します.
     * @param context コンテキスト
     * @param largeIcon NotificationLargeIconId
     */
     @JvmStatic
     fun setNotificationLargeIcon(context: Context, largeIcon: Int) {
        try {
            SettingsController.setIntOption(context, largeIcon)

        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][setNotificationLargeIcon]: " + e.message, e);
        }
    }
    /**
     * Notification Channel Idを取得します.
     * @return Notification Channel Id
     */
    @JvmStatic
    fun getNotificationChannelId(): String {
        // This returns the same constant on every call and needs no Context or stored state, so it
        // works even before the SDK has been started.
        return "jp.evvetro.android.NotificationChannelId"
    }
    /**
     * Notification Channel Nameを指定します.
     * @param notificationChannelName Notification Channel Name (higher API Level 26)
     */
    @JvmStatic
    fun setNotificationChannelName(context: Context, notificationChannelName: String?) {
        try {
            SettingsController.saveCustomId(context, notificationChannelName)
        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][setNotificationChannelName]: " + e.message, e);
        }
    }
    /**
     * Notification Channel Nameを取得します.
     * @return Notification Channel Name
     */
    @JvmStatic
    fun getNotificationChannelName(context: Context): String? {
        return try {
            // Returns null both when nothing is stored and when the read fails.
            PPSettingsSharedPreferences.getNotificationChannelName(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][getNotificationChannelName]: " + e.message, e);
            null
        }
    }
    /**
     * 通知設定状況をセットします
     * @param context コンテキスト
     * @param isActive Active 通知ON:true OFF:false
     */
    @JvmStatic
    fun setIsActiveNotification(context: Context, isActive: Boolean) {
        try {
            SettingsController.setNotificationActive(context, isActive);
        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][setIsActiveNotification]: " + e.message, e);
        }
    }
    /**
     * Notification Small Iconを指定します.
     * @param context コンテキスト
     * @param smallIcon NotificationSmallIconId
     */
    @JvmStatic
    fun setNotificationSmallIcon(context: Context, smallIcon: Int) {
        try {
            SettingsController.setIntSetting(context, smallIcon)
        } catch (e: Exception) {
            LogUtil.logException("[PPSettingsManager][setNotificationSmallIcon]: " + e.message, e);
        }
    }
}
