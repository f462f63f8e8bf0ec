/*
 * Process-wide singleton around the fused location client that registers balanced-power location
 * updates every 5 minutes, delivered as a broadcast to PPScheduleReceiver. startPolling
 * re-registers only when the stored registration time is missing, lies in the future, or is more
 * than 30 minutes old, and a successful registration stores a new time. stopPolling unregisters
 * only when the remote-stop flag is set or the service is not started, and then clears the stored
 * time so the next startPolling registers again. The in-memory polling flag stops
 * requestLocationUpdates from registering twice until removeLocationUpdates clears it.
 */
package jp.evvetro.android.geoarea

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.PPScheduleReceiver
import jp.evvetro.android.util.LogUtil
import java.util.Date

internal class LocationPollingManager private constructor(context: Context) {
    /**
     * Set once in init from the constructor argument and kept for the lifetime of the singleton.
     */
    private var context: Context? = null
    private var locationRequest: LocationRequest? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var polling: Boolean = false

    /**
     * Built on first use and cached afterwards. interval and fastestInterval are both 300000 ms (5
     * minutes), so updates are not delivered more often than that.
     */
    private val locationRequestForStart: LocationRequest
        get() {
            if (locationRequest == null) {
                val priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                // 5分間隔
                val pollingTime = 300000L
                locationRequest = LocationRequest.create().apply {
                    this.priority = priority
                    this.interval = pollingTime
                    this.fastestInterval = pollingTime
                }
            }
            return locationRequest!!
        }

