package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.scan.BeaconScanManager
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.AlarmPrefs

/**
 * Tasks that run the Beacon detection
 */
object BeaconDetectTask {

    /** Callers reach the object as BeaconDetectTask.instance. */
    val instance get() = this

    /**
     * Used only by runDepartCheck; the other methods take no lock.
     */
    private val detectLock = Any()

    /**
     * Start the Beacon detection
     *
     * @param context Application Context
     * @return process result
     */
    fun startBeaconDetect(context: Context): Boolean {
        LogUtil.logInfo("[PPBeaconDetectTask][startBeaconDetect]")
        var isDetectTaskStartFlag = false
        // Each call uses its own BeaconScanManager. Returns false if the scan throws, after
        // writing an error log.
        val beaconScanManager = BeaconScanManager()
        try {
            isDetectTaskStartFlag = beaconScanManager.startBeaconScan(context)
        } catch (e: Exception) {
            val defError = ExceptionConverter.fromThrowable(e)
            LogCreateHandler.createErrorLog(context, defError)
        }

        return isDetectTaskStartFlag
    }

    /**
     * Stop the Beacon scan
     *
     * @param context Application Context
     * @return process result
     */
    fun checkBeaconDetect(context: Context): Boolean {
        val beaconScanManager = BeaconScanManager()
        var isCheckFlag = false
        try {
            // Calls stopBeaconScan; an exception is logged and reported as false.
            isCheckFlag = beaconScanManager.stopBeaconScan(context)
        } catch (e: Exception) {
            val defError = ExceptionConverter.fromThrowable(e)
            LogCreateHandler.createErrorLog(context, defError)
        }

        return isCheckFlag
    }

    /**
     * Run the detection execution
     *
     * @param context Application Context
     */
    fun stopBeaconDetect(context: Context) {
        val beaconScanManager = BeaconScanManager()
        try {
            // Calls runDetectExecution; exceptions go to the error log and are not rethrown.
            beaconScanManager.runDetectExecution(context)
        } catch (e: Exception) {
            val defError = ExceptionConverter.fromThrowable(e)
            LogCreateHandler.createErrorLog(context, defError)
        }

    }

    /**
     * Run the detection interval
     *
     * @param context Application Context
     */
    fun resumeBeaconDetect(context: Context) {
        val beaconScanManager = BeaconScanManager()
        try {
            // Calls runDetectInterval; exceptions go to the error log and are not rethrown.
            beaconScanManager.runDetectInterval(context)
        } catch (e: Exception) {
            val defError =
                ExceptionConverter.fromThrowable(e)
            LogCreateHandler.createErrorLog(context, defError)
        }

    }

    /**
     * Depart judgment and registration, skipped when the depart alarm is already registered
     *
     * @param context Application Context
     */
    fun runDepartCheck(context: Context) {
        try {
            // The flag check and the depart execution share one lock, so concurrent calls run one
            // after the other; the early return releases it.
            synchronized(detectLock) {
                if (AlarmPrefs.getBeaconDepartAlarmFlag(context)) {
                    LogUtil.logInfo("[PPBeaconDetectTask][departExecutionRun] アラーム登録済のため、Depart判定・登録処理を行わない.")
                    return
                }

                val beaconScanManager = BeaconScanManager()
                beaconScanManager.runDepartExecution(context)
            }
        } catch (e: Exception) {
            val defError =
                ExceptionConverter.fromThrowable(e)
            LogCreateHandler.createErrorLog(context, defError)
        }
    }
}
