/*
 * Checks values passed in by the host app and writes them through PPSettingsSharedPreferences or
 * SegmentStore.PresetStore, and copies server-supplied AppConfig values into the same preferences.
 * The segment, app-value and notification setters skip the write when nothing changed. When
 * something did change, they call UserInputUtil only after storing. applyAppConfig handles seven
 * keys in turn with one pattern: NULL_VALUE deletes the stored key, SET_VALUE stores the new value
 * only if it differs, and any other state leaves the preference alone. The two WiFi scan intervals
 * are also range-checked and passed on to PPWifiManager.
 */
package jp.evvetro.android.control

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.config.AppConfig
import jp.evvetro.android.logger.PPLogger
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.UserInputUtil
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.SegmentStore
import jp.evvetro.android.wifi.PPWifiManager

/**
 * プロファイルパスポートSDKの設定値を操作するクラス.
 */
object SettingsController {

    /**
     * ユーザーセグメント情報を全て削除する.
     */
    fun resetSettings(context: Context) {
        // Presets are cleared before the input request is made, so the request runs after every
        // segment is gone.
        SegmentStore.PresetStore.clearPresets(context)

        UserInputUtil.requestUserInput(context, false)
    }

    /**
     * AppCustomIDをセットする.
     *
     * @param customId String
     */
    fun setCustomId(context: Context, customId: String?) {
        // A null id passes this check and goes to the store; a 161-character id throws before
        // anything is written.
        if (customId != null && customId.length > 160) {
            throw IllegalArgumentException("CustomId is longer than 160.")
        } else {
            // A changed ID goes on to the logger as its "exid" (this call moved here from
            // PPSettingsSharedPreferences, which keeps to the preferences).
            PPSettingsSharedPreferences.setCustomId(context, customId)?.let { exid ->
                PPLogger.getLogger(context).setUserData("exid", exid)
            }
        }
    }


    /**
     * The key must be 1 to 9 ASCII letters or digits. The value may be null, meaning delete, or up
     * to 9 letters or digits. For example, key "age" with value "30" stores a preset, while key
     * "a-b" throws before the store is read.
     */
    fun setUserSegment(context: Context, key: String, value: String?) {
        if (TextUtils.isEmpty(key)) {
            throw IllegalArgumentException("User segment key is null or empty.")
        } else if (!"^[0-9A-Za-z]*$".toRegex().matches(key)) {
            throw IllegalArgumentException("User segment key can only use alphanumeric character.")
        } else if (key.length > 9) {
            throw IllegalArgumentException("The length of user segment key is longer than 9.")
        }

        // The pattern uses "*", so an empty string passes and is stored as a preset, unlike null,
        // which deletes it.
        if (value != null && !"^[0-9A-Za-z]*$".toRegex().matches(value)) {
            throw IllegalArgumentException("User segment value can only use alphanumeric character.")
        } else if (value != null && value.length > 9) {
            throw IllegalArgumentException("The length of user segment value is longer than 9.")
        }

        // With stored "A1", a new "A1" returns early and makes no input request. A new null
        // deletes "A1" and then requests. With nothing stored, a null returns early.
        val oldValue = SegmentStore.PresetStore.getPreset(context, key)

        // 値がnullもしくは、同じ値の場合は以降の処理を行わない
        if (value == null && oldValue == null) {
            return
        } else if (oldValue != null && oldValue == value) {
            return
        }

        // 設定値を保存
        if (value == null) {
            SegmentStore.PresetStore.deletePreset(context, key)
        } else {
            SegmentStore.PresetStore.setPreset(context, key, value)
        }

        // This is reached only when the stored segment actually changed.
        UserInputUtil.requestUserInput(context, false)
    }


    /**
     * This follows the same shape as setUserSegment, with no key and a 128-character limit. A null
     * value is passed straight to setAppValue instead of a separate delete call.
     */
    fun setAppValue(context: Context, value: String?) {
        // バリデーション
        if (value != null && !"^[0-9A-Za-z]*$".toRegex().matches(value)) {
            throw IllegalArgumentException("Value can only use alphanumeric character.")
        } else if (value != null && value.length > 128) {
            throw IllegalArgumentException("Value is longer than 128.")
        }

        // 古いデータを取得
        val oldValue = PPSettingsSharedPreferences.getAppValue(context)

        LogUtil.logInfo("[setAppValueControl] value:$value, oldValue:$oldValue")

        // 値がnullもしくは、同じ値の場合は以降の処理を行わない
        if (value == null && oldValue == null) {
            LogUtil.logInfo("[setAppValueControl] value is null. or same value. , value: $value, oldValue: $oldValue")
            return
        } else if (oldValue != null && oldValue == value) {
            LogUtil.logInfo("[setAppValueControl] value is null. or same value. , value: $value, oldValue: $oldValue")
            return
        }
        // app_value を保存
        PPSettingsSharedPreferences.setAppValue(context, value)

        // This is reached only when the value differs from the stored one, including a null
        // replacing a stored value.
        UserInputUtil.requestUserInput(context, false)
    }