    /**
     * Rebuilt on each access, but the same receiver, action, package and request code -555 produce
     * a matching PendingIntent, so removeLocationUpdates cancels the one that was registered.
     * FLAG_MUTABLE lets the location service attach its result to the intent.
     */
    private val pendingIntent: PendingIntent
        get() {
            val intent = Intent(context, PPScheduleReceiver::class.java).apply {
                action = "jp.pp.android.location.changed"
                setPackage(context!!.packageName)
            }
            return PendingIntent.getBroadcast(context, -555, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        }

    /**
     * Example: requestTime 1000000 and currentTime 2900000 give 1000000 + 1800000 = 2800000 <
     * 2900000, so it restarts. With a null context it stays false.
     */
    private val isRestartPollingEnable: Boolean
        get() {
            var isRestart = false
            context?.run {
                val currentTime = Date().time
                val requestTime = LogsSharedPreferences.getRequestLocationUpdatesTime(this)
                LogUtil.logInfo("[PPLocationServicesManager][isRestartPollingEnable] currentTime:$currentTime, lastRequestTime:$requestTime")

                // 未設定、時刻の逆転、または前回設定から30分経過した場合に再起動する
                if (0L == requestTime || currentTime < requestTime || requestTime + 1800000L < currentTime) {
                    isRestart = true
                }
            }
            return isRestart
        }

    init {
        LogUtil.logInfo("[PPLocationServicesManager] コンストラクタ.")
        if (this.context == null) {
            this.context = context
        }
        initGoogleClient()
    }

    companion object {
        private var instance: LocationPollingManager? = null

        /**
         * Only the first caller's context is used; later calls return the existing instance and
         * ignore the context they pass.
         */
        fun getInstance(context: Context): jp.evvetro.android.geoarea.LocationPollingManager {
            return synchronized(this) {
                if (instance == null) {
                    instance = LocationPollingManager(context)
                }
                instance as LocationPollingManager
            }
        }
    }

    /**
     * Creates the client at most once; does nothing if it already exists or the context is null.
     */
    private fun initGoogleClient() {
        LogUtil.logInfo("[PPLocationServicesManager][initGoogleClient]")
        val context = context
        if (context == null) {
            LogUtil.logInfo("[PPLocationServicesManager][initGoogleClient] context is null.")
            return
        }
        if (fusedLocationClient == null)
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Returns at once while polling is set, so startPolling must call removeLocationUpdates first
     * to clear the flag.
     */
    private fun requestLocationUpdates() {
        if (polling) return
        try {
            initGoogleClient()
            val fusedLocationClient = fusedLocationClient
            if (fusedLocationClient == null) {
                LogUtil.logInfo("[PPLocationServicesManager][updateLastKnownLocation] mFusedLocationProviderClient is null.")
                return
            }
            fusedLocationClient
                    .requestLocationUpdates(locationRequestForStart, pendingIntent)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            LogUtil.logInfo("[PPLocationServicesManager][updateLastKnownLocation][onComplete] 位置情報更新 接続成功")
                            // 位置情報更新設定が成功した日時を保持する
                            val context = context!!
                            val currentTime = Date().time
                            LogsSharedPreferences.setRequestLocationUpdatesTime(context, currentTime)
                        } else {
                            task.exception?.let {
                                LogUtil.logInfo("[PPLocationServicesManager][updateLastKnownLocation][onComplete] 位置情報更新 接続失敗:" + it.localizedMessage)
                            } ?: LogUtil.logInfo("[PPLocationServicesManager][updateLastKnownLocation][onComplete] 位置情報更新 接続失敗")
                        }
                    }
            // Set as soon as the request is issued, before the completion listener reports success
            // or failure.
            polling = true
        } catch (ex: Exception) {
            LogUtil.logException("[PPLocationServicesManager][updateLastKnownLocation] : " + ex.message, ex)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(ex))
        }

    }

    private fun removeLocationUpdates() {
        try {
            initGoogleClient()
            val fusedLocationClient = fusedLocationClient
            if (fusedLocationClient == null) {
                LogUtil.logInfo("[PPLocationServicesManager][removeLocationUpdates] mFusedLocationProviderClient is null.")
                return
            }
            // RemovalCallback only logs the outcome. polling is cleared straight away, whether or
            // not the removal later succeeds.
            fusedLocationClient.removeLocationUpdates(pendingIntent)
                    .addOnCompleteListener(RemovalCallback)
            polling = false
        } catch (ex: Exception) {
            LogUtil.logException("[PPLocationServicesManager][removeLocationUpdates] : " + ex.message, ex)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(ex))
        }
    }

    /**
     * 位置情報更新処理を開始する
     */
    fun startPolling() {
        LogUtil.logInfo("[PPLocationServicesManager][startPolling]")
        // 位置情報更新処理再起動を判定する
        if (isRestartPollingEnable) {
            LogUtil.logInfo("[PPLocationServicesManager][startPolling] 位置情報更新ポーリングを再起動")
            // The order matters: removing first clears polling, which would otherwise make
            // requestLocationUpdates return without registering.
            removeLocationUpdates()
            requestLocationUpdates()
        } else {
            LogUtil.logInfo("[PPLocationServicesManager][startPolling] 位置情報更新ポーリングを再起動しない")
        }
    }

    /**
     * 位置情報更新処理を停止する
     */
    fun stopPolling() {
        LogUtil.logInfo("[PPLocationServicesManager][stopPolling] 位置情報更新ポーリングを停止.")
        // SDK停止 or リモート全停止してからLocationUpdatesを停止する
        val createContext = context
        if (createContext == null) {
            LogUtil.logInfo("[PPLocationServicesManager][stopPolling] Contextがnullのため、処理終了.")
            return
        }
        // Removal goes ahead when the remote-stop flag is set, or when it is not set and the
        // service is not started. Otherwise updates keep running.
        if (!PermissionPreferences.isRemoteStopPpsdk(createContext)) {
            if (PermissionPreferences.isServiceStarted(createContext)) {
                LogUtil.logInfo("[PPLocationServicesManager][stopPolling] リモート全停止 or SDK停止中ではないため、停止しない.")
                return
            }
        }

        LogUtil.logInfo("[PPLocationServicesManager][stopPolling] リモート全停止 or SDK停止中のため、停止.")
        removeLocationUpdates()
        // 停止後に位置情報更新設定の日時をクリアする
        LogsSharedPreferences.removeRequestLocationUpdatesTime(createContext)
    }

}
