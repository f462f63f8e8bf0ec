/*
 * A single entry point for the host app to drive the SDK through static calls, usable from Java
 * through @JvmStatic. Each method either reads a persisted flag or value from a preferences store,
 * or forwards to PPSDKController or FcmManager. Every call is wrapped in try/catch. Any Exception
 * is logged through LogUtil and turned into a fallback, which is null, false or simply returning,
 * so SDK failures never reach the caller as exceptions. Start methods obtain the FcmManager from
 * the application context before handing control to the controller. The FCM callbacks are meant to
 * be forwarded from the app's own messaging service.
 */
package jp.evvetro.android

import android.app.Activity
import android.content.Context
import android.os.Build

import com.google.firebase.messaging.RemoteMessage

import jp.evvetro.android.control.PPSDKController
import jp.evvetro.android.tasks.FcmManager
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.util.LogUtil

object PPSDKManager {
    /**
     * Declared const, so Java and Kotlin callers can use these as compile-time constants, for
     * example as case labels when matching a permission result.
     */
    const val PERMISSION_LOCATION_REQUEST_CODE = 62301
    const val PERMISSION_STORAGE_REQUEST_CODE = 62302

    /**
     * デバイストークンの取得をします.
     */
    @JvmStatic
    fun getDeviceToken(context: Context): String? {
        return try {
            // Reads the stored FCM registration id rather than asking Firebase. A null result can
            // come either from the store or from the catch below, and callers cannot tell which.
            CommonSharedPreferences.getFcmRegistrationId(context);
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][getDeviceToken]: " + e.message, e);
            null;
        }
    }
    /**
     * PPUUIDの取得をします.
     */
    @JvmStatic
    fun getPPUUID(context: Context): String? {
        return try {
            // The PPUUID is read through the controller singleton, not directly from a preferences
            // class as the neighbouring getters do.
            PPSDKController.getInstance().getSharedPreferenceValue(context);
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][getPPUUID]: " + e.message, e);
            null;
        }
    }
    /**
     * 通知設定状況を取得をします.
     */
    @JvmStatic
    fun isActiveNotification(context: Context): Boolean {
        return try {
            // If the read fails, notifications are reported as off, so a storage error looks the
            // same as a user who disabled them.
            PPSettingsSharedPreferences.isActiveNotification(context);
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][isActiveNotification]: " + e.message, e);
            false;
        }
    }
    /**
     * ビーコン稼働中か否かを取得します.<br>
     * （true: 稼働中, false: 停止）<br>
     */
    @JvmStatic
    fun isBeaconStarted(context: Context): Boolean {
        return try {
            // This and the following status getters only report persisted flags from
            // PermissionPreferences. A failure returns false, the same answer as "stopped".
            PermissionPreferences.isBeaconStarted(context);
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][isBeaconStarted]: " + e.message, e);
            false;
        }
    }
    /**
     * ジオエリア稼働中か否かを取得します.<br>
     * （true: 稼働中, false: 停止）<br>
     */
    @JvmStatic
    fun isGeoAreaStarted(context: Context): Boolean {
        return try {
            PermissionPreferences.isGeoareaStarted(context);
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][isGeoAreaStarted]: " + e.message, e);
            false;
        }
    }
    /**
     * サービス稼働中か否かを取得します.<br>
     * （true: 稼働中, false: 停止）<br>
     */
    @JvmStatic
    fun isServiceStarted(context: Context): Boolean {
        return try {
            PermissionPreferences.isServiceStarted(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][isServiceStarted]: " + e.message, e);
            false;
        }
    }
    /**
     * WIFI稼働中か否かを取得します.<br>
     * （true: 稼働中, false: 停止）<br>
     */
    @Deprecated(message = "PPSDK ver.1.21.00以降 WiFi検知は非推奨機能")
    @JvmStatic
    fun isWifiStarted(context: Context): Boolean {
        return try {
            PermissionPreferences.isWifiStarted(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][isWifiStarted]: " + e.message, e);
            false;
        }
    }
    /**
     * メッセージ削除時のメソッドコールバック(FCM用)<br>
     * ログ出力のみ行います.
     */
    @JvmStatic
    fun onDeletedMessages() {
        try {
            // The only work here is logging, and the try guards against the logger itself
            // throwing.
            LogUtil.logInfo("[PPSDKManager][onDeletedMessages]")
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][onDeletedMessages]: " + e.message, e);
        }
    }
    /**
     * メッセージ受信のメソッドコールバック(FCM用)<br>
     * {@link FirebaseMessagingService} を拡張したクラスのonMessageReceivedから呼び出してください。<br>
     */
    @JvmStatic
    fun onMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        try {
            // The manager is looked up with whatever context the service passes. The message is
            // handed over as is, and any Exception during handling is logged, not rethrown.
            FcmManager.getManager(context).onMessageReceived(remoteMessage);
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][onMessageReceived]: " + e.message, e);
        }
    }
    /**
     * メッセージ送信時のメソッドコールバック(FCM用)<br>
     * ログ出力のみ行います.
     *
     * @param s onMessageSentの引数
     */
    @JvmStatic
    fun onMessageSent(s: String) {
        try {
            LogUtil.logInfo("[PPSDKManager][onMessageSent]:$s")
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][onMessageSent]: " + e.message, e);
        }
    }
    /**
     * メッセージ送信エラーがあった場合のメソッドコールバック(FCM用)
     *
     * @param s onSendErrorの引数
     * @param e 送信エラーの例外
     */
    @JvmStatic
    fun onSendError(s: String, e: Exception) {
        try {
            // Both the string from the FCM callback and the error's message go into one log line.
            // The catch below still attaches the original send error e, not the logging failure.
            LogUtil.logException("[PPSDKManager][onSendError]:$s, e:${e.message}", e)
        } catch (ex: Exception) {
            LogUtil.logException("[PPSDKManager][onSendError]: " + ex.message, e);
        }
    }
    /**
     * トークンの更新があった場合に呼び出されるメソッドコールバック(FCM用)<br>
     */
    @JvmStatic
    fun onTokenRefresh(context: Context) {
        try {
            // Unlike the start methods, the manager here is obtained from the given context, not
            // from its application context.
            FcmManager.getManager(context).onTokenRefresh();
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][onTokenRefresh]: " + e.message, e);
        }
    }
    /**
     * 特定のタグと一致するイベントのプッシュ通知を強制的に送信します<br>
     *
     * @param context                 The current context.
     * @param ppTagInf                ppTagInf
     * @param ppNotificationListener  PPNotificationListenerのインプリメントオブジェクト
     */
    @JvmStatic
    fun sendTagNotification(context: Context, ppTagInf: PPTagInf, ppNotificationListener: PPNotificationListener) {
        try {
            LogUtil.logInfo("[PPSDKManager][sendTagNotification]")
            // The outcome is delivered to ppNotificationListener by the controller. This method
            // returns nothing and swallows any Exception thrown while dispatching.
            PPSDKController.getInstance().sendTagNotificationControl(context, ppTagInf,ppNotificationListener)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][sendTagNotification]: " + e.message, e);
        }
    }
    /**
     * SDKを起動します.<br>
     * @param activity アクティビティ
     * @param appId PPSDKアプリケーションID
     * @param ppSDKManagerListener {@link PPSDKManagerListener}
     */
    @JvmStatic
    private fun serviceStart(activity: Activity, appId: String ,ppSDKManagerListener: PPSDKManagerListener) {
        try {
            val applicationContext = activity.applicationContext
            // FCMの初期化
            FcmManager.getManager(applicationContext)
            PPSDKController.getInstance().serviceStartFromOutside(activity, appId, ppSDKManagerListener)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][serviceStartWithAppId(Context)]: {${e.message}", e);
        }
    }
    /**
     * PPSDKアプリケーションIDを渡して、SDKを起動します.<br>
     * @param activity コンテキスト
     * @param appId PPSDKアプリケーションID
     * @param ppSDKManagerListener {@link PPSDKManagerListener}
     */
    @JvmStatic
    fun serviceStartWithAppId(activity: Activity, appId: String, ppSDKManagerListener: PPSDKManagerListener) {
        try {
            // With both overloads present, Kotlin and Java pick this one only when the argument's
            // static type is Activity. An Activity held in a Context variable goes to the overload
            // below, which calls startPPSDKService instead of serviceStartControl.
            val applicationContext = activity.applicationContext
            // FCMの初期化
            FcmManager.getManager(applicationContext);
            // PPSDK コントロールクラスの本体

            PPSDKController.getInstance().serviceStartControl(
                activity,
                appId,
                ppSDKManagerListener
            )
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][serviceStartWithAppId(Activity)]: " + e.message, e);
        }
    }
    /**
     * PPSDKアプリケーションIDを渡して、SDKを起動します.<br>
     * @param context コンテキスト
     * @param appId PPSDKアプリケーションID
     * @param ppSDKManagerListener {@link PPSDKManagerListener}
     */
    @JvmStatic
    fun serviceStartWithAppId(context: Context, appId: String, ppSDKManagerListener: PPSDKManagerListener) {
        try {
            // The application context is used only for FcmManager, while the controller receives
            // the caller's original context.
            val applicationContext = context.applicationContext;
            // FCMの初期化
            FcmManager.getManager(applicationContext);
            // PPSDK コントロールクラスの本体
            PPSDKController.getInstance().startPPSDKService(
                context,
                appId,
                ppSDKManagerListener
            )
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][serviceStartWithAppId(Context)]: " + e.message, e);
        }
    }
    /**
     * SDKを停止します.<br>
     *
     * @param context コンテキスト
     */
    @JvmStatic
    fun serviceStop(context: Context) {
        try {
            // Stopping goes only through the controller. Nothing here touches FcmManager or the
            // permission flags.
            PPSDKController.getInstance().stopPPSDKService(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][serviceStop]: " + e.message, e);
        }
    }
    /**
     * ビーコン検出開始をします<br>
     *
     * @param context これはAPIで扱うコンテキストです。
     */
    @JvmStatic
    fun startBeaconDetection(context: Context) {
        try {
            // Unlike geofence monitoring, no PPSDK start-permission check happens here, so any
            // gating is up to the controller.
            PPSDKController.getInstance().startBeaconDetectionControl(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][startBeaconDetection]: " + e.message, e);
        }
    }
    /**
     * ジオエリア監視開始をします<br>
     * PPSDKサービス起動許可がない場合は何もしません。<br>
     * 起動許可がある場合は、ジオエリアの起動許可を記録してから監視を開始します。<br>
     */
    @JvmStatic
    fun startGeofenceMonitoring(context: Context) {
        try {
            if (!PermissionPreferences.isStartPermissionsPpsdk(context)) {
                LogUtil.logInfo("[PPSDKManager][startGeofenceMonitoring] PPSDKサービス起動許可がないため、外部検知開始を停止: ジオエリア")
                return
            }
            // The flag is written before monitoring starts. If innerStartGeofenceMonitoring then
            // throws, the flag stays true and the exception is only logged.
            PermissionPreferences.setStartPermissionsGeoarea(context, true)
            PPSDKController.getInstance().innerStartGeofenceMonitoring(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][startGeofenceMonitoring]: " + e.message, e);
        }
    }

    /**
     * WI-FI検出開始をします<br>
     * Android8.0以上では何もしません。<br>
     *
     * @param context コンテキスト
     */
    @Deprecated(message = "PPSDK ver.1.21.00以降 WiFi検知は非推奨機能")
    @JvmStatic
    fun startWifiDetection(context: Context) {
        try {
            // API level 26 is Android 8.0. Example: on API 25 the call reaches the controller,
            // while on API 26 or above it logs and returns without doing anything.
            if (Build.VERSION.SDK_INT >= 26) {
                LogUtil.logInfo("[PPSDKManager][startWifiDetection] Android8.0以上ではWifi検知機能は使用できないため起動不可.")
                return
            }
            PPSDKController.getInstance().startWifiDetectionControl(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][startWifiDetection]: " + e.message, e);
        }
    }
    /**
     * ビーコン停止をします
     */
    @JvmStatic
    fun stopBeaconDetection(context: Context) {
        try {
            PPSDKController.getInstance().stopBeaconDetectionControl(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][stopBeaconDetection]: " + e.message, e);
        }
    }
    /**
     * ジオエリア監視停止をします
     */
    @JvmStatic
    fun stopGeofenceMonitoring(context: Context) {
        try {
            // Only the controller is called, so the geoarea permission flag set by
            // startGeofenceMonitoring is left as it was.
            PPSDKController.getInstance().stopGeofenceMonitoringControl(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][stopGeofenceMonitoring]: " + e.message, e);
        }
    }


    /**
     * WI-FI停止をします
     *
     * Android8.0以上では何もしません。
     */
    @Deprecated(message = "PPSDK ver.1.21.00以降 WiFi検知は非推奨機能")
    @JvmStatic
    fun stopWifiDetection(context: Context) {
        try {
            // This uses the same API 26 cutoff as startWifiDetection, so on Android 8.0 and above
            // start and stop are both no-ops.
            if (Build.VERSION.SDK_INT >= 26) {
                LogUtil.logInfo("[PPSDKManager][stopWifiDetection] Android8.0以上ではWifi検知機能は使用できないため何もしない.")
                return
            }
            PPSDKController.getInstance().stopWifiDetectionControl(context)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][stopWifiDetection]: " + e.message, e);
        }
    }

    /**
     * 指定したBSSIDのWI-FIに関するアプリ通知を呼び出します.<br>
     * @param context コンテキスト
     * @param bssid WI-FIのBSSID
     * @param listener {@link PPSDKManagerListener}
     */
    @Deprecated(message = "PPSDK ver.1.21.00以降 WiFi検知は非推奨機能")
    @JvmStatic
    fun callNotificationForWifi(context: Context, bssid: String, listener: PPSDKManagerListener) {
        try {
            // Unlike start and stop, this has no API-level check and always forwards to the
            // controller.
            PPSDKController.getInstance().callNotificationForWifiControl(context, bssid, listener)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][callNotificationForWifi]: " + e.message, e);
        }
    }

    /**
     * アプリ通知がクリックされたことをSDKに伝えます
     * @param context コンテキスト
     * @param noticeId 通知ID
     * @param listener {@link PPSDKClickUserAppNotificationListener}
     */
    @JvmStatic
      fun didClickUserAppNotification (context: Context, noticeId: String, listener: PPSDKClickUserAppNotificationListener) {
        try {
            // The click is forwarded with its notice id, and the result is reported through the
            // listener by the controller.
            PPSDKController.getInstance().doClickAppUserNotification(context, noticeId, listener)
        } catch (e: Exception) {
            LogUtil.logException("[PPSDKManager][didClickUserAppNotification]: " + e.message, e);
        }
    }
}
