/*
 * Stores on/off flags in the "pp_permission_data" store, one fixed key per flag, each with a
 * setter and a getter. The flags fall into groups: running state of the service, beacon, geoarea
 * and wifi; an error-log switch; remote-stop flags for ppsdk, beacon, geoarea, wifi and time push;
 * and start-permission flags for ppsdk, beacon, geoarea and wifi. Every method is a single read or
 * write through SharedPrefsAccessor. No method checks or updates another flag, so keeping related
 * flags consistent (for example a remote-stop flag and the matching started flag) is up to the
 * callers.
 */
package jp.evvetro.android.appconfig

import android.content.Context

/**
 * サービス状態・フラグ (pp_permission_data) 用のヘルパー。
 */
object PermissionPreferences {

    // --- サービス起動状態 ---
    fun setServiceStarted(context: Context, flag: Boolean) {
        // The service flag takes any value, while beacon, geoarea and wifi use separate
        // mark-started and mark-stopped methods that write fixed values.
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_service_start_flag", flag)
    }

    /**
     * No fallback is passed, so the result for a key never written depends on
     * SharedPrefsAccessor.getBoolean. This holds for every getter here.
     */
    fun isServiceStarted(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_service_start_flag")

    // --- beacon起動状態 ---
    fun markBeaconStopped(context: Context) {
        // This writes false, not a key removal, so afterwards isBeaconStarted reads a stored false
        // rather than an unset key.
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_beacon_start_flag", false)
    }

    fun markBeaconStarted(context: Context) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_beacon_start_flag", true)
    }

    /**
     * This reflects only the last mark call, with no check of the remote-stop or start-permission
     * flags for beacon.
     */
    fun isBeaconStarted(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_beacon_start_flag")

    // --- geoarea起動状態 ---
    fun markGeoareaStopped(context: Context) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_geoarea_start_flag", false)
    }

    /**
     * Geoarea follows the same pattern as beacon, with its own key "pp_geoarea_start_flag".
     */
    fun markGeoareaStarted(context: Context) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_geoarea_start_flag", true)
    }

    fun isGeoareaStarted(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_geoarea_start_flag")

    // --- wifi起動状態 ---
    fun markWifiStopped(context: Context) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_wifi_start_flag", false)
    }

    /**
     * Wifi is likewise independent of the other running-state flags.
     */
    fun markWifiStarted(context: Context) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_wifi_start_flag", true)
    }

    fun isWifiStarted(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_wifi_start_flag")

    // --- エラーログ ---
    fun setErrorLog(context: Context, flag: Boolean) {
        // This only stores the switch and changes no logging behaviour by itself.
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_error_log", flag)
    }

    fun isErrorLogEnabled(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_error_log")

    // --- リモート停止フラグ ---
    fun setRemoteStopPpsdk(context: Context, flag: Boolean) {
        // Remote-stop flags sit under keys separate from the running-state flags, so setting one
        // leaves the matching "start_flag" key unchanged.
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_ppsdk_flag", flag)
    }

    fun isRemoteStopPpsdk(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_ppsdk_flag")

    fun setRemoteStopBeacon(context: Context, flag: Boolean) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_beacon_flag", flag)
    }

    fun isRemoteStopBeacon(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_beacon_flag")

    fun setRemoteStopGeoarea(context: Context, flag: Boolean) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_geoarea_flag", flag)
    }

    fun isRemoteStopGeoarea(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_geoarea_flag")

    fun setRemoteStopWifi(context: Context, flag: Boolean) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_wifi_flag", flag)
    }

    fun isRemoteStopWifi(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_wifi_flag")

    /**
     * Time push has a remote-stop flag but no running-state or start-permission flag here.
     */
    fun setRemoteStopTimePush(context: Context, flag: Boolean) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_time_push_flag", flag)
    }

    fun isRemoteStopTimePush(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_remote_stop_time_push_flag")

    // --- 起動権限フラグ ---
    fun setStartPermissionsPpsdk(context: Context, flag: Boolean) {
        // Start-permission flags use keys distinct from the running-state and remote-stop keys.
        // Setting one changes no other flag.
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_start_permissions_ppsdk_flag", flag)
    }

    fun isStartPermissionsPpsdk(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_start_permissions_ppsdk_flag")

    fun setStartPermissionsBeacon(context: Context, flag: Boolean) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_start_permissions_beacon_flag", flag)
    }

    fun isStartPermissionsBeacon(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_start_permissions_beacon_flag")

    fun setStartPermissionsGeoarea(context: Context, flag: Boolean) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_start_permissions_geoarea_flag", flag)
    }

    fun isStartPermissionsGeoarea(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_start_permissions_geoarea_flag")

    fun setStartPermissionsWifi(context: Context, flag: Boolean) {
        SharedPrefsAccessor.putBoolean(context,
            "pp_permission_data",
            "pp_start_permissions_wifi_flag", flag)
    }

    /**
     * This reads the wifi start-permission key only, with no link to isWifiStarted or
     * isRemoteStopWifi.
     */
    fun isStartPermissionsWifi(context: Context): Boolean =
        SharedPrefsAccessor.getBoolean(context,
            "pp_permission_data",
            "pp_start_permissions_wifi_flag")
}