    fun setIntSetting(context: Context, notificationSmallIcon: Int) {
        // The icon value is stored as given, with no check on its range.
        PPSettingsSharedPreferences.setNotificationSmallIcon(context, notificationSmallIcon)
    }

    fun setIntOption(context: Context, notificationLargeIcon: Int) {
        PPSettingsSharedPreferences.setNotificationLargeIcon(context, notificationLargeIcon)
    }

    /**
     * Only a change of the stored flag is saved. A change triggers requestUserInputForToken rather
     * than requestUserInput.
     */
    fun setNotificationActive(context: Context, isActive: Boolean) {
        LogUtil.logInfo("[PPSettingsController][setIsActiveNotificationControl] isActive: $isActive")

        // 通知の有効・無効状態を取得
         if (PPSettingsSharedPreferences.isActiveNotification(context) == isActive) {
            LogUtil.logInfo("[PPSettingsController][setIsActiveNotificationControl] 同じ設定が設定済みのため何も処理をしない " +
                    ": $isActive")
            return
        }
        // 設定値を保存
        PPSettingsSharedPreferences.setActiveNotification(context, isActive)

        UserInputUtil.requestUserInputForToken(context)
    }


    fun saveCustomId(context: Context, chanelName: String?) {
        // The chanelName argument is stored as the notification channel name; null is passed
        // through unchanged.
        PPSettingsSharedPreferences.setNotificationChannelName(context, chanelName)
    }

