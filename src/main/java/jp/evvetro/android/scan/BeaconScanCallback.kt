/*
 * Drives Android's BluetoothLeScanner with filters built from stored beacon data and passes
 * matching results to BeaconSessionTask on the beacon handler thread. startBeaconScan or
 * restartBeaconScan stores the context, then startScanning builds one PP filter plus one filter
 * per distinct iBeacon UUID. It starts nothing when the list is empty. stopBeaconScan unregisters
 * and clears the context, so result runnables still in the queue return early. Scan failures are
 * handled on the main thread: already-started triggers a stop and restart, and other codes are
 * logged as errors.
 */
package jp.evvetro.android.scan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID
import jp.evvetro.android.control.PPSDKController
import jp.evvetro.android.beacon.db.BeaconDataBaseOperator
import jp.evvetro.android.beacon.db.BeaconDbOperator
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.BeaconSessionTask
import jp.evvetro.android.tasks.PPAppConfigManager
import jp.evvetro.android.tasks.PPMainHandlerThreadTask
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.ScanFilterFactory
import jp.evvetro.android.appconfig.PermissionPreferences

internal class BeaconScanCallback private constructor() : ScanCallback() {

    /**
     * Non-null only between a start or restart and stopBeaconScan; startScanning dereferences it
     * with !!, so it must be set first.
     */
    private var context: Context? = null

    /**
     * Example: PP data count 2 and stored UUIDs A, A, B give filters [pp, A, B], size 3; major and
     * minor are only logged and never narrow a filter.
     */
    private fun startScanning(scanner: BluetoothLeScanner, settings: ScanSettings) {
        val scanFilterList = ArrayList<ScanFilter>()

        if (BeaconDataBaseOperator.getBeaconDataCount(context!!) > 0) {
            val pp = ScanFilterFactory.createPpFilter()
            LogUtil.logInfo("[PPBeaconScanCallBack][startBeaconDetect] scanFilter: $pp")
            scanFilterList.add(pp)
        } else {
            LogUtil.logInfo("[PPBeaconScanCallBack][startBeaconDetect] PPビーコン用フィルター登録なし.")
        }

        val iBeaconList = BeaconDbOperator.getAllBeaconData(context!!)
        if (iBeaconList == null || iBeaconList.isEmpty()) {
            LogUtil.logInfo("[PPBeaconScanCallBack][startBeaconDetect] iビーコン用フィルター登録なし.")
        } else {
            LogUtil.logInfo("[PPBeaconScanCallBack][startBeaconDetect] iBeaconList: " + iBeaconList.size)

            val uuidList = ArrayList<String>()
            for (beaconData in iBeaconList) {
                try {
                    // Deduplicates by exact string, so entries sharing a UUID give one filter, but
                    // the same UUID written in different letter case gives two.
                    if (uuidList.contains(beaconData.beaconUuid)) {
                        continue
                    }

                    LogUtil.logInfo("[PPBeaconScanCallBack][startBeaconDetect] 登録UUID: "
                            + beaconData.beaconUuid + ", major: " + beaconData.major
                            + ", minor: " + beaconData.minor)
                    // UUID.fromString throws on a malformed string; the catch skips only that
                    // entry, and because the UUID is recorded after the filter is built, a later
                    // duplicate is tried and fails again.
                    val scanFilter = ScanFilterFactory.createBeaconFilter(UUID.fromString(beaconData.beaconUuid))
                    scanFilterList.add(scanFilter)
                    uuidList.add(beaconData.beaconUuid)

                    LogUtil.logInfo("[PPBeaconScanCallBack][startBeaconDetect] scanFilter: $scanFilter")
                } catch (e: Exception) {
                    LogUtil.logException("[PPBeaconScanCallBack][startBeaconDetect] : " + e.message, e)
                }

            }

        }

        LogUtil.logInfo("[PPBeaconScanCallBack][startBeaconDetect] scanFilterList size : " + scanFilterList.size)
        // With no filters, no scan starts and this callback is not registered, yet startBeaconScan
        // still returns true.
        if (scanFilterList.isEmpty()) {
            LogUtil.logInfo("[PPBeaconScanCallBack][startBeaconDetect] フィルターがないためスキャンを行わない.")
            return
        }

        scanner.startScan(scanFilterList, settings, this)
    }

