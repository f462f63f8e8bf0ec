/*
 * Runs one short GPS capture per instance. startProcess checks the device location setting and the
 * fine-location permission, asks LocationManager for GPS updates at the fastest rate, and arms a
 * 10 s timer. The inner listener keeps the first fix, re-arms a 20 s timer, and saves the next fix
 * whose GPS time lies within 15 s of the device clock, then removes updates. Either that save or a
 * timer expiry ends the run through cleanUp, which sets the flag that isCleanedUp reports to
 * callers deciding whether a run is still active.
 */
package jp.evvetro.android.logger.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.LocationParamStore
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.logger.device.LocationSettings
import jp.evvetro.android.logger.logging.DebugLogger

class GpsOperator(mContext: Context?) {
    private val locationListener: GpsLocationListener = GpsLocationListener()
    private var locationManager: LocationManager? = null
    private var context:Context? = null
    private var cleanedUp: Boolean = false
    fun isCleanedUp(): Boolean {
        return cleanedUp
    }

    // ロケーション取得
    fun startProcess(): Boolean {
        DebugLogger.log("[PPLoggerLocationGPSOperator][startProcess] -- start --")

        if (null == context) {
            DebugLogger.log("[PPLoggerLocationGPSOperator][startProcess] Context is null.")
            return false
        }

        // デバイス設定のGPSがONになっていれば位置情報取得を設定
        if (LocationSettings.isLocationEnabled(context!!) && PackageUtil.hasPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                if (locationManager != null) {
                    // Zero minimum time and distance ask for every GPS fix; callbacks arrive on
                    // the calling thread's looper, so this has to run on a thread that has one.
                    locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
                    locationListener.startTimer(10000)
                }
            } catch (se: SecurityException) {
                DebugLogger.log("[PPLoggerLocationGPSOperator][startProcess] startProcess SecurityException : " + se.message)
                cleanUp()
                return false
            } catch (e: Exception) {
                DebugLogger.log("[PPLoggerLocationGPSOperator][startProcess] startProcess Exception : " + e.message)
                cleanUp()
                return false
            }

        } else {
            DebugLogger.log("[PPLoggerLocationGPSOperator][startProcess] ユーザーのGPS設定がOFF/パーミッション不許可のため位置取得処理を行わない")
            cleanUp()
            return false
        }
        DebugLogger.log("[PPLoggerLocationGPSOperator][startProcess] -- end --")
        return true
    }

    /**
     * Drops the references and marks the run finished but does not unregister the listener, so a
     * caller that registered must call removeUpdates first, as stopLocationUpdateAndTimer does.
     */
    private fun cleanUp() {
        DebugLogger.log("[PPLoggerLocationGPSOperator][cleanUp] ")
        this.context = null
        this.locationManager = null
        cleanedUp = true
    }

    private inner class GpsLocationListener : LocationListener {
        private var timer: Timer? = null
        private var firstLocation: Location? = null
        private var secondLocation: Location? = null
        private var startTime: Date? = null
        /**
         * Guards the timer field, which this listener's callbacks and the Timer thread running the
         * timeout task both touch.
         */
        private val lock = Any()

        private fun stopTimer() {
            DebugLogger.log("[PPLoggerLocationGPSOperator][stopTimer] GPS位置情報取得 タイマー停止")

            synchronized(lock) {
                if (timer != null) {
                    try {
                        timer!!.cancel()
                        timer!!.purge()
                        timer = null
                    } catch (e: Exception) {
                        DebugLogger.log("[PPLoggerLocationGPSOperator][stopTimer] Timer stop Error : " + e.message)
                    }

                }
            }
        }

        /**
         * Ends the run, reached from the timeout task or after a fix is saved. The stage message
         * is logged only when a timer is still set, which is the timeout path; the save path
         * arrives with the timer already stopped in onLocationChanged.
         */
        private fun stopLocationUpdateAndTimer() {
            DebugLogger.log("[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] タイマーの解除")
            var logMsg = "[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] "
            synchronized(lock) {
                if (timer != null) {
                    try {
                        timer!!.cancel()
                        timer!!.purge()
                        timer = null
                    } catch (e: Exception) {
                        DebugLogger.log("[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] Timer stop Error : " + e.message)
                    }


                    if (firstLocation == null) {
                        logMsg += "1回目のGPS位置情報取得でタイムアウト"
                    } else if (secondLocation == null) {
                        logMsg += "2回目のGPS位置情報取得でタイムアウト"
                    } else {
                        logMsg += "2回目のGPS Timeが規定値を超えているためタイムアウト"
                    }
                    DebugLogger.log(logMsg)
                }
            }

            try {
                if (locationManager != null) {
                    locationManager?.removeUpdates(this)
                    cleanUp()
                }
            } catch (e: Exception) {
                DebugLogger.log("[PPLoggerLocationGPSOperator][stopLocationUpdateAndTimer] removeUpdates Error : " + e.message)
                LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
            }

        }

        /**
         * Overwrites the timer field without cancelling the old one, so the caller must stop any
         * earlier timer first; startTime feeds the elapsed-time log in onLocationChanged.
         */
        fun startTimer(delay: Long) {
            DebugLogger.log("[PPLoggerLocationGPSOperator][startTimer] GPS位置情報取得 タイマー開始")

            synchronized(lock) {
                timer = Timer()
                startTime = Date()

                try {
                    this.timer!!.schedule(object : TimerTask() {
                        override fun run() {
                            DebugLogger.log("[PPLoggerLocationGPSOperator][startTimer] GPS位置情報取得 タイムアウト")
                            stopLocationUpdateAndTimer()
                        }
                    }, delay)
                } catch (e: Exception) {
                    DebugLogger.log("[PPLoggerLocationGPSOperator][startTimer] Timer start Error : " + e.message)
                }

            }
        }

        override fun onLocationChanged(location: Location?) {
            DebugLogger.log("[PPLoggerLocationGPSOperator][onLocationChanged] location: " + location)

            val TIME_LIMIT = 15 * 1000
            val nowTimeMsec = System.currentTimeMillis()

            // 2回GPS取得時のロケーションを保存
            if (firstLocation == null || location != null && nowTimeMsec - TIME_LIMIT <= location.time && location.time <= nowTimeMsec + TIME_LIMIT) {
                stopTimer()
            }

            if (location == null) {
                DebugLogger.log("[PPLoggerLocationGPSOperator][onLocationChanged] location is null.")
                return
            }

            val locationTime = location.time
            DebugLogger.log("[PPLoggerLocationGPSOperator][onLocationChanged] 位置情報データ GPS Time: $locationTime")
            DebugLogger.log("[PPLoggerLocationGPSOperator][onLocationChanged] 位置情報データ      now: $nowTimeMsec")
            DebugLogger.log("[PPLoggerLocationGPSOperator][onLocationChanged] 位置情報取得時間: " + (nowTimeMsec - startTime!!.time) + " (ms)")


            if (firstLocation == null) {
                firstLocation = location
                // The check above already stopped the 10 s timer because firstLocation was null,
                // so this 20 s timer replaces it rather than running alongside it.
                startTimer(20000)
            } else {
                secondLocation = location


                // Strict bounds here, so a fix exactly 15000 ms off stops the timer above but is
                // not saved; out-of-window fixes just overwrite secondLocation while the run keeps
                // waiting.
                if (nowTimeMsec - TIME_LIMIT < locationTime && locationTime < nowTimeMsec + TIME_LIMIT) {
                    // The fix is kept for the area log (FetchMeshTask).
                    context?.let { LocationParamStore.saveLocation(it, location.latitude, location.longitude, location.altitude, locationTime) }
                    // Saving comes first because cleanUp, reached through this call, nulls
                    // context.
                    stopLocationUpdateAndTimer()

                } else {
                    DebugLogger.log("[PPLoggerLocationGPSOperator][onLocationChanged] GPS Time と現在日時の差が規定値を超えているため、ログ収集対象外")
                }
            }


        }

        /**
         * Provider changes are only logged; the run goes on until a fix arrives or the timer
         * fires.
         */
        override fun onProviderDisabled(provider: String) {
            DebugLogger.log("[PPLoggerLocationGPSOperator][onProviderDisabled] provider: $provider")

        }

        override fun onProviderEnabled(provider: String) {
            DebugLogger.log("[PPLoggerLocationGPSOperator][onProviderEnabled] provider: $provider")
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            DebugLogger.log("[PPLoggerLocationGPSOperator][onStatusChanged] provider: $provider, status:$status, extras:$extras")
        }
    }

    companion object {}

    /**
     * Runs after the property initializers above, so these assignments replace their null
     * defaults.
     */
    init {
        this.context = mContext
        this.locationManager = mContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
}
