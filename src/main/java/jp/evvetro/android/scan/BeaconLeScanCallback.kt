/*
 * Receives legacy BluetoothAdapter LE scan callbacks and passes each raw scan record and RSSI to
 * BeaconSessionTask on the beacon handler thread. startBeaconDetect stores the context and
 * registers this shared instance, and stopBeaconDetect unregisters it and clears the context. The
 * context field is the on/off switch: work queued before a stop finds it null and does nothing.
 * Before forwarding, a true result from isBeaconDetectable drops the record and shuts detection
 * down.
 */
package jp.evvetro.android.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import jp.evvetro.android.control.PPSDKController
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.BeaconSessionTask
import jp.evvetro.android.tasks.PPAppConfigManager
import jp.evvetro.android.tasks.PPMainHandlerThreadTask
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.PermissionPreferences

internal class BeaconLeScanCallback private constructor() : BluetoothAdapter.LeScanCallback {

    /**
     * Queued runnables read this when they run, not when they are queued.
     */
    private var context: Context? = null

    fun stopBeaconDetect(blAdapter: BluetoothAdapter) {
        try {
            // Needs the same object that was registered, which the singleton provides; an NPE here
            // is logged and the context is still cleared.
            blAdapter.stopLeScan(this)
        } catch (e: NullPointerException) {
            LogUtil.logException("[PPBeaconLeScanCallBack][stopBeaconDetect] : " + e.message, e)
        }

        this.context = null
    }

    fun startBeaconDetect(context: Context, blAdapter: BluetoothAdapter): Boolean {
        this.context = context
        // A null UUID array sets no service filter, so every advertising device reaches onLeScan;
        // the result of startLeScan is ignored, so this always returns true.
        blAdapter.startLeScan(null, this)
        return true
    }

    override fun onLeScan(device: BluetoothDevice, rssi: Int,
                          scanRecord: ByteArray) {
        val p = Runnable {
            try {
                if (context == null) {
                    return@Runnable
                }

                if (PPAppConfigManager.getInstance(context!!).isBeaconDetectable()) {
                    LogUtil.logInfo("[PPBeaconLeScanCallBack][onLeScan]検知数が上限値に到達したため、ビーコン検知処理を停止")
                    if (PermissionPreferences.isBeaconStarted(context!!)) {
                        LogUtil.logInfo("[PPBeaconLeScanCallBack][onLeScan] ビーコン検知数が上限に達しているが検知中になっているので、ビーコン機能を停止")
                        PPSDKController.getInstance().innerStopBeaconDetection(context!!)
                    }
                    return@Runnable
                }
                BeaconSessionTask.handleScanRecord(context!!, scanRecord, rssi)
            } catch (e: Exception) {
                LogUtil.logException("[PPBeaconLeScanCallBack][onLeScan] : " + e.message, e)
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

        private var instance: BeaconLeScanCallback? = null

        @Synchronized
        fun getInstance(): BeaconLeScanCallback {
            if (instance == null) {
                instance = BeaconLeScanCallback()
            }
            return instance as BeaconLeScanCallback
        }
    }
}