    /**
     * Called after SCAN_FAILED_ALREADY_STARTED: it stops any scan held by this callback and starts
     * again with filters rebuilt from the current database contents.
     */
    fun restartBeaconScan(context: Context) {
        LogUtil.logInfo("[PPBeaconScanCallBack][restartBeaconScan] ビーコンスキャンのリスタート.")
        this.context = context

        val scanManager = BeaconScanManager()
        val mBluetoothAdapter = scanManager.getBluetoothAdapter(context)

        // アダプタの判定
        val scanner = mBluetoothAdapter.bluetoothLeScanner
        // bluetoothLeScanner is null while Bluetooth is off, and then nothing is stopped or
        // started.
        if (scanner != null) {
            scanner.stopScan(this)
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
            if (settings == null) {
                LogUtil.logInfo("[PPBeaconScanCallBack][restartScan] scanSettings is null.")
                return
            }

            startScanning(scanner, settings)
        } else {
            LogUtil.logInfo("[PPBeaconScanCallBack][restartScan] bluetoothLeScanner is null.")
        }
    }

    /**
     * Returns false when no scanner exists; the context is cleared either way, so queued result
     * runnables stop working.
     */
    fun stopBeaconScan(blAdapter: BluetoothAdapter): Boolean {
        var result = true

        val scanner = blAdapter.bluetoothLeScanner
        if (scanner == null) {
            result = false
        } else {
            scanner.stopScan(this)
        }

        this.context = null
        return result
    }

    fun startBeaconScan(context: Context, blAdapter: BluetoothAdapter): Boolean {
        var result = true
        this.context = context

        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

        // アダプタの判定
        val scanner = blAdapter.bluetoothLeScanner

        // Android M以降で位置情報が許可されていない場合はスキャンの許可が得られないため、常にfalseとなる。
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns before the scanner is used, leaving the context set above still assigned.
            return false
        }

        // アダプタの判定
        if (scanner == null || settings == null) {
            result = false
        } else {
            startScanning(scanner, settings)
        }
        // true means only that a scanner existed and startScanning ran, not that a scan began.
        return result
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)

        // Runs later on the main thread and reads context at that time, so after a stop the
        // already-started case only logs.
        val runnable = Runnable {
            try {
                val errorMessage: String
                when (errorCode) {
                    SCAN_FAILED_ALREADY_STARTED // BLEデバイスが既に開始されている場合？
                    -> {
                        errorMessage = "Already started bluetooth."

                        if (context != null) {
                            restartBeaconScan(context!!)
                        } else {
                            LogUtil.logInfo("[PPBeaconScanCallBack][onScanFailed][SCAN_FAILED_ALREADY_STARTED] Context is null.")
                        }
                    }
                    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED // BLEデバイスの起動失敗
                    -> errorMessage = "Bluetooth service start failure."
                    SCAN_FAILED_FEATURE_UNSUPPORTED // bluetoothサービスの未サポート
                    -> errorMessage = "Unsupported bluetooth scan service."
                    SCAN_FAILED_INTERNAL_ERROR // その他の問題
                    -> errorMessage = "Bluetooth service internal error occurrence."
                    else -> errorMessage = "ErrorCode:$errorCode, Failed BLE Start"
                }
                LogUtil.logInfo("[PPBeaconScanCallBack][onScanFailed] errorMessage: $errorMessage")

                // Already-started is handled by the restart above, so only the other codes become
                // error logs.
                if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                    LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(null, errorMessage))
                }
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconScanCallBack][onScanFailed] : " + e.message, e)
            }
        }

        PPMainHandlerThreadTask.getInstance(context).postToMainThread(runnable)
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)
        val p = Runnable {
            try {
                // A result with no scan record has no bytes to parse and is dropped.
                if (context == null || result.scanRecord == null) {
                    return@Runnable
                }

                // A true result drops the record, and innerStopBeaconDetection is called only
                // while isBeaconStarted reports detection as running.
                if (PPAppConfigManager.getInstance(context!!).isBeaconDetectable()) {
                    LogUtil.logInfo("[PPBeaconScanCallBack][onScanResult]検知数が上限値に到達したため、ビーコン検知処理を停止")
                    if (PermissionPreferences.isBeaconStarted(context!!)) {
                        LogUtil.logInfo("[PPBeaconScanCallBack][onScanResult] ビーコン検知数が上限に達しているが検知中になっているので、ビーコン機能を停止")
                        PPSDKController.getInstance().innerStopBeaconDetection(context!!)
                    }
                    return@Runnable
                }

                val record = result.scanRecord!!.bytes
                val rssi = result.rssi
                BeaconSessionTask.handleScanRecord(context!!, record, rssi)
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconScanCallBack][onScanResult] : " + e.message, e)
            }
        }

        try {
            // A failure to post becomes an error log instead of escaping into the Bluetooth
            // callback.
            PPMainHandlerThreadTask.getInstance(context).postToBeaconThread(p)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        }

    }

    companion object {

        private var instance: BeaconScanCallback? = null

        /**
         * Synchronized lazy creation keeps one callback object per process, and start, restart and
         * stop all depend on that same object.
         */
        @Synchronized
        fun getInstance(): BeaconScanCallback {
            if (instance == null) {
                instance = BeaconScanCallback()
            }
            return instance as BeaconScanCallback
        }
    }
}
