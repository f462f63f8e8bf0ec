/*
 * Starts, stops and paces BLE beacon scanning, and ties it to the session and alarm code. The
 * scanner is chosen by PackageUtil.buildVersionNumber: BeaconScanCallback from 500 up,
 * BeaconLeScanCallback from 443 to 499, and none below that. Below 500, scanning runs on alarms.
 * startBeaconScan and runDetectExecution arm the interval alarm one execution time ahead.
 * runDetectInterval then stops the scan, arms the detect alarm one interval time ahead and flushes
 * visits. When startBeaconScan, runDetectExecution or runDetectInterval finds the adapter off, all
 * current visits are sent and the detect and interval alarms are cancelled.
 */
package jp.evvetro.android.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import jp.evvetro.android.beacon.schedule.BeaconDetectAlarmManager
import jp.evvetro.android.tasks.BeaconSessionTask
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences

class BeaconScanManager{

    /**
     * ビーコン運用停止
     * @param bluetoothAdapter
     * @return boolean
     */
    private fun stopBluetoothManager(bluetoothAdapter: BluetoothAdapter): Boolean {

        val android_ver = PackageUtil.buildVersionNumber

        // Android5.0以上
        if (android_ver >= 500) {

            LogUtil.logInfo("[PPBeaconScanManager][stopBluetoothManager] ビーコン検知停止5.0以上: $android_ver")
            return BeaconScanCallback.getInstance().stopBeaconScan(bluetoothAdapter)

            // Android4.4.3 ~ 4.4.4
        } else if (android_ver >= 443 && android_ver < 500) {

            LogUtil.logInfo("[PPBeaconScanManager][stopBluetoothManager] ビーコン検知停止4.4.3 ~ 4.4.4: $android_ver")
            BeaconLeScanCallback.getInstance().stopBeaconDetect(bluetoothAdapter)
            // BeaconLeScanCallback's stop gives no result here, so this branch always reports
            // success.
            return true

            // Android4.4.2以前(非対応)
        } else {

            LogUtil.logInfo("This android is Unsupported version.")
            return false
        }
    }



    /**
     * ビーコン検知開始
     * @param bluetoothAdapter
     * @return boolean
     */
    private fun startBluetoothManager(context: Context, bluetoothAdapter: BluetoothAdapter): Boolean {

        val android_ver = PackageUtil.buildVersionNumber

        // Android5.0以上
        if (android_ver >= 500) {

            LogUtil.logInfo("[PPBeaconScanManager][startBluetoothManager] ビーコン検知開始5.0以上: $android_ver")
            return BeaconScanCallback.getInstance().startBeaconScan(context, bluetoothAdapter)

            // Android4.4.3 ~ 4.4.4
        } else if (android_ver >= 443 && android_ver < 500) {

            LogUtil.logInfo("[PPBeaconScanManager][startBluetoothManager] ビーコン検知開始4.4.3 ~ 4.4.4: $android_ver")
            return BeaconLeScanCallback.getInstance().startBeaconDetect(context, bluetoothAdapter)

            // Android4.4.2以前(非対応)
        } else {

            LogUtil.logInfo("This android is Unsupported version.")
            return false
        }
    }



    /**
     * ビーコン検知のアラームを設定
     */
    private fun setBeaconDetectExecutionAlarm(context: Context) {

        var detect_alarm_time: Long

        try {

            // The detect alarm waits the configured interval time, the pause between scans,
            // counted from now.
            val beaconIntervalTime = PPSettingsSharedPreferences.getIntervalTime(context)
            detect_alarm_time = DateUtil.nowPlusSeconds(beaconIntervalTime)

        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconScanManager][setBeaconDetectExecutionAlarm] : " + e.message, e)
            // If the setting cannot be read, 0 is handed to setDetectSchedule as the trigger time.
            detect_alarm_time = 0
        }