    /**
     * Each lookup uses !!, so a key missing from responseStateMap throws NullPointerException, and
     * any settings handled before it stay applied. The keys are handled one by one in a fixed
     * order and do not depend on each other.
     */
    fun applyAppConfig(context: Context, appConfig: AppConfig) {
        val map = appConfig.responseStateMap

        var responseState = map["beacon_arrive_rssi_threshold"]!!
        // deleteIfNull runs before the SET_VALUE test. A NULL_VALUE key is therefore removed
        // first, and the else branch then logs whatever the getter returns after the removal.
        deleteIfNull(context, "beacon_arrive_rssi_threshold", responseState)
        if (AppConfig.ResponseState.SET_VALUE == responseState) {
            val oldVal = PPSettingsSharedPreferences.getArriveRssiThreshold(context)
            val newVal = appConfig.beaconArriveRssiThreshold
            // A SET_VALUE of -70 against a stored -70 is only logged; -75 would be saved.
            if (oldVal != newVal) {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_arrive_rssi_threshold を保存: $newVal")
                PPSettingsSharedPreferences.setArriveRssiThreshold(context, newVal)
            } else {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_arrive_rssi_threshold が同じなので保存はしない: $newVal")
            }
        } else {
            LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_arrive_rssi_threshold は保存しない. : " + PPSettingsSharedPreferences.getArriveRssiThreshold(context))
        }

        // 退所時のRSSI値設定値チェック
        responseState = map["beacon_depart_rssi_threshold"]!!
        deleteIfNull(context, "beacon_depart_rssi_threshold", responseState)
        if (AppConfig.ResponseState.SET_VALUE == responseState) {
            val oldVal = PPSettingsSharedPreferences.getDepartRssiThreshold(context)
            val newVal = appConfig.beaconDepartRssiThreshold
            if (oldVal != newVal) {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_depart_rssi_threshold を保存: $newVal")
                PPSettingsSharedPreferences.setDepartRssiThreshold(context, newVal)
            } else {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_depart_rssi_threshold が同じなので保存はしない: $newVal")
            }
        } else {
            LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_depart_rssi_threshold は保存しない. : " + PPSettingsSharedPreferences.getDepartRssiThreshold(context))
        }

        // 退所判断時間をチェック
        responseState = map["beacon_depart_decision"]!!
        deleteIfNull(context, "beacon_depart_decision", responseState)
        if (AppConfig.ResponseState.SET_VALUE == responseState) {
            val oldVal = PPSettingsSharedPreferences.getDecisionTime(context)
            val newVal = appConfig.beaconDepartDecision
            if (oldVal != newVal) {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_depart_decision を保存: $newVal")
                PPSettingsSharedPreferences.setDecisionTime(context, newVal)
            } else {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_depart_decision が同じなので保存はしない: $newVal")
            }
        } else {
            LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_depart_decision は保存しない. : " + PPSettingsSharedPreferences.getDecisionTime(context))
        }

        // ロー計測間隔をチェック
        responseState = map["wifi_low_scan_interval"]!!
        deleteIfNull(context, "wifi_low_scan_interval", responseState)
        if (AppConfig.ResponseState.SET_VALUE == responseState) {
            val oldVal = PPSettingsSharedPreferences.getWifiLowScanInterval(context)
            val newVal = appConfig.wifiLowScanInterval
            // The accepted range is 60 to 86400 inclusive. A SET_VALUE of 30 is rejected and
            // logged as not saved, and the previously stored interval stays in place.
            if (oldVal != newVal && 60 <= newVal
                && 86400 >= newVal
            ) {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] wifi_low_scan_interval を保存: $newVal")
                PPSettingsSharedPreferences.setWifiLowScanInterval(context, newVal)
                // After the preference is written, the same interval goes to
                // PPWifiManager.setLastScanTime.
                PPWifiManager.getInstance().setLastScanTime(context, newVal)
            } else {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] wifi_low_scan_interval を保存はしない. old: $oldVal, new: $newVal")
            }
        } else {
            LogUtil.logInfo("[PPSettingsController][reflectAppConfig] wifi_low_scan_interval は保存しない. : " + PPSettingsSharedPreferences.getWifiLowScanInterval(context))
        }

        // ハイ計測間隔をチェック
        responseState = map["wifi_high_scan_interval"]!!
        deleteIfNull(context, "wifi_high_scan_interval", responseState)
        if (AppConfig.ResponseState.SET_VALUE == responseState) {
            val oldVal = PPSettingsSharedPreferences.getWifiHighScanInterval(context)
            val newVal = appConfig.wifiHighScanInterval
            // The accepted range is 10 to 3600 inclusive; for example, 5 or 7200 is logged and not
            // saved.
            if (oldVal != newVal && 10 <= newVal
                && 3600 >= newVal
            ) {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] wifi_high_scan_interval を保存: $newVal")
                PPSettingsSharedPreferences.setWifiHighScanInterval(context, newVal)
                // PPWifiManager receives the new interval only when it was actually stored.
                PPWifiManager.getInstance().setScanInterval(context, newVal)
            } else {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] wifi_high_scan_interval を保存はしない. old: $oldVal, new: $newVal")
            }
        } else {
            LogUtil.logInfo("[PPSettingsController][reflectAppConfig] wifi_high_scan_interval は保存しない. : " + PPSettingsSharedPreferences.getWifiHighScanInterval(context))
        }

        // Beacon: beacon_sighting log 作成間隔
        responseState = map["beacon_sighting_log_create_interval"]!!
        deleteIfNull(context, "beacon_sighting_log_create_interval", responseState)
        if (AppConfig.ResponseState.SET_VALUE == responseState) {
            // The beacon sighting key is read and written through the CreateVisitInterval
            // accessors.
            val oldVal = PPSettingsSharedPreferences.getCreateVisitInterval(context)
            val newVal = appConfig.beaconSightingLogCreateInterval
            if (oldVal != newVal) {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_sighting_log_create_interval を保存: $newVal")
                PPSettingsSharedPreferences.setCreateVisitInterval(context, newVal)
            } else {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_sighting_log_create_interval が同じなので保存はしない: $newVal")
            }
        } else {
            LogUtil.logInfo("[PPSettingsController][reflectAppConfig] beacon_sighting_log_create_interval は保存しない. : " + PPSettingsSharedPreferences.getCreateVisitInterval(context))
        }

        // WiFi: wifi_sighting log 作成間隔
        responseState = map["wifi_sighting_log_create_interval"]!!
        deleteIfNull(context, "wifi_sighting_log_create_interval", responseState)
        if (AppConfig.ResponseState.SET_VALUE == responseState) {
            val oldVal = PPSettingsSharedPreferences.getCreateWifiVisitInterval(context)
            val newVal = appConfig.wifiSightingLogCreateInterval
            if (oldVal != newVal) {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] wifi_sighting_log_create_interval を保存: $newVal")
                PPSettingsSharedPreferences.setCreateWifiVisitInterval(context, newVal)
            } else {
                LogUtil.logInfo("[PPSettingsController][reflectAppConfig] wifi_sighting_log_create_interval が同じなので保存はしない: $newVal")
            }
        } else {
            LogUtil.logInfo("[PPSettingsController][reflectAppConfig] wifi_sighting_log_create_interval は保存しない. : " + PPSettingsSharedPreferences.getCreateWifiVisitInterval(context))
        }
    }

    /**
     * Only NULL_VALUE removes anything. settingKey is the same string used as the AppConfig map
     * key, and it is passed as the preference key to delete.
     */
    private fun deleteIfNull(
        context: Context,
        settingKey: String,
        responseState: AppConfig.ResponseState
    ) {
        if (AppConfig.ResponseState.NULL_VALUE == responseState) {
            LogUtil.logInfo("[PPSettingsController][checkNullValue] $settingKey はnullなので削除.")
            PPSettingsSharedPreferences.deletePreferenceKey(context, settingKey)
        }
    }
}
