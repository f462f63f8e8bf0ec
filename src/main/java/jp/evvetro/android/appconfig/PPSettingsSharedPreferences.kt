/*
 * Stores and reads settings in one private SharedPreferences file, each value kept under the name
 * of a key enum constant or, for the FCM flag, a fixed string. Getters pass a default to the
 * preferences call, so an unset key yields a fixed value, such as one day in seconds for send
 * intervals or an app-label-based text for the channel name. Setters for bounded values check a
 * range first; when it fails they only log and return, leaving the stored value as it was. Every
 * write goes through edit() then apply(), so the in-memory preferences change at once and a getter
 * called right after sees the new value.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import jp.evvetro.android.util.LogUtil

/**
 * PPSettings内、各Prefの取得/保存
 */
internal object PPSettingsSharedPreferences {

    /**
     * SettingsDataの共有Prefを取得
     *
     * @param context
     * @return PPSettings内、各Pref用 SharedPreferences
     */
    private fun getSharedPreferences(context: Context): SharedPreferences {
        // Each call fetches the preferences by file name instead of caching them.
        // Context.getSharedPreferences returns the same instance for a name within a process, so
        // all methods here share one in-memory map. MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
    }

    private fun getAppName(context: Context): String {
        val app = context.applicationInfo
        val stringId = app.labelRes
        // labelRes is 0 when the label was declared as a literal rather than a string resource, so
        // the literal nonLocalizedLabel is used. Otherwise the resource is resolved for the
        // context's current locale.
        return if (stringId == 0) {
            app.nonLocalizedLabel.toString()
        } else {
            context.getString(stringId)
        }
    }

