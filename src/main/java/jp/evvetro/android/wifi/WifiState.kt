/*
 * Holds the Wi-Fi detection settings, read from preferences once at construction, so later
 * preference changes are not seen. Only lastScanTime, scanInterval and isEnabled can change
 * afterwards, in memory.
 */
package jp.evvetro.android.wifi

import android.content.Context
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences

class WifiState(context: Context) {

    companion object

    var lastScanTime: Long
    var scanInterval: Long
    var isEnabled: Boolean = PermissionPreferences.isWifiStarted(context)
    val isAlarmEnabled: Boolean

    init {
        // lastScanTime starts from the low scan interval preference, not from a clock.
        lastScanTime = PPSettingsSharedPreferences.getWifiLowScanInterval(context).toLong()
        scanInterval = PPSettingsSharedPreferences.getWifiHighScanInterval(context).toLong()
        isAlarmEnabled = PPSettingsSharedPreferences.isWifiCreateSendDetectLog(context)
    }
}
