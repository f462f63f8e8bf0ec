/*
 * Turns beacon detection on and off for the SDK. Each start is gated on saved permission flags, a
 * platform-version check and the Bluetooth permissions the app declares. The start and stop
 * methods read PermissionPreferences to learn whether detection is already running. They record
 * the outcome there with markBeaconStarted or markBeaconStopped, so those flags are the state
 * shared between calls. A normal start refreshes the beacon lists through PPS3Manager before
 * BeaconDetectTask begins, and on success writes a proximity start log.
 */
package jp.evvetro.android.control

import android.content.Context
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.manager.PPS3Manager
import jp.evvetro.android.tasks.BeaconDetectTask
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.appconfig.PermissionPreferences

class PPBeaconController private constructor() {

    /**
     * ビーコン設定確認
     */
    fun setUpBeaconDetection(context: Context) {
        LogUtil.logInfo("[PPBeaconController][setUpBeaconDetection]")
        // Returns quietly when the saved start permission for beacons is off, before any version
        // or Bluetooth check.
        if (!PermissionPreferences.isStartPermissionsBeacon(context)) {
            return
        }
        // OSバージョンチェック
        if (!isJellyBeanOrHigher()) {
            return
        }
        // A missing Bluetooth permission is logged and ends setup. Only SecurityException is
        // caught here, while startBeaconDetection catches any Exception.
        try {
            checkBluetoothPermission(context)
        } catch (e: SecurityException) {
            LogUtil.logException("AndroidManifest Bluetooth Permission Error.", e)
            return
        }

        // The saved service flag decides between restarting and stopping detection. The restart
        // branch calls BeaconDetectTask directly: it refreshes no lists, writes no start log and
        // leaves the beacon flag unchanged.
        val serviceStart: Boolean = PermissionPreferences.isServiceStarted(context)
        if (serviceStart) {
            // SDKサービス有効
            LogUtil.logInfo("[PPBeaconController][setUpBeaconDetection] Bluetoothの状態が変更になったため、ビーコン検知開始")
            BeaconDetectTask.startBeaconDetect(context)
        } else {
            // SDKサービス無効
            stopBeaconDetectionControl(context)
        }
    }

    /**
     * ビーコン検知有効
     */
    fun startBeaconDetection(context: Context) {
        LogUtil.logInfo("[PPBeaconController][startBeaconDetectionControl]")
        // While detection is recorded as running, repeated start calls do nothing.
        val beaconStart: Boolean = PermissionPreferences.isBeaconStarted(context)
        if (beaconStart) {
            // 検知中の場合は、何もしない
            LogUtil.logInfo("[PPBeaconController][startBeaconDetection] 既に検知中のため以降の処理を行わない: ビーコン")
            return
        }
        try {
            checkBluetoothPermission(context)
        } catch (e: Exception) {
            LogUtil.logException("AndroidManifest Bluetooth Permission Error.", e)
            return
        }

        startBeaconDetectionControl(context)
    }

    /**
     * ビーコン停止
     *
     * @param context
     */
    fun stopBeaconDetection(context: Context) {
        // If the flag already says stopped, this returns at once, so a second stop call does no
        // work.
        val beaconStart: Boolean = PermissionPreferences.isBeaconStarted(context)
        if (!beaconStart) {
            // 未検知の場合は、何もしない
            return
        }
        stopBeaconDetectionControl(context)
    }

    /**
     * ビーコン検出処理
     */
    private fun startBeaconDetectionControl(context: Context) {
        LogUtil.logInfo("[PPBeaconController][startBeaconDetectionControl]")
        // The beacon lists are refreshed before the detection task is started.
        PPS3Manager.getInstance(context).updateBeaconLists()
        val result: Boolean = BeaconDetectTask.startBeaconDetect(context)
        // On failure the flag is set to stopped, so a later startBeaconDetection tries again
        // instead of treating detection as running.
        if (result) {
            LogUtil.logInfo("Beacon measure has been begun.")
            // Proximity開始ログ作成
            LogCreateHandler.createProximityStartLog(context)
            // beacon start
            PermissionPreferences.markBeaconStarted(context)
        } else {
            LogUtil.logInfo("Failed in beacon measure starting.")
            // beacon stop
            PermissionPreferences.markBeaconStopped(context)
        }
    }

    /**
     * ビーコン停止
     */
    private fun stopBeaconDetectionControl(context: Context) {
        // The flag is marked stopped whether or not the task reports success. The result only
        // chooses the log message.
        val result: Boolean = BeaconDetectTask.checkBeaconDetect(context)
        when (result) {
            true -> LogUtil.logInfo("Beacon measure was suspended.")
            else -> LogUtil.logInfo("Failed in beacon measure stopping.")
        }
        // beacon stop
        PermissionPreferences.markBeaconStopped(context)
    }

    /**
     * バージョンがJellyBean以上か否か
     * @return true or false
     */
    private fun isJellyBeanOrHigher(): Boolean {
        // Any exception while reading the version check is logged and treated as unsupported,
        // returning false.
        var ret = false
        try {
            ret = PackageUtil.isBuildVersionSupported
        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconController][isJellyBeanOrHigher] : " + e.message, e)
        }
        return ret
    }

    /**
     * BluetoothのパーミッションがAndroidManifestに設定されているかをチェックする。
     * @param context コンテキスト
     * @throws SecurityException Bluetoothのパーミッションが未設定の場合は例外が発生する。
     */
    private fun checkBluetoothPermission(context: Context) {
        // Both BLUETOOTH_ADMIN and BLUETOOTH must be granted. Missing either one throws a
        // SecurityException with no message, which the callers catch.
        if (!PackageUtil.hasPermission(
                context,
                "android.permission.BLUETOOTH_ADMIN"
            ) ||
            !PackageUtil.hasPermission(
                context,
                "android.permission.BLUETOOTH"
            )
        ) {
            throw SecurityException()
        }
    }

    companion object {
        private val instance = PPBeaconController()
        fun getInstance(): PPBeaconController {
            return instance
        }
    }

}
