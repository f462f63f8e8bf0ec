/*
 * Starts and stops WiFi measurement through PPWifiManager and records the running state in
 * PermissionPreferences. startWifiDetection reads that state first, so a second start returns
 * early. On start, the permission check runs, then PPS3Manager's WiFi list request, then
 * startDetect. Success writes a start log and marks the state started; failure marks it stopped.
 * One shared instance is handed out through the companion object.
 */
package jp.evvetro.android.control

import android.Manifest
import android.content.Context
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.manager.PPS3Manager
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.wifi.PPWifiManager

/**
 * プロファイルパスポートSDKのWiFi計測を制御するクラス.
 *
 */
class WifiController private constructor() {

    /**
     * WiFi計測を開始する.
     * サービスの起動状態からパーミッションなどをチェックしてWiFi計測を開始する.
     *
     */
    fun startWifiDetection(context: Context) {

        if (PermissionPreferences.isWifiStarted(context)) {
            LogUtil.logInfo("[PPWifiController][startWifiDetection] 既に検知中のため以降の処理を行わない: WiFi")
            return
        }

        // 起動前にパーミッションの確認を行う
        try {
            checkWifiPermissions(context)
        } catch (e: SecurityException) {
            LogUtil.logException("AndroidManifest Permission Error.", e)

        }

        // The list is requested before startDetect, so the request goes out even if detection then
        // fails to start.
        PPS3Manager.getInstance(context).requestWifiList()

        // WiFi計測を実行
        if (PPWifiManager.getInstance().startDetect(context)) {
            LogUtil.logInfo("Wifi measure has been begun.")

            // WiFi計測開始のログ
            LogCreateHandler.instance.createWifiStartLog(context)

            // The started state is recorded only after the start log is created.
            PermissionPreferences.markWifiStarted(context)
        } else {
            LogUtil.logInfo("Failed in wifi measure starting.")
            PermissionPreferences.markWifiStopped(context)
        }
    }

    /**
     * Wifi計測を停止する.
     * 計測を停止してから計測状態を保存する.
     *
     */
    fun stopWifiDetection(context: Context) {
        val outputMessage: String
        if (PPWifiManager.getInstance().stopDetect(context)) {
            outputMessage = "Wifi measure was suspended."
        } else {
            outputMessage = "Failed in wifi measure stopping."
        }
        LogUtil.logInfo(outputMessage)

        // The stopped state is written whatever stopDetect returned, so a later start call is not
        // blocked.
        PermissionPreferences.markWifiStopped(context)
    }


    companion object {
        /**
         * The instance is created eagerly, and the private constructor keeps it the only one.
         */
        private val instance: WifiController = WifiController()

        @JvmStatic
        val instances: WifiController
            get() = WifiController.instance
    }

    // WiFi関連のパーミッションが無い場合はSecurityExceptionを投げる
    private fun checkWifiPermissions(context: Context) {
        // Both ACCESS_WIFI_STATE and CHANGE_WIFI_STATE are required; lacking either throws a
        // SecurityException with no message.
        if (!PackageUtil.instance.hasPermission(
                context,
                Manifest.permission.ACCESS_WIFI_STATE
            )
            || !PackageUtil.instance.hasPermission(
                context,
                Manifest.permission.CHANGE_WIFI_STATE
            )
        ) {
            throw SecurityException()
        }
    }
}