        BeaconDetectAlarmManager.getInstance().setDetectSchedule(context, detect_alarm_time)
    }



    /**
     * ビーコン検知のアラームを設定
     */
    private fun setBeaconDetectIntervalAlarm(context: Context) {

        var interval_alarm_time: Long

        try {

            // The interval alarm ends the current scan, so it is placed the execution time, the
            // scan length, after now.
            val beaconExecutionTime = PPSettingsSharedPreferences.getExecutionTime(context)
            interval_alarm_time = DateUtil.nowPlusSeconds(beaconExecutionTime)

        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconScanManager][setBeaconDetectIntervalAlarm] : " + e.message, e)
            // Same fallback as the detect alarm: 0 is passed to setDetectIntervalSchedule.
            interval_alarm_time = 0
        }

        BeaconDetectAlarmManager.getInstance().setDetectIntervalSchedule(context, interval_alarm_time)
    }



    /**
     * ビーコン検知のアラームを全削除
     */
    private fun removeBeaconDetectAlarm(context: Context) {
        LogUtil.logInfo("[PPBeaconScanManager][removeBeaconDetectAlarm]")
        // Only the detect and interval alarms are cancelled; a pending depart alarm stays in
        // place.
        BeaconDetectAlarmManager.getInstance().cancelBeaconAlarms(context)
    }

    /**
     * 離脱判定処理
     */
    private fun judgesBeaconDepart(context: Context){
        LogUtil.logInfo("[PPBeaconScanManager][judgesBeaconDepart]")
        BeaconSessionTask.flushVisits(context)
    }

    /**
     * 全ビーコンの離脱処理を実行する
     */
    private fun departAllBeacon(context: Context){
        LogUtil.logInfo("[PPBeaconScanManager][departAllBeacon]")
        BeaconSessionTask.sendCurrentVisits(context)
    }





    /**
     * ビーコン運用開始
     */
    fun startBeaconScan(context: Context): Boolean {

        // BLE端末_確認
        if(!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            // Without BLE support the method returns false before sessions or alarms are touched.
            return false
        }

        // BluetoothAdapter_取得
        val bluetoothAdapter: BluetoothAdapter = getBluetoothAdapter(context)

        // BluetoothAdapter_有効化判定
        if (!bluetoothAdapter.isEnabled) {

            // 端末のBluetoothがOffの場合
            // SessionからBeaconを削除
            departAllBeacon(context)
            // Beaconのアラーム全削除
            removeBeaconDetectAlarm(context)
            // With Bluetooth off, current visits are sent before the alarms are removed, and false
            // tells the caller that no scan started.
            return false
        }

        // From 500 up no alarm is set here. Below 500, the interval alarm is armed before the scan
        // starts and stays armed even if starting fails.
        val android_ver = PackageUtil.buildVersionNumber

        // 5.0未満の場合検知間隔を制御する
        if (android_ver < 500) {

            // インターバル処理
            setBeaconDetectIntervalAlarm(context)
        }

        // 検知処理開始
        return startBluetoothManager(context, bluetoothAdapter)
    }


    /**
     * BLE再起動
     */
    fun resumeBeaconScan(context: Context) {

        // Only the scanner used from 500 up is restarted; below that the call has no effect.
        val android_ver = PackageUtil.buildVersionNumber

        // Android5.0以上
        if (android_ver >= 500) {
            BeaconScanCallback.getInstance().restartBeaconScan(context)
        }
    }



    /**
     * ビーコン運用停止
     */
    fun stopBeaconScan(context: Context): Boolean {

        // Unlike the start paths, this sends all visits and clears the alarms without checking
        // whether Bluetooth is on, then stops the scanner and returns its result.
        LogUtil.logInfo("[PPBeaconScanManager][stopBeaconScan]")

        // SessionからBeaconを削除
        departAllBeacon(context)

        // Beaconのアラーム全削除
        removeBeaconDetectAlarm(context)

        // BluetoothAdapter_取得
        val bluetoothAdapter: BluetoothAdapter = getBluetoothAdapter(context)

        // 検知処理停止
        return stopBluetoothManager(bluetoothAdapter)
    }



    /**
     * 検知アラーム処理
     * ビーコン検知を開始
     */
    fun runDetectExecution(context: Context) {

        // BluetoothAdapter_取得
        val bluetoothAdapter: BluetoothAdapter = getBluetoothAdapter(context)

        // BluetoothAdapter_有効化判定
        if (!bluetoothAdapter.isEnabled) {

            // Bluetooth接続不可能(Off)の場合
            // SessionからBeaconを削除
            departAllBeacon(context)
            // Beaconのアラーム全削除
            removeBeaconDetectAlarm(context)
            return
        }

        // 検知処理開始
        val result = startBluetoothManager(context, bluetoothAdapter)

        // The interval alarm is re-armed only when the scan actually started. If starting fails
        // below 500, this method sets no further alarm.
        val android_ver = PackageUtil.buildVersionNumber

        // 成功？かつ 検知間隔管理
        if (result && android_ver < 500) {

            // インターバル処理(スキャンを再度セットする)
            setBeaconDetectIntervalAlarm(context)
        }
    }



    /**
     * インターバルアラーム処理
     * ビーコン検知を停止し離脱判定を行う
     */
    fun runDetectInterval(context: Context) {

        // BluetoothAdapter_取得
        val bluetoothAdapter: BluetoothAdapter = getBluetoothAdapter(context)

        // BluetoothAdapter_有効化判定
        if (!bluetoothAdapter.isEnabled) {

            LogUtil.logInfo("[PPBeaconScanManager][detectIntervalRun]bluetoothAdapter is not enable.")
            // SessionからBeaconを削除
            departAllBeacon(context)
            // Beaconのアラーム全削除
            removeBeaconDetectAlarm(context)
            return
        }

        // Callback取得＆検知停止
        val result = stopBluetoothManager(bluetoothAdapter)

        // If stopping fails, neither the next detect alarm nor the depart check runs.
        if (result) {

            val android_ver = PackageUtil.buildVersionNumber

            // 5.0未満の場合
            if (android_ver < 500) {
                // The next detect alarm is armed before visits are flushed, so it is already set
                // if the flush throws.
                setBeaconDetectExecutionAlarm(context)
            }

            // Beacon離脱判定
            judgesBeaconDepart(context)
        }
    }



    /**
     * 離脱判定アラーム処理
     * まだ離脱していないセッションが存在する場合に離脱判定アラームをセットする
     */
    fun runDepartExecution(context: Context) {

        LogUtil.logInfo("[PPBeaconScanManager][departExecutionRun] Depart処理実行開始.")

        // セッションがすべて離脱済みか判定
        if (BeaconSessionTask.isBeaconDeparted(context)) {

            LogUtil.logInfo("[PPBeaconScanManager][departExecutionRun] セッション全てDepart.")
            return
        }

        // セッション対象の離脱アラームをセットする
        BeaconDetectAlarmManager.getInstance().setDepartSchedule(context)
    }

    /**
     * BluetoothAdapterを取得する。
     * @param context
     * @return BluetoothAdapter
     */
    fun getBluetoothAdapter(context: Context): BluetoothAdapter {

        // Looked up anew on each call; nothing is cached, unlike the AlarmManager held in
        // BeaconDetectAlarmManager.
        val bluetoothManager : BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return bluetoothManager.adapter
    }
}
