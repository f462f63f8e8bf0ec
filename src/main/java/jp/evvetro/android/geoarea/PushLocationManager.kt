/*
 * Registers and removes background fused location updates, which are delivered as broadcasts to
 * PPScheduleReceiver through one shared PendingIntent. A single process-wide instance holds the
 * client, the cached request settings, an updating flag, the time of the last successful
 * registration and the latest RequestData. requestLocationUpdates stores the data and registers.
 * Its asynchronous completion callback marks updating and stamps the time, which
 * isAvailableLocation then treats as fresh for one minute. removeLocationUpdates clears updating
 * at once and resets the time only when the removal task succeeds. Failures are logged and
 * recorded as error logs, never rethrown.
 */
package jp.evvetro.android.geoarea

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.model.RequestData
import jp.evvetro.android.tasks.PPScheduleReceiver
import jp.evvetro.android.util.LogUtil

import kotlin.TypeCastException

/**
 * [Inside Pushのバックグランド時の位置情報取得・判定処理] マネージャークラス
 *
 */
internal class PushLocationManager private constructor() {

    /**
     * Created once and reused; later calls ignore the context they pass.
     */
    private var fusedClient: FusedLocationProviderClient? = null
    private var locationRequest: LocationRequest? = null
    /**
     * Set true only in a successful request callback. So two requests made before the first
     * callback runs both go ahead.
     */
    private var updating: Boolean = false
    /**
     * Epoch milliseconds of the last successful registration; 0 means none, or reset after
     * removal.
     */
    private var requestTime: Long = 0
    /**
     * Replaced on every request that passes the updating check, even if registration later fails.
     */
    private var insidePushData: RequestData? = null

    private fun initGoogleClient(context: Context) {
        LogUtil.logInfo("[PPInsidePushLocationManager][initGoogleClient]")
        if (fusedClient == null) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context)
        }
    }

    /**
     * Request and removal must build an equal intent, with the same component, action, package and
     * request code -585, so that removal matches the registration. FLAG_UPDATE_CURRENT reuses the
     * existing PendingIntent. FLAG_MUTABLE lets the location service add its results to the
     * broadcast.
     */
    private fun createPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = "jp.pp.android.inside.location.changed"
        intent.setPackage(context.packageName)
        return PendingIntent.getBroadcast(context, -585, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    fun removeLocationUpdates(context: Context) {
        LogUtil.logInfo("[PPInsidePushLocationManager][removeLocationUpdates]")
        // A missing location permission surfaces as SecurityException; each branch logs and
        // records the error instead of propagating it.
        try {
            initGoogleClient(context)
            if (fusedClient == null) {
                LogUtil.logInfo("[PPInsidePushLocationManager][removeLocationUpdates] mFusedLocationProviderClient is null.")
            } else {
                fusedClient?.removeLocationUpdates(createPendingIntent(context))?.addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful) {
                            LogUtil.logInfo("[PPInsidePushLocationManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続成功")
                            // リクエストタイムリセット
                            this@PushLocationManager.resetRequestTime()
                        } else {
                            val exception = task.exception
                            if (exception != null) {
                                LogUtil.logInfo("[PPInsidePushLocationManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗:" + exception.localizedMessage)
                            } else {
                                LogUtil.logInfo("[PPInsidePushLocationManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗")
                            }
                        }
                    }
                })
                // Cleared as soon as removal is scheduled, without waiting for the task to
                // complete, so a new request is accepted right away.
                updating = false
            }
        } catch (e: IllegalStateException) {
            LogUtil.logException("[PPInsidePushLocationManager][removeLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        } catch (e: SecurityException) {
            LogUtil.logException("[PPInsidePushLocationManager][removeLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        } catch (e: Exception) {
            LogUtil.logException("[PPInsidePushLocationManager][removeLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        }
    }

    fun requestLocationUpdates(context: Context, insidePushData: RequestData) {
        LogUtil.logInfo("[PPInsidePushLocationManager][requestLocationUpdates] mRequestTime : $requestTime")
        // Only a prior successful registration sets this flag, so a request is skipped only after
        // a registration has succeeded and no removal has been issued since.
        if (updating) {
            LogUtil.logInfo("[PPInsidePushLocationManager][requestLocationUpdates] 既に更新中のため処理終了")
            return
        }

        try {
            // Stored before registration, so getInsidePushData returns it even if the request
            // fails.
            this.insidePushData = insidePushData
            initGoogleClient(context)
            if (fusedClient == null) {
                LogUtil.logInfo("[PPInsidePushLocationManager][requestLocationUpdates] mFusedLocationProviderClient is null.")
            } else {
                fusedClient?.requestLocationUpdates(getLocationRequest(), createPendingIntent(context))?.addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful) {
                            LogUtil.logInfo("[PPInsidePushLocationManager][requestLocationUpdates][onComplete] 位置情報更新 接続成功")
                            updating = true
                            requestTime = System.currentTimeMillis()
                        } else {
                            val exception = task.exception
                            if (exception != null) {
                                LogUtil.logInfo("[PPInsidePushLocationManager][requestLocationUpdates][onComplete] 位置情報更新 接続失敗:" + exception.localizedMessage)
                            } else {
                                LogUtil.logInfo("[PPInsidePushLocationManager][requestLocationUpdates][onComplete] 位置情報更新 接続失敗")
                            }
                        }
                    }
                })
            }
        } catch (e: NullPointerException) {
            LogUtil.logException("[PPInsidePushLocationManager][requestLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        } catch (e: IllegalStateException) {
            LogUtil.logException("[PPInsidePushLocationManager][requestLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        } catch (e: SecurityException) {
            LogUtil.logException("[PPInsidePushLocationManager][requestLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        } catch (e: Exception) {
            LogUtil.logException("[PPInsidePushLocationManager][requestLocationUpdates] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        }

    }

    /**
     * Built lazily and cached, so every registration shares one set of settings: balanced power
     * accuracy, with 1000 ms as both the interval and the fastest interval.
     */
    private fun getLocationRequest(): LocationRequest {
        if (locationRequest == null) {
            this.locationRequest = LocationRequest.create()
            this.locationRequest!!.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            this.locationRequest!!.interval = 1000
            this.locationRequest!!.fastestInterval = 1000
        }
        return this.locationRequest!!
    }

    /**
     * True only within 60000 ms of a successful registration. For example, a registration at time
     * T gives true at T+59999 and false at T+60000; a reset time always gives false.
     */
    val isAvailableLocation: Boolean
        get() {
            if (0L == requestTime) {
                LogUtil.logInfo("[PPInsidePushLocationManager][isAvailableLocation] mRequestTime is 0.")
                return false
            }

            return System.currentTimeMillis() - requestTime < 60000L
        }

    fun getInsidePushData():RequestData? {
        return insidePushData
    }

    /**
     * Called after a successful removal, which makes isAvailableLocation false until the next
     * successful registration.
     */
    fun resetRequestTime() {
        requestTime = 0
    }

    companion object {
        /** SingletonInstance  */
        private var instance: PushLocationManager? = null

        /**
         * インスタンスを取得します.
         *
         * @return SDKインスタンス
         */
        @Synchronized
        fun getInstance(): PushLocationManager {
            // Synchronized, so concurrent first calls create a single instance, and every call
            // returns that same object.
            if (instance == null) {
                instance = PushLocationManager()
            }
            instance?.let {
                return it
            } ?: throw TypeCastException("null cannot be cast to non-null type jp.evvetro.android.geoarea.PPInsidePushLocationManager")
        }
    }

}
