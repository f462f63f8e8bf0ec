/*
 * Keeps one process-wide WifiState and starts or stops the background Wi-Fi scan service from it.
 * The state is built on first use from whatever Context the caller passes. The setters and the
 * alarm hook change that state, then restart the service only while detection is enabled.
 * startDetect and stopDetect flip the enabled flag. On Android 8.0 and above the service is never
 * started, so every start attempt returns false.
 */
package jp.evvetro.android.wifi

import android.content.Context
import android.content.Intent
import android.os.Build
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.session.SessionManager
import jp.evvetro.android.session.SessionType
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.wifi.service.PPWifiScanService

class PPWifiManager {

    /**
     * Stays null until the first public call; each public method runs ensureState first, which is
     * why the later state!! accesses cannot fail.
     */
    private var state: WifiState? = null


    companion object {
        fun getInstance(): PPWifiManager {
            return instance
        }

        private val instance = PPWifiManager()
    }

    /**
     * Returns true only when startService hands back a non-null component. It returns false on
     * Android 8.0+, on a null component, or on a SecurityException, which is logged rather than
     * rethrown.
     */
    private fun startUpdateService(context: Context, command: String?): Boolean {
        var success = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LogUtil.logInfo("[PPWifiManager][tryStartUpdateService] Android8.0以上ではWifi検知機能は使用できないためサービススタートしない.")
                return false
            } else {
                val intent = Intent(context.applicationContext, PPWifiScanService::class.java)
                // A null command starts the service with no extra, which is what the plain restart
                // paths use.
                if (command != null) {
                    intent.putExtra("command", command)
                }
                val componentName = context.startService(intent)
                if (componentName != null) {
                    LogUtil.logInfo("[PPWifiManager][tryStartUpdateService] started service: " + componentName)
                    success = true
                }
            }
        } catch (e: SecurityException) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
            LogUtil.logInfo("[PPWifiManager][tryStartUpdateService] SecurityException:" + e)
        }

        return success
    }

    /**
     * Builds the state only once, so later Contexts are ignored and preferences are read only at
     * that first call.
     */
    private fun ensureState(context: Context) {
        if (state == null) {
            state = WifiState(context)
        }
    }

    fun getState(context: Context): WifiState? {
        ensureState(context)
        return state
    }

    fun setLastScanTime(context: Context, lastScanTime: Int) {
        ensureState(context)
        // The Int is widened to Long. While detection is disabled the value is only stored and no
        // service start is attempted.
        state!!.lastScanTime = lastScanTime.toLong()
        if (state!!.isEnabled) {
            startUpdateService(context, null)
        }
    }

    fun setScanInterval(context: Context, scanInterval: Int) {
        ensureState(context)
        state!!.scanInterval = scanInterval.toLong()
        if (state!!.isEnabled) {
            startUpdateService(context, null)
        }
    }

    /**
     * The flag is set before the start attempt, so it stays true even when the start fails. Later
     * setters and alarms will then keep trying to start the service.
     */
    fun startDetect(context: Context): Boolean {
        ensureState(context)
        state!!.isEnabled = true
        val result = startUpdateService(context, null)
        return result
    }

    fun restartIfEnabled(context: Context) {
        ensureState(context)
        if (state!!.isEnabled) {
            startUpdateService(context, null)
        }
    }

    /**
     * Does nothing while disabled; otherwise it tags the start intent with the command extra
     * "process_on_alarm_time_event".
     */
    fun onAlarmTime(context: Context) {
        ensureState(context)
        if (state!!.isEnabled) {
            startUpdateService(
                context,
                "process_on_alarm_time_event"
            )
        }
    }

    /**
     * Disables detection and clears WIFI sessions before stopping the service.
     */
    fun stopDetect(context: Context): Boolean {
        ensureState(context)
        state!!.isEnabled = false
        SessionManager.getInstance()
            .clearSessions(context, SessionType.WIFI)


        var success = false
        try {
            // componentName holds stopService's Boolean result. Success is reported whenever no
            // SecurityException is thrown, even if no service was running.
            val componentName =
                context.stopService(Intent(context.applicationContext, PPWifiScanService::class.java))
            LogUtil.logInfo("PPWifiManager#startWifiDetect started service result:" + componentName)
            success = true
        } catch (e: SecurityException) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
            LogUtil.logInfo("PPWifiManager#startWifiDetect SecurityException:" + e)
        }

        return success
    }

}
