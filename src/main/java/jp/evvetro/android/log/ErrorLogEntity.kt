/*
 * Builds the query parameters for an error log. It captures device state (location, push,
 * Bluetooth and Wi-Fi availability), whether the SDK, beacon, geo area and Wi-Fi features have
 * started, the network type and storage sizes, then the wrapped PpException's stack trace, code,
 * class name and message. Most state probes catch their own exceptions and report "0", so one
 * failing check still lets the others be recorded. The exception fields are passed through
 * LogBaseEntity.encodeValue before they are appended.
 */
package jp.evvetro.android.log

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiManager
import jp.evvetro.android.config.DeviceStorage
import jp.evvetro.android.error.exception.PpException
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.NetworkUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences

internal class ErrorLogEntity: LogBaseEntity {

    companion object {}

    private val exception: PpException
    private val additionalMsg: String?

    constructor(context: Context, exception: PpException): super(context) {
        this.exception = exception
        this.additionalMsg = null
    }

    /**
     * additionalMsg is only reported by getErrorMessage, on a new line after the exception
     * message.
     */
    constructor(context: Context, exception: PpException, additionalMsg: String): super(context) {
        this.exception = exception
        this.additionalMsg = additionalMsg
    }

    private fun getActionName(): String {
        return "ppm2_error"
    }

    override val type: String get() {
        return "error"
    }

    /**
     * The flags are appended in a fixed order: identity, then permission and hardware flags, then
     * feature flags, then exception details. duplicate_count is always "0" from here.
     */
    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_tccm",     getCpId())
        queryBuilder.appendQueryParameter("cp_act",      getActionName())

        // Each of these flags is the string "1" or "0", not a boolean.
        queryBuilder.appendQueryParameter("cp_loc_pm",   getLocationPermission())
        queryBuilder.appendQueryParameter("cp_sdk_push_pm", getPushPermission())
        queryBuilder.appendQueryParameter("cp_bl_pm",    getBluetoothState())
        queryBuilder.appendQueryParameter("cp_wf_pm",   getWifiState())

        queryBuilder.appendQueryParameter("sdk_started",     getSdkStarted())
        queryBuilder.appendQueryParameter("beacon_started",  getBeaconStarted())
        queryBuilder.appendQueryParameter("geoarea_started", getGeoAreaStarted())
        queryBuilder.appendQueryParameter("wifi_started",    getWifiStarted())
        queryBuilder.appendQueryParameter("network_state",   getNetworkState())
        queryBuilder.appendQueryParameter("total_storage_capacity", getTotalStorage())
        queryBuilder.appendQueryParameter("free_storage_capacity", getFreeStorage())

        // Only these four exception-derived values go through encodeValue; the device-state values
        // are appended as they are.
        queryBuilder.appendQueryParameter("stack_trace", LogBaseEntity.encodeValue(getStackTrace()))
        queryBuilder.appendQueryParameter("error_code", LogBaseEntity.encodeValue(getErrorCode()))
        queryBuilder.appendQueryParameter("error_name", LogBaseEntity.encodeValue(getErrorName()))
        queryBuilder.appendQueryParameter("error_message", LogBaseEntity.encodeValue(getErrorMessage()))

        queryBuilder.appendQueryParameter("duplicate_count", "0")
    }

    /**
     * Reports the provider state only if either fine or coarse location permission is held.
     * Without permission, or if the lookup throws, it reports "0".
     */
    fun getLocationPermission(): String {
        if (PackageUtil.hasPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                PackageUtil.hasPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
            try {
                return LocationUtil.getLocationProviderState(context)
            } catch (e: Exception) {
            }
        }

        return "0"
    }

    fun getPushPermission(): String {
        return try {
            if (PPSettingsSharedPreferences.isActiveNotification(context)) "1" else "0"
        } catch (e: Exception) {
            "0"
        }
    }

    /**
     * This reports "1" only when the build number check passes, both Bluetooth permissions are
     * held, and a default adapter exists and is enabled. Every other case, including an exception,
     * gives "0".
     */
    fun getBluetoothState(): String {
        try {
            if (PackageUtil.buildVersionNumber < 443) {
                return "0"
            }

            if (PackageUtil.hasPermission(context, Manifest.permission.BLUETOOTH) &&
                    PackageUtil.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                return if (adapter != null && adapter.isEnabled) {
                    "1"
                } else {
                    "0"
                }
            }
        } catch (e: Exception) {
        }

        return "0"
    }

    /**
     * Both the access and change Wi-Fi permissions are needed. The safe cast leaves wifiManager
     * null if the system service is not a WifiManager, and that case reports "0".
     */
    fun getWifiState(): String {
        if (PackageUtil.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) &&
                PackageUtil.hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
            try {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

                if (wifiManager != null && wifiManager.isWifiEnabled) {
                    return "1"
                }
            } catch (e: Exception) {
            }
        }

        return "0"
    }

    /**
     * The four started flags read PermissionPreferences the same way, and any exception there
     * counts as not started.
     */
    fun getSdkStarted(): String {
        return try {
            if (PermissionPreferences.isServiceStarted(context)) "1" else "0"
        } catch (e: Exception) {
            "0"
        }

    }

    fun getBeaconStarted(): String {
        return try {
            if (PermissionPreferences.isBeaconStarted(context)) "1" else "0"
        } catch (e: Exception) {
            "0"
        }

    }

    fun getGeoAreaStarted(): String {
        return try {
            if (PermissionPreferences.isGeoareaStarted(context)) "1" else "0"
        } catch (e: Exception) {
            "0"
        }

    }

    fun getWifiStarted(): String {
        return try {
            if (PermissionPreferences.isWifiStarted(context)) "1" else "0"
        } catch (e: Exception) {
            "0"
        }

    }

    fun getNetworkState(): String {
        return try {
            NetworkUtil.getNetworkType(context).toString()
        } catch (e1: Exception) {
            "0"
        }

    }

    /**
     * Unlike the flag probes, the two storage values become null on failure instead of "0".
     */
    fun getTotalStorage(): String? {
        try {
            return DeviceStorage.getTotalBytes().toString()
        } catch (e: Exception) {
            return null
        }
    }

    fun getFreeStorage(): String? {
        try {
            return DeviceStorage.getAvailableBytes().toString()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The string starts with the exception's className, which for a wrapped cause is the cause's
     * class and not PpException.
     */
    fun getStackTrace(): String? {
        if (exception == null) {
            return null
        }

        val stackTraceStr = StringBuilder("")

        stackTraceStr.append(exception.className)
        val stackTraceElementArray = exception.stackTrace

        // Null frames are skipped. Each remaining frame's toString() is added after the same fixed
        // separator text.
        for (element in stackTraceElementArray) {
            if (element != null) {
                stackTraceStr.append("%2d")
                stackTraceStr.append(element.toString())
            }
        }

        return stackTraceStr.toString()
    }

    /**
     * Example: an errorCode of 7400 becomes the string "7400".
     */
    fun getErrorCode(): String? {
        return if (exception == null) null else "" + exception.errorCode
    }

    fun getErrorName(): String? {
        return if (exception == null) null else exception.className
    }

    /**
     * With no additionalMsg, the exception message is returned as is, and may be null.
     */
    fun getErrorMessage(): String? {
        if (exception == null) {
            return null
        }

        // This branch expects a non-null exception message because of the !! below. Example:
        // message "timeout" with additionalMsg "retry 2" gives "timeout\nretry 2".
        return if (additionalMsg != null) {
            StringBuilder(exception.message!!).append("\n").append(additionalMsg).toString()
        } else {
            exception.message
        }

    }
}
