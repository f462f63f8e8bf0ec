/*
 * Reads Wi-Fi state through WifiManager. getScanResults and getConnectionInfo first check
 * ACCESS_WIFI_STATE through PackageUtil.hasPermission. They return null when the permission is
 * missing, when the service is not a WifiManager, or when the call throws. isWifiEnabled makes no
 * permission check and returns false in the same failure cases.
 */
package jp.evvetro.android.util

import android.Manifest
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

/**
 * Wi-Fi情報取得
 */
object WifiUtil {
    /**
     * 周辺のWi-Fiのスキャン結果を返す
     *
     * @param context Context
     * @return スキャン結果リスト
     */
    fun getScanResults(context: Context): List<ScanResult>? {
        //パーミッションチェック
        val perm_state = PackageUtil.hasPermission(
                context, Manifest.permission.ACCESS_WIFI_STATE)
        if (perm_state) {
            //ACCESS_WIFI_STATE権限あり
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null) {
                try {
                    // Returns the results the system already holds; no new scan is started here.
                    return wifiManager.scanResults
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * 接続しているWifiの情報を取得
     *
     * @param context Context
     * @return 接続中のWi-Fi情報
     */
    fun getConnectionInfo(context: Context): WifiInfo? {
        //パーミッションチェック
        val perm_state = PackageUtil.hasPermission(
                context, Manifest.permission.ACCESS_WIFI_STATE)
        if (perm_state) {
            //ACCESS_WIFI_STATE権限あり
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null) {
                try {
                    return wifiManager.connectionInfo
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * Wi-Fiが有効かどうかを返す
     *
     * @param context
     * @return true : 有効
     */
    fun isWifiEnabled(context: Context): Boolean {
        var ret = false
        try {
            // Unlike the other two methods, this one gets the service from the application
            // context.
            val wifiManager = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (null != wifiManager) {
                ret = wifiManager.isWifiEnabled()
            }
        } catch (e: Exception) {
            // Failures are logged through LogUtil, and ret stays false.
            LogUtil.logException("[PPWifiUtil][isWiFiEnable] : " + e.message, e)
        }
        return ret
    }
}