    fun getWifiArriveSendInterval(context: Context): Int {
        // 60 * 60 * 24 = 86400 seconds, one day. The other ...SendInterval getters below use the
        // same default.
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_WIFI_ARRIVE.name, 60 * 60 * 24).toInt()
    }

    fun getWifiVisitSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_WIFI_VISIT.name, 60 * 60 * 24).toInt()
    }

    fun getWifiDepartSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_WIFI_DEPART.name, 60 * 60 * 24).toInt()
    }

    fun getNotificationChannelName(context: Context): String {
        // With no stored name, the default is the app label plus a fixed suffix. It is rebuilt on
        // each call, so it follows the current locale. The !! holds because a non-null default is
        // passed and setNotificationChannelName removes the key rather than storing null.
        return getSharedPreferences(context).getString(GeneralKey.PP_NOTIFICATION_CHANNEL_NAME.name, getAppName(context) + "からのお知らせ")!!
    }

    fun isFcmCommunicationForced(context: Context): Boolean {
        // This key is a plain string constant rather than an enum name, so deletePreferenceKey
        // must be given that exact string to clear it.
        return getSharedPreferences(context).getBoolean(PP_FCM_COMMUNICATION_FORCED, false)
    }

    fun getCreateVisitInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_CREATE_VISIT.name, 10).toInt()
    }

    fun setCreateVisitInterval(context: Context, value: Int) {
        // Accepts 0 through 86400 inclusive. For example, 86400 is stored, while -1 or 86401 is
        // only logged and the previous value, or the default 10, stays.
        if (0 > value || value > SECONDSOFDAY) {
            LogUtil.logInfo("$TAG[setCreateLogBeaconSighting] beacon_sighting_log_create_interval 設定範囲外.")
            return
        }
        getSharedPreferences(context).edit().putInt(SendKey.PP_CREATE_VISIT.name, value).apply()
    }

    fun setCustomId(context: Context, customId: String?): String? {
        val oldValue = getCustomId(context)
        LogUtil.logInfo("$TAG[setCustomId] customId:$customId, oldValue:$oldValue")
        // A null customId removes the stored ID only when one exists, and then gives "" for the
        // logger's "exid". An unchanged ID, or null with nothing stored, touches nothing and gives
        // null, so the caller (SettingsController) leaves the logger alone.
        if (customId == null && oldValue != null) {
            LogUtil.logInfo("$TAG[setCustomId] Nullクリア.")
            getSharedPreferences(context).edit().remove(GeneralKey.PP_CUSTOM_ID.name).apply()
            return ""
        } else if (customId != null && customId != oldValue) {
            LogUtil.logInfo("$TAG[setCustomId] 外部IDを更新.")
            getSharedPreferences(context).edit().putString(GeneralKey.PP_CUSTOM_ID.name, customId).apply()
            return customId
        } else {
            LogUtil.logInfo("$TAG[setCustomId] 処理しない.")
            return null
        }
    }

    fun setActiveNotification(context: Context, value: Boolean) {
        getSharedPreferences(context).edit().putBoolean(GeneralKey.PP_ACTIVE_NOTIFICATION.name, value).apply()
    }

    fun getCreateWifiVisitInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_CREATE_WIFI_VISIT.name, 10).toInt()
    }

    fun setCreateWifiVisitInterval(context: Context, value: Int) {
        // Same inclusive 0..86400 check as setCreateVisitInterval, applied to a separate key.
        if (0 > value || value > SECONDSOFDAY) {
            LogUtil.logInfo("$TAG[setCreateLogWifiSighting] wifi_sighting_log_create_interval 設定範囲外.")
            return
        }
        getSharedPreferences(context).edit().putInt(SendKey.PP_CREATE_WIFI_VISIT.name, value).apply()
    }

    fun setAppValue(context: Context, value: String?) {
        // A null value is allowed. SharedPreferences treats putString with null like remove, so
        // getAppValue returns null again afterwards.
        getSharedPreferences(context).edit().putString(GeneralKey.PP_APP_VALUE.name, value).apply()
    }

    fun getBeaconStartSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_BEACONSTART.name, 60 * 60 * 24).toInt()
    }

    fun setArriveRssiThreshold(context: Context, value: Int) {
        // Accepts -100 through 0 inclusive. For example, -70 is stored, while -101 or 5 is dropped
        // with a log entry.
        if (RSSI_MIN > value || value > RSSI_MAX) {
            LogUtil.logInfo("$TAG[setArriveRSSIThreshold] beacon_arrive_rssi_threshold 設定範囲外.")
            return
        }
        getSharedPreferences(context).edit().putInt(BeaconKey.PP_ARRIVE_RSSI.name, value).apply()
    }

    fun setNotificationChannelName(context: Context, notificationChannelName: String?) {
        // oldValue includes the computed default. Passing a name equal to the app-label default
        // therefore writes nothing, and the key stays unset.
        val oldValue = getNotificationChannelName(context)
        // Removing the key makes later reads fall back to the app-label default.
        if (notificationChannelName == null) {
            getSharedPreferences(context).edit().remove(GeneralKey.PP_NOTIFICATION_CHANNEL_NAME.name).apply()
        } else if (notificationChannelName != oldValue) {
            getSharedPreferences(context).edit().putString(GeneralKey.PP_NOTIFICATION_CHANNEL_NAME.name, notificationChannelName).apply()
        }
    }

    fun getArriveSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_ARRIVE.name, 60 * 60 * 24).toInt()
    }

    fun setDepartRssiThreshold(context: Context, value: Int) {
        if (RSSI_MIN > value || value > RSSI_MAX) {
            LogUtil.logInfo("$TAG[setDepartRSSIThreshold] beacon_depart_rssi_threshold 設定範囲外.")
            return
        }
        getSharedPreferences(context).edit().putInt(BeaconKey.PP_DEPART_RSSI.name, value).apply()
    }

    fun deletePreferenceKey(context: Context, deleteKey: String) {
        // Only an empty key is rejected. Any other string goes to remove, and a removed setting
        // then reads back as its getter's default.
        if (TextUtils.isEmpty(deleteKey)) {
            LogUtil.logInfo("$TAG[deletePreferenceKey]validation check error.")
            return
        }
        getSharedPreferences(context).edit().remove(deleteKey).apply()
    }

    fun getVisitSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_VISIT.name, 60 * 60 * 24).toInt()
    }

    fun setWifiLowScanInterval(context: Context, value: Int) {
        // Unlike the beacon setters, this setter has no range check, so any Int is stored as
        // given; the same holds for setWifiHighScanInterval.
        getSharedPreferences(context).edit().putInt(WifiKey.PP_WIFI_LOW_SCAN_INTERVAL.name, value).apply()
    }

    fun getDepartSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_DEPART.name, 60 * 60 * 24).toInt()
    }

    fun setWifiHighScanInterval(context: Context, value: Int) {
        getSharedPreferences(context).edit().putInt(WifiKey.PP_WIFI_HIGH_SCAN_INTERVAL.name, value).apply()
    }

    fun getImpSendCount(context: Context): Int {
        // Returns 0 when no count is stored, as getClickSendCount does.
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_IMP.name, 0).toInt()
    }

    fun setDecisionTime(context: Context, value: Int) {

        // Accepts 1 through 1800 inclusive. getDecisionTime still raises any stored value below
        // 60, so 30 is accepted here but read back as 60.
        if (BEACON_DECISION_TIME_MIN > value || value > BEACON_DECISION_TIME_MAX) {
            LogUtil.logInfo("$TAG[setBeaconDepartDecision] beacon_depart_decision 設定範囲外.")
            return
        }
        getSharedPreferences(context).edit().putInt(BeaconKey.PP_DECISION_TIME.name, value).apply()
    }

    fun getClickSendCount(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_CLICK.name, 0).toInt()
    }

    fun setNotificationSmallIcon(context: Context, resId: Int) {
        // Stores the resource ID unchecked. getNotificationSmallIcon returns 0 when none is
        // stored, and the large-icon pair behaves the same way.
        getSharedPreferences(context).edit().putInt(GeneralKey.PP_NOTIFICATION_SMALL_ICON.name, resId).apply()
    }

    fun getGeoAreaStartSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_GEOAREASTART.name, 60 * 60 * 24).toInt()
    }

    fun setNotificationLargeIcon(context: Context, resId: Int) {
        getSharedPreferences(context).edit().putInt(GeneralKey.PP_NOTIFICATION_LARGE_ICON.name, resId).apply()
    }

    fun getGeoAtSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_GEO_AT.name, 60 * 60 * 24).toInt()
    }

    fun getGeoLeftSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_GEO_LEFT.name, 60 * 60 * 24).toInt()
    }

    fun getErrorSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_ERROR.name, 60 * 60 * 24).toInt()
    }

    fun getArriveRssiThreshold(context: Context): Int {
        // Returns 1 when no threshold has been stored; getDepartRssiThreshold does the same.
        return getSharedPreferences(context).getInt(BeaconKey.PP_ARRIVE_RSSI.name, 1).toInt()
    }

    fun getDepartRssiThreshold(context: Context): Int {
        return getSharedPreferences(context).getInt(BeaconKey.PP_DEPART_RSSI.name, 1).toInt()
    }

    fun getExecutionTime(context: Context): Int {
        return getSharedPreferences(context).getInt(BeaconKey.PP_EXECUTION_TIME.name, 5).toInt()
    }

    fun getWifiLowScanInterval(context: Context): Int {
        // The default is 10 * 60 = 600 here, against 60 for the high-rate interval below.
        return getSharedPreferences(context).getInt(WifiKey.PP_WIFI_LOW_SCAN_INTERVAL.name, 10 * 60).toInt()
    }

    fun getWifiHighScanInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(WifiKey.PP_WIFI_HIGH_SCAN_INTERVAL.name, 60).toInt()
    }

    fun isWifiCreateSendDetectLog(context: Context): Boolean {
        // Detect-log creation is off unless true has been stored.
        return getSharedPreferences(context).getBoolean(WifiKey.PP_WIFI_CREATE_SEND_DETECT_LOG.name, false)
    }

    fun getIntervalTime(context: Context): Int {
        return getSharedPreferences(context).getInt(BeaconKey.PP_INTERVAL_TIME.name, 5).toInt()
    }

    /**
     * Seconds taken off the time since a beacon's last sighting before its depart judgment; no
     * setting writes it, so it reads 0.
     */
    fun getPassageTime(context: Context): Int {
        return getSharedPreferences(context).getInt(BeaconKey.PP_PASSAGE_TIME.name, 0)
    }

    fun getDecisionTime(context: Context): Int {
        // The default is 1 * 60 = 60 when nothing is stored.
        var value = getSharedPreferences(context).getInt(BeaconKey.PP_DECISION_TIME.name, 1 * 60).toInt()
        // 1分未満の値は1分に補正して保存する
        if (1 * 60 > value) {
            value = 1 * 60
            // The corrected 60 passes setDecisionTime's 1..1800 check. It therefore replaces, for
            // example, a stored 30, and later reads skip this branch.
            setDecisionTime(context, value)
        }
        return value
    }

    fun isActiveNotification(context: Context): Boolean {
        // Notifications count as active until setActiveNotification(false) has been stored.
        return getSharedPreferences(context).getBoolean(GeneralKey.PP_ACTIVE_NOTIFICATION.name, true)
    }

    fun getNotificationSmallIcon(context: Context): Int {
        return getSharedPreferences(context).getInt(GeneralKey.PP_NOTIFICATION_SMALL_ICON.name, 0).toInt()
    }

    fun getNotificationLargeIcon(context: Context): Int {
        return getSharedPreferences(context).getInt(GeneralKey.PP_NOTIFICATION_LARGE_ICON.name, 0).toInt()
    }

    fun getCustomId(context: Context): String? {
        // Returns null when no ID is stored. setCustomId compares against this value to decide
        // whether to write or remove.
        return getSharedPreferences(context).getString(GeneralKey.PP_CUSTOM_ID.name, null)
    }

    fun getAppValue(context: Context): String? {
        return getSharedPreferences(context).getString(GeneralKey.PP_APP_VALUE.name, null)
    }

    fun getWifiStartSendInterval(context: Context): Int {
        return getSharedPreferences(context).getInt(SendKey.PP_SEND_WIFISTART.name, 60 * 60 * 24).toInt()
    }

    /**
     * Changing this name points every method at a new, empty file, so all settings would read as
     * their defaults.
     */
    private const val PREF_FILE_NAME = "pp_settings_data"
    private const val TAG = "[PPSettingsSharedPreferences]"
    /**
     * Seconds in one day, the upper bound for both visit-creation interval setters.
     */
    private const val SECONDSOFDAY = 86400
    private const val RSSI_MIN = -100
    private const val RSSI_MAX = 0
    /**
     * These bounds are used only by setDecisionTime. getDecisionTime applies its own lower limit
     * of 60.
     */
    private const val BEACON_DECISION_TIME_MIN = 1
    private const val BEACON_DECISION_TIME_MAX = 1800

    private const val PP_FCM_COMMUNICATION_FORCED = "pp_fcm_communication_forced"

    // PPSettings内、各Prefで使用するKey
    private enum class GeneralKey {
        /**
         * The stored key string is each constant's name. Renaming a constant orphans values
         * already saved under the old name, while reordering constants changes nothing stored.
         */
        PP_ACTIVE_NOTIFICATION, PP_NOTIFICATION_SMALL_ICON, PP_NOTIFICATION_LARGE_ICON, PP_CUSTOM_ID, PP_APP_VALUE, PP_NOTIFICATION_CHANNEL_NAME, PP_DETAIL_LOC_VALUE
    }

    private enum class SendKey {
        PP_CREATE_VISIT, PP_SEND_BEACONSTART, PP_SEND_ARRIVE, PP_SEND_VISIT, PP_SEND_DEPART, PP_SEND_IMP, PP_SEND_CLICK, PP_SEND_GEOAREASTART, PP_SEND_GEO_AT, PP_SEND_GEO_LEFT, PP_CREATE_WIFI_VISIT, PP_SEND_WIFISTART, PP_SEND_WIFI_ARRIVE, PP_SEND_WIFI_VISIT, PP_SEND_WIFI_DEPART, PP_SEND_ERROR
    }

    private enum class BeaconKey {
        /**
         * Among the setters here, only PP_ARRIVE_RSSI, PP_DEPART_RSSI and PP_DECISION_TIME are
         * written. The other three keys are only read, with their defaults.
         */
        PP_ARRIVE_RSSI, PP_DEPART_RSSI, PP_EXECUTION_TIME, PP_INTERVAL_TIME, PP_DECISION_TIME, PP_PASSAGE_TIME
    }

    private enum class WifiKey {
        PP_WIFI_LOW_SCAN_INTERVAL, PP_WIFI_HIGH_SCAN_INTERVAL, PP_WIFI_CREATE_SEND_DETECT_LOG
    }

}
