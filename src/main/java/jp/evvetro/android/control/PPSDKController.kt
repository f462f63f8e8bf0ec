/*
 * Routes SDK start and stop requests, beacon, Wi-Fi and geo-area detection, notification clicks
 * and tag notifications to the controllers that do the work. Most entry points first read or write
 * flags in PermissionPreferences. They then wrap the real call in a Runnable that catches and logs
 * its own exceptions, and post it to one of the PPMainHandlerThreadTask threads. A public
 * "control" method usually sets a start flag and calls its "inner" method, which checks the flags
 * again before posting, so the inner methods can also be called on their own. The two Activity
 * entry points ask for any missing runtime permissions. serviceStartFromOutside also starts a
 * daemon timer that polls every 5 seconds for about 300 seconds until fine location is granted,
 * then starts location and the permitted detections. One eagerly created instance is shared
 * through getInstance, and its only mutable state is the three timer fields.
 */
package jp.evvetro.android.control

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Timer
import java.util.TimerTask
import jp.evvetro.android.PPNotificationListener
import jp.evvetro.android.PPSDKClickUserAppNotificationListener
import jp.evvetro.android.PPSDKManagerListener
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.beacon.db.NotificationDataOperator
import jp.evvetro.android.sender.ClickUserAppNotificationListenerSender
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.PPLogger
import jp.evvetro.android.tasks.FcmManager
import jp.evvetro.android.tasks.PPAppConfigManager
import jp.evvetro.android.tasks.PPMainHandlerThreadTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.GeoAreaUtil
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.util.PhoneNumberUtil
import jp.evvetro.android.util.WakeLockUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences

/**
 * PP SDK 呼び出しControllerクラス.
 */
internal class PPSDKController private constructor() {

    /** 権限許可後処理タイマー. */
    private var permissionTimer: Timer? = null

    /** 権限許可後処理タイマータスク. */
    private var permissionTask: PermissionProcessTimerTask? = null

    /** 権限許可様処理開始時間. */
    private var permissionStartTime: Long = 0

    /**
     * SDK起動要求をもとにPPSDKサービス起動のためのコントローラ(Activity).
     * 不足パーミッションがある場合は権限要求のみ行い、サービス起動は行わない.
     *
     * @param activity Activityオブジェクト
     * @param appId    アプリID
     * @param ppSDKManagerListener PPSDKManagerListener
     */
    fun serviceStartControl(activity: Activity, appId: String,
                            ppSDKManagerListener: PPSDKManagerListener) {
        // Either asks for missing permissions and returns without starting, or falls through to
        // startPPSDKService. The request branch runs when the service was never started on API
        // 23+, or whenever PackageUtil.isAppStateChanged is true: && binds tighter than ||, so an
        // app-state change alone is enough even below API 23.
        LogUtil.logInfo("[PPSDKController][serviceStartControl] SDK起動処理(Activity)")

        // The application context is used for every check and for the service start, and the
        // Activity itself is passed only to requestPermissions.
        val context = activity.applicationContext
        // SDK未起動 かつ 6系以上 の場合 or アプリ状態(target/Manifest)に変更がある場合
        if(PermissionPreferences.isServiceStarted(context) == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            || PackageUtil.isAppStateChanged(context) == true) {

            // Any exception in this block is logged by the catch below, and execution then goes on
            // to startPPSDKService as if all permissions were granted.
            try {
                // 要求パーミッションリスト
                val permissionList = ArrayList<String>()

                // ストレージ権限不要の指定がない かつ Android 10未満の場合
                if(AppMeta.isNoStoragePermission(context) == false && Build.VERSION.SDK_INT < 29) {

                    // 権限チェック(ストレージ)
                    val hasStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    // Storage is checked only below API 29 and only when
                    // AppMeta.isNoStoragePermission is false, so on API 29+ the list can hold at
                    // most the two location permissions.
                    LogUtil.logInfo("[PPSDKController][serviceStartControl] checkSelfPermission(WRITE_EXTERNAL_STORAGE) : " + hasStoragePermission)
                    if (hasStoragePermission == PackageManager.PERMISSION_DENIED) {
                        // ストレージ権限許可
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }

                // 権限チェック(位置情報)
                val hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                // Fine location is checked on every API level that reaches this block, and a
                // denied result adds it to the request list.
                LogUtil.logInfo("[PPSDKController][serviceStartControl] checkSelfPermission(ACCESS_FINE_LOCATION) : " + hasLocationPermission)
                if (hasLocationPermission == PackageManager.PERMISSION_DENIED) {
                    // 位置情報権限許可
                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }

                // Android 10以上の場合
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 権限チェック(バックグランド位置情報)
                    val hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    // Background location is checked only on API 29 (Q) and above.
                    LogUtil.logInfo("[PPSDKController][serviceStartControl] checkSelfPermission(ACCESS_BACKGROUND_LOCATION) : " + hasBackgroundLocationPermission)
                    if (hasBackgroundLocationPermission == PackageManager.PERMISSION_DENIED) {
                        // バックグランド位置情報権限許可
                        permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                }

                // アプリのターゲットSDKバージョンを保存
                CommonSharedPreferences.setAppTargetSdkVersion(context, PackageUtil.getTargetSdkVersion(context))
                // アプリのマニフェストに、ACCESS_BACKGROUND_LOCATIONパーミッション存在を保存
                CommonSharedPreferences.setBackgroundPermissionManifestExistFlag(context, PackageUtil
                        .isManifestPermissionDeclared(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                // The target SDK version and whether the manifest declares
                // ACCESS_BACKGROUND_LOCATION are stored before the request decision, so they are
                // saved whether or not a dialog is shown.
                LogUtil.logInfo("[PPSDKController][serviceStartControl] targetSDKVersionとAndroidManifest記述状況を保存.")

                // 権限許可に不足している場合
                if(permissionList.size > 0) {
                    // The same request code is used by serviceStartFromOutside. Returning here
                    // means this call neither starts the service nor sets the PPSDK start flag.
                    ActivityCompat.requestPermissions(activity, permissionList.toTypedArray(), 62302)
                    return
                }
                else {
                    // Reached only when the list is empty, and control then falls through to
                    // startPPSDKService below the if/else.
                    LogUtil.logInfo("[PPSDKController][serviceStartControl] 必要なパーミッションが全て許可済み.")
                }

            } catch (e: Exception) {
                // Only the exception message and object are logged, without a method tag, unlike
                // the other catch blocks in this class.
                LogUtil.logException(e.message, e)
            }

        }
        else {
            // Covers service already started with no app-state change, and also API below 23 with
            // no app-state change.
            LogUtil.logInfo("[PPSDKController][serviceStartControl] 6系未満 or SDK済 かつ アプリ状態(target/Manifest)に変更がない.")
        }

        // 追加処理でPPSDKサービス起動処理コール
        startPPSDKService(context, appId, ppSDKManagerListener)
    }

    /**
     * PPSDKサービス起動のためのコントローラ(Context).
     *
     * @param context             コンテキスト
     * @param appId               アプリID
     * @param ppSDKManagerListener PPSDKManagerListener
     */
    fun startPPSDKService(context: Context, appId: String,
                          ppSDKManagerListener: PPSDKManagerListener) {
        // Starts without any permission check, so callers that need permissions must go through
        // serviceStartControl or serviceStartFromOutside first.
        LogUtil.logInfo("[PPSDKController][serviceStartControl] SDK起動処理(Context)")

        // SDKフラグがTrueの場合
        if (AppMeta.isSdkDevelop(context)) {
            // LogUtil.initialize runs only when AppMeta.isSdkDevelop is true, and before the
            // permission flag is written.
            LogUtil.initialize(context)
        }

        // 位置情報権限が許可済みならログ設定を更新
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runs only on API 23+, where runtime location permission exists.
            resetLocationConfigIfAllowed(context)
        }

        // SharedPreferences設定: PPSDKサービス起動許可
        PermissionPreferences.setStartPermissionsPpsdk(context, true)

        // 内部PPSDKサービス開始処理コール
        innerStartPPSDKService(context, appId, ppSDKManagerListener, false)
    }

    /**
     * 位置情報権限が許可されている場合、vl_areaのデータソースを有効化する.
     */
    private fun resetLocationConfigIfAllowed(context: Context) {

        // Does nothing unless the vl_area log flag is true. It only ever turns the vl_area data
        // source on, never off, and only when fine location is granted and the source is currently
        // false.
        if (AppConfigPreferences.getVlLogFlag(context, "vl_area")) {

            try {
                // PPLoggerインスタンス取得
                val logger = PPLogger.getLogger(context)

                // 権限許可チェック(位置情報)
                val hasLocationPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

                // Both conditions are needed, so a source that is already true is not rewritten
                // and a denied permission leaves a false source unchanged.
                if (hasLocationPermission == PackageManager.PERMISSION_GRANTED && !logger.getDataSource("vl_area")) {

                    LogUtil.logInfo("[PPSDKController][resetCfgForAllowedPermission] permission : 位置情報取得 拒否 → 許可")

                    // 権限許可時はvl_areaのデータソースを[true]に上書き
                    logger.setDataSource("vl_area", true)
                }
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][resetCfgForAllowedPermission] : " + e.message, e)
            }
        }
    }

    //==========================================================================
    // サービス制御
    //==========================================================================

    /**
     * 内部PPSDKサービス開始処理コール.
     *
     * @param context  コンテキスト
     * @param appId    アプリID
     * @param listener PPSDKManagerListener
     * @param isRemote リモート停止解除による再起動の場合true
     */
    fun innerStartPPSDKService(context: Context, appId: String?,
                               listener: PPSDKManagerListener?, isRemote: Boolean) {
        // Chooses between a remote-stop restart and a normal start inside one Runnable posted to
        // the main handler thread, so the caller returns before the work runs.
        LogUtil.logInfo("[PPSDKController][innerStartPPSDKService] isRemote: $isRemote")

        // Runnableパターン：共通
        val runnable = Runnable {
            try {
                if (isRemote) {
                    // With isRemote true, appId and listener are not used and may be null.
                    ServiceController.getInstance().restartSdkAfterRemoteStopRelease(context)
                } else {
                    // A null appId or listener makes the !! throw inside the Runnable. The catch
                    // below then logs it, so nothing propagates to the caller.
                    ServiceController.getInstance().startPPSDKService(context, appId!!, listener!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.logException("[PPSDKController][innerStartPPSDKService] run : " + e.message, e)
            }
        }
        // ServiceController is called only from the posted Runnable and never on the caller's
        // thread.
        PPMainHandlerThreadTask.getInstance(context).postToMainThread(runnable)
    }

    /**
     * PPSDKサービス停止.
     *
     * @param context コンテキスト
     */
    fun stopPPSDKService(context: Context) {
        // SharedPreferences設定: PPSDKサービス起動不許可
        PermissionPreferences.setStartPermissionsPpsdk(context, false)
        // 内部PPSDKサービス停止処理コール
        innerStopPPSDKService(context)
    }

    /**
     * 内部PPSDKサービス停止処理コール.
     *
     * @param context コンテキスト
     */
    fun innerStopPPSDKService(context: Context) {
        // Runnableパターン：サービス停止用
        val runnable = Runnable {
            // The flag was already cleared by stopPPSDKService, but innerStopPPSDKService itself
            // does not touch it.
            try {
                // Exceptions from the stop are logged and not rethrown, and the FCM step below is
                // still taken because it runs outside this Runnable.
                ServiceController.getInstance().stopPPSDKService(context)
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][innerStopPPSDKService] run : " + e.message, e)
            }
        }
        // Posting to the main thread does not wait for the stop, and the FCM decision below is
        // made right away.
        PPMainHandlerThreadTask.getInstance(context).postToMainThread(runnable)

        // 時間指定通知用FCMの停止
        if (!AppMeta.isKeepFcmOnStop(context)) {
            // FCM for timed notifications is left running when AppMeta.isKeepFcmOnStop is true.
            stopFcmForTimeNotification(context)
        }
    }

    /**
     * 時間指定通知用FCMの停止処理を非同期に実行する.
     *
     * @param context コンテキスト
     */
    private fun stopFcmForTimeNotification(context: Context) {
        // Stopping FCM goes to the notification thread, not the main thread used for the service
        // stop.
        val runnable = Runnable {
            try {
                FcmManager.getManager(context).stopFcmService()
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][stopFcmForTimeNotification] run : " + e.message, e)
            }
        }
        // Fire-and-forget: a failure inside stopFcmService is only logged.
        PPMainHandlerThreadTask.getInstance(context).postToNotificationThread(runnable)
    }

    /**
     * PUSH通知クリック時ユーザアプリ独自処理呼び出しのためのコントローラ.
     *
     * @param context  コンテキスト
     * @param noticeId 通知ID
     * @param callback PPSDKClickUserAppNotificationListener
     */
    fun doClickAppUserNotification(context: Context, noticeId: String,
                                   callback: PPSDKClickUserAppNotificationListener) {
        // 事前チェック
        if (!PhoneNumberUtil.isPhoneNumber(noticeId)) {
            // noticeId must pass PhoneNumberUtil.isPhoneNumber, or failure code 1001 is sent
            // through ClickUserAppNotificationListenerSender and nothing is logged or counted.
            ClickUserAppNotificationListenerSender.instance.notifyClickUserAppNotificationFailure(
                1001, callback)
            return
        }

        // SDKサービスが起動しているかチェックする
        if (!PermissionPreferences.isServiceStarted(context) || PermissionPreferences.isRemoteStopPpsdk(context)) {
            LogUtil.logInfo("[PPSDKController][doClickAppUserNotification] PPSDKサービス停止中 or リモート停止中のためクリックログ作成処理停止: Controller")
            // Code 1007 covers both a stopped service and a remote stop, so the callback cannot
            // tell them apart.
            ClickUserAppNotificationListenerSender.instance.notifyClickUserAppNotificationFailure(
                1007, callback)
            return
        }

        // Runnableパターン：共通
        val runnable = Runnable {
            // Writes the click log first, then increments the open count for noticeId. If
            // createClickLog throws, the count is not incremented.
            try {
                // クリックログ作成
                LogCreateHandler.instance.createClickLog(context, noticeId)

                // 通知IDに対応する通知情報が存在すれば、開封数をインクリメントする
                NotificationDataOperator.addNotificationOpenedCount(context, noticeId)
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][doClickAppUserNotification] run : " + e.message, e)
            }
        }
        // Success is not reported to the callback here. Only the two early failures reach it from
        // this method.
        PPMainHandlerThreadTask.getInstance(context).postToNotificationThread(runnable)
    }

    /**
     * アプリ任意のタグIDを指定してタグ通知を行うコントローラ.
     *
     * @param ppTagInf             送信パラメータ
     * @param ppNotificationListener プッシュ通知関連のリスナー
     */
    fun sendTagNotificationControl(context: Context, ppTagInf: PPTagInf, ppNotificationListener: PPNotificationListener) {
        // Checks run in a fixed order, and the first failing one decides the code: not started
        // gives 1007, remote stop gives 1008, inactive notification gives 1009.
        LogUtil.logInfo("[PPSDKController][sendTagNotificationControl]")

        // Unlike doClickAppUserNotification, the stopped and remote-stopped cases get separate
        // codes here.
        if (!PermissionPreferences.isServiceStarted(context)) {
            LogUtil.logInfo("[PPSDKController][sendTagNotificationControl] PPSDKサービス停止中のため停止: PPSDK: Controller")
            ppNotificationListener.onFailureNotice(1007)
            return
        }
        // Checked only after the service is known to be started.
        if (PermissionPreferences.isRemoteStopPpsdk(context)) {
            LogUtil.logInfo("[PPSDKController][sendTagNotificationControl] リモート停止中のためタグ通知を停止: PPSDK: Controller")
            ppNotificationListener.onFailureNotice(1008)
            return
        }
        // The notification-active setting comes from PPSettingsSharedPreferences, not from
        // PermissionPreferences.
        if (!PPSettingsSharedPreferences.isActiveNotification(context)) {
            LogUtil.logInfo("[PPSDKController][sendTagNotificationControl] NOTIFICATION IS INACTIVE")
            ppNotificationListener.onFailureNotice(1009)
            return
        }

        // Runnableパターン：共通
        val runnable = Runnable {
            // Declared outside try so that finally can release it. If acquireWakeLock throws,
            // releaseWakeLock is still called with null.
            var wakeLock: PowerManager.WakeLock? = null

            // The wake lock covers only sendTagNotification on the notification thread and is
            // released on both success and failure.
            try {
                // WakeLockの取得
                wakeLock = WakeLockUtil.acquireWakeLock(context, PPSDKController::class.java)

                // タグ通知送信
                PPNotificationController.getInstance().sendTagNotification(context, ppTagInf, ppNotificationListener)
            } catch (e: Exception) {
                // Exceptions here are not passed to ppNotificationListener. Any callback for them
                // depends on PPNotificationController.
                LogUtil.logException("[PPSDKController][sendTagNotificationControl] run : " + e.message, e)
            } finally {
                // WakeLockの解放
                WakeLockUtil.releaseWakeLock(PPSDKController::class.java, wakeLock)
            }
        }
        // Posted to the notification thread, the same one used for click handling and the FCM
        // stop.
        PPMainHandlerThreadTask.getInstance(context).postToNotificationThread(runnable)
    }

    /**
     * 指定したBSSIDの受信を仮想的に行うコントローラです.
     *
     * @param bssid    bssid
     * @param listener PPSDKManagerListener
     */
    fun callNotificationForWifiControl(context: Context, bssid: String, listener: PPSDKManagerListener) {
        // SDKサービスが起動しているかチェックする
        if (!PermissionPreferences.isServiceStarted(context) || !PermissionPreferences.isWifiStarted(context)) {
            // Returns silently with no listener callback. Both the SDK and Wi-Fi must have
            // started.
            LogUtil.logInfo("[PPSDKController][callNotificationForWifiControl] PPSDKサービス停止中 or WiFi停止中のためWiFi擬似通知停止: PPSDK or WiFi: Controller")
            return
        }
        // Both the SDK-wide remote stop and the Wi-Fi remote stop block the simulated BSSID
        // notification.
        if (PermissionPreferences.isRemoteStopPpsdk(context) || PermissionPreferences.isRemoteStopWifi(context)) {
            // This is also a silent return, so the listener hears nothing from these early exits.
            LogUtil.logInfo("[PPSDKController][callNotificationForWifiControl] リモート停止中のためWiFi擬似通知を停止: PPSDK or WiFi: Controller")
            return
        }

        // Runnableパターン：共通
        val runnable = Runnable {
            try {
                // BSSIDによるタグ通知送信
                PPNotificationController.getInstance().sendTagsForBssid(context, bssid, listener)
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][callNotificationForWifiControl] run : " + e.message, e)
            }
        }
        PPMainHandlerThreadTask.getInstance(context).postToNotificationThread(runnable)
    }

    // ↓-----------ビーコン用------------↓
    /**
     * ビーコン検知開始コントローラ.
     * @param context コンテキスト
     */
    fun startBeaconDetectionControl(context: Context) {
        // 起動条件チェック
        if(!isRequiredPermissionGranted()) {
            // isRequiredPermissionGranted only reads PackageUtil.isBuildVersionSupported and does
            // no runtime permission check despite its name.
            LogUtil.logInfo("[PPSDKController][startBeaconDetectionControl] 起動条件を満たしていないため、外部検知開始を停止: ビーコン: Controller")
            return
        }
        // PPSDKサービス起動許可状態チェック
        if(!PermissionPreferences.isStartPermissionsPpsdk(context)) {
            // The beacon flag is not set when the PPSDK start flag is false, so the permission
            // timer will not start beacons for it either.
            LogUtil.logInfo("[PPSDKController][startBeaconDetectionControl] PPSDKサービス起動許可がないため、外部検知開始を停止: ビーコン: Controller")
            return
        }

        // SharedPreferences設定: ビーコン検知起動許可
        PermissionPreferences.setStartPermissionsBeacon(context, true)

        // 機能チェック状況取得
        val stateArray = PackageUtil.getDetectionStates(context)

        // ビーコン機能有効の場合
        if (stateArray[1]) {
            // 内部ビーコン開始処理コール
            innerStartBeaconDetection(context)
        }
        else {
            // The beacon start flag set above stays true here. A later call to
            // innerStartBeaconDetection will still see permission granted.
            LogUtil.logInfo("[PPSDKController][startBeaconDetectionControl] 設定パーミッションのため起動開始を停止: ビーコン: Controller")
        }
    }

    /**
     * 内部ビーコン検知開始処理コール.
     *
     * @param context コンテキスト
     */
    fun innerStartBeaconDetection(context: Context) {
        // 起動条件チェック
        if(!isRequiredPermissionGranted()) {
            // The inner start repeats the build check so it holds when called directly without the
            // public wrapper.
            LogUtil.logInfo("[PPSDKController][innerStartBeaconDetection] 起動条件を満たしていないため、内部検知開始を停止")
            return
        }
        // 起動許可チェック
        if (!PermissionPreferences.isStartPermissionsPpsdk(context) || !PermissionPreferences.isStartPermissionsBeacon(context)) {
            // Both the PPSDK and beacon start flags must be true.
            LogUtil.logInfo("[PPSDKController][innerStartBeaconDetection] PPSDK or ビーコン起動拒否のため、内部検知開始を停止: ビーコン")
            return
        }
        // 検知数が上限に到達しているかチェック
        if (PPAppConfigManager.getInstance(context).isBeaconDetectable()) {
            // Start is abandoned when isBeaconDetectable() returns true, as the log message
            // states.
            LogUtil.logInfo("[PPSDKController][innerStartBeaconDetection] 検知数が上限値に到達したため、起動開始を停止: ビーコン")
            return
        }
        // リモート停止状態かチェック
        if (PermissionPreferences.isRemoteStopPpsdk(context) || PermissionPreferences.isRemoteStopBeacon(context)) {
            // Checked after the count limit, and blocked by either the SDK-wide or the beacon-only
            // remote stop.
            LogUtil.logInfo("[PPSDKController][innerStartBeaconDetection] リモート停止中のため起動開始を停止: ビーコン")
            return
        }
        // 起動状態チェック
        if (PermissionPreferences.isBeaconStarted(context)) {
            // A duplicate start is dropped here, so repeated calls post at most one Runnable while
            // isBeaconStarted is true.
            LogUtil.logInfo("[PPSDKController][innerStartBeaconDetection] 既に起動中のため以降の処理を行わない: ビーコン")
            return
        }

        LogUtil.logInfo("[PPSDKController][innerStartBeaconDetection] ")

        // Runnableパターン：ビーコン起動用
        val runnable = Runnable {
            try {
                // Runs on the beacon thread, after all five checks passed at posting time.
                LogUtil.logInfo("[PPSDKController][innerStartBeaconDetection] runnable")
                // 外部検知処理コール
                PPBeaconController.getInstance().startBeaconDetection(context)
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][innerStartBeaconDetection] run : " + e.message, e)
            }
        }
        // Beacon start and stop share the beacon thread.
        PPMainHandlerThreadTask.getInstance(context).postToBeaconThread(runnable)
    }

    /**
     * ビーコン検知停止コントローラ.
     * @param context コンテキスト
     */
    fun stopBeaconDetectionControl(context: Context) {
        // 起動条件チェック
        if(!isRequiredPermissionGranted()) {
            // When the build check fails, the beacon start flag is left unchanged and no stop is
            // attempted.
            LogUtil.logInfo("[PPSDKController][stopBeaconDetectionControl] PPSDKサービス停止中のため外部検知停止を停止: ビーコン: Controller")
            return
        }

        // SharedPreferences設定: ビーコン検知起動拒否
        PermissionPreferences.setStartPermissionsBeacon(context, false)
        // 内部ビーコン停止処理コール
        innerStopBeaconDetection(context)
    }

    /**
     * 内部ビーコン検知停止処理コール.
     *
     * @param context コンテキスト
     */
    fun innerStopBeaconDetection(context: Context) {
        // 起動条件チェック
        if(!isRequiredPermissionGranted()) {
            // Same build check as the start path.
            LogUtil.logInfo("[PPSDKController][innerStopBeaconDetection] 起動条件を満たしていないため、内部検知停止を停止: ビーコン")
            return
        }

        // 起動状態チェック
        if (!PermissionPreferences.isBeaconStarted(context)) {
            // Stopping is skipped when beacons are not running, whatever the flags say.
            LogUtil.logInfo("[PPSDKController][innerStopBeaconDetection] 既に停止中のため以降の処理を行わない: ビーコン")
            return
        }
        // Runnableパターン：ビーコン停止用
        val runnable = Runnable {
            try {
                // Runs on the beacon thread. A failure is only logged, so the caller learns
                // nothing of it.
                LogUtil.logInfo("[PPSDKController][innerStopBeaconDetection] runnable.")
                // 外部検知処理コール
                PPBeaconController.getInstance().stopBeaconDetection(context)
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][innerStopBeaconDetection] run : " + e.message, e)
            }
        }
        // Posted to the same thread as starts.
        PPMainHandlerThreadTask.getInstance(context).postToBeaconThread(runnable)
    }
    // ↑-----------ビーコン用------------↑

    // ↓-----------WIFI用------------↓
    /**
     * WIFI検知開始コントローラ.
     * @param context コンテキスト
     */
    fun startWifiDetectionControl(context: Context) {
        // PPSDKサービス起動許可状態チェック
        if(!PermissionPreferences.isStartPermissionsPpsdk(context)) {
            // Unlike the beacon path, there is no build-version check before the Wi-Fi flag is
            // set.
            LogUtil.logInfo("[PPSDKController][startWifiDetectionControl] PPSDKサービス起動許可がないため、外部検知開始を停止: WiFi: Controller")
            return
        }

        // SharedPreferences設定: WIFI検知起動許可
        PermissionPreferences.setStartPermissionsWifi(context, true)

        // 機能チェック状況取得
        val stateArray = PackageUtil.getDetectionStates(context)

        // WIFI機能有効の場合
        if (stateArray[2]) {
            // 内部WIFI開始処理コール
            innerStartWifiDetection(context)
        }
        else {
            // Wi-Fi is enabled only when index 2 of getDetectionStates is true. The Wi-Fi start
            // flag still stays true.
            LogUtil.logInfo("[PPSDKController][startWifiDetectionControl] 設定パーミッションのため起動開始を停止: WiFi: Controller")
        }
    }

    /**
     * 内部WIFI検知開始処理コール.
     *
     * @param context コンテキスト
     */
    fun innerStartWifiDetection(context: Context) {
        // 起動許可チェック
        if (!PermissionPreferences.isStartPermissionsPpsdk(context) || !PermissionPreferences.isStartPermissionsWifi(context)) {
            // Both the PPSDK and Wi-Fi start flags must be true.
            LogUtil.logInfo("[PPSDKController][innerStartWifiDetection] PPSDK or WiFi起動拒否のため、内部検知開始を停止: WiFi")
            return
        }
        // リモート停止状態チェック
        if (PermissionPreferences.isRemoteStopPpsdk(context) || PermissionPreferences.isRemoteStopWifi(context)) {
            // Either remote stop blocks the start.
            LogUtil.logInfo("[PPSDKController][innerStartWifiDetection] リモート停止中のため起動開始を停止: WiFi")
            return
        }
        // 起動状態チェック
        if (PermissionPreferences.isWifiStarted(context)) {
            // A repeat start while Wi-Fi is running is dropped.
            LogUtil.logInfo("[PPSDKController][innerStartWifiDetection] 既に起動中のため、以降の処理を行わない: WiFi")
            return
        }
        // Runnableパターン：WIFI検知起動用
        val runnable = Runnable {
            // WifiController is reached through instances and run on the Wi-Fi thread.
            try {
                // 外部検知処理コール
                WifiController.instances.startWifiDetection(context)
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][innerStartWifiDetection] run : " + e.message, e)
            }
        }
        // Wi-Fi start and stop share the Wi-Fi thread.
        PPMainHandlerThreadTask.getInstance(context).postToWifiThread(runnable)
    }

    /**
     * WIFI検知停止コントローラ.
     * @param context コンテキスト
     */
    fun stopWifiDetectionControl(context: Context) {
        // SharedPreferences設定: WIFI検知起動拒否
        PermissionPreferences.setStartPermissionsWifi(context, false)
        // 内部WIFI停止処理コール
        innerStopWifiDetection(context)
    }

    /**
     * 内部WIFI検知停止処理コール.
     *
     * @param context コンテキスト
     */
    fun innerStopWifiDetection(context: Context) {
        // 起動状態チェック
        if (!PermissionPreferences.isWifiStarted(context)) {
            // Stop is skipped when Wi-Fi is not running. The flag was already cleared by
            // stopWifiDetectionControl.
            LogUtil.logInfo("[PPSDKController][innerStopWifiDetection] 既に停止中のため、以降の処理を行わない: WiFi")
            return
        }
        // Runnableパターン：WIFI停止用
        val runnable = Runnable {
            try {
                // 外部検知処理コール
                WifiController.instances.stopWifiDetection(context)
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][innerStopWifiDetection] run : " + e.message, e)
            }
        }
        // Failures are only logged inside the Runnable.
        PPMainHandlerThreadTask.getInstance(context).postToWifiThread(runnable)
    }

    /**
     * SharedPreferencesで保持するゲストUUID取得.
     *
     * @param context 呼び出し元のcontext
     * @return SharedPreferencesから取得したUUID
     */
    fun getSharedPreferenceValue(context: Context): String? {
        // Returns CommonSharedPreferences.getUuid unchanged, including null.
        return CommonSharedPreferences.getUuid(context)
    }

    // ↑-----------WIFI用------------↑

    // ↓-----------権限関連------------↓

    /**
     * 起動条件を満たしているかチェック.
     *
     * @return 結果（true：起動条件を満たしている / false：満たしていない、または例外発生）
     */
    private fun isRequiredPermissionGranted(): Boolean {
        // Defaults to false, so any exception reading the property counts as "not allowed".
        var isGranted = false
        try {
            // This is a property read on PackageUtil with no context, so it can depend only on
            // static state such as the build version.
            isGranted = PackageUtil.isBuildVersionSupported
        } catch (e: Exception) {
            LogUtil.logException(e.message, e)
        }
        // Used as a gate by every beacon start and stop method.
        return isGranted
    }

    // ↑-----------権限関連------------↑

    // ↓-----------位置情報取得処理関連------------↓

    /**
     * 権限許可処理タイマー開始.
     *
     * @param context コンテキスト
     */
    private fun startPermissionProcessTimer(context: Context) {
        // Uses the permissionTimer, permissionTask and permissionStartTime fields of the shared
        // instance. A non-null permissionTimer means a timer is running.
        LogUtil.logInfo("[PPSDKController][startPermissionProcessTimer] 権限許可処理タイマーを開始.")

        // 権限許可処理タイマーが既に実行されている場合は、何もしない
        if (permissionTimer != null) {
            // Repeated calls while a timer is running do nothing and leave the original start time
            // in place.
            return
        }

        // The start time is taken just before scheduling. Timer(true) runs on a daemon thread,
        // with a first run at delay 0 and then every 5000 ms, so runs fall at 0 s, 5 s, 10 s and
        // so on.
        try {
            // 権限許可処理タイマータスク生成
            permissionTask = PermissionProcessTimerTask(this, context)
            // 権限許可処理タイマー開始時間取得
            permissionStartTime = System.currentTimeMillis()
            // 権限許可処理タイマー生成・実行
            permissionTimer = Timer(true)
            // 即時実行、5秒ごとにリピート
            permissionTimer!!.schedule(permissionTask, 0, (5 * 1000).toLong())
        } catch (e: Exception) {
            // If construction or scheduling throws, fields set before the failure keep their
            // values.
            LogUtil.logException("[PPSDKController][startPermissionProcessTimer] : " + e.message, e)
        }
    }

    /**
     * 権限許可処理タイマー停止.
     */
    fun stopPermissionProcessTimer() {
        // Called from the timer task itself, on the timer thread. Timer.cancel lets the current
        // run finish.
        LogUtil.logInfo("[PPSDKController][stopPermissionProcessTimer] 権限許可処理タイマーを停止.")

        // 権限許可処理タイマーが無い場合は、何もしない
        if (permissionTimer == null) {
            // Calling it again with no timer is a no-op.
            return
        }

        // 権限許可処理タイマーのキャンセル
        permissionTimer!!.cancel()
        // 権限許可処理タイマーを初期化
        permissionTimer = null
        // Clearing all three fields lets the next startPermissionProcessTimer build a fresh timer.
        // Without permissionTimer = null, the guard there would block every later start.
        permissionTask = null
        // The task reads permissionStartTime through mController, so resetting it to 0 only
        // matters for the next timer.
        permissionStartTime = 0
    }
    // ↑-----------位置情報取得処理関連------------↑

    // ↓-----------ジオエリア関連------------↓
    /**
     * 内部ジオエリア検知開始処理.
     *
     * @param context コンテキスト
     */
    fun innerStartGeofenceMonitoring(context: Context) {

        // Unlike beacon and Wi-Fi, this start has no flag or running-state check beyond
        // GeoAreaUtil.judgeGeoAreaStart.
        LogUtil.logInfo("[PPSDKController][innerStartGeofenceMonitoring]")
        // ジオエリア機能の開始可否を確認する
        if (GeoAreaUtil.judgeGeoAreaStart(context) == false) {
            // A false result stops the method before anything is posted.
            return
        }

        // Runnableパターン：ジオエリア起動用
        val runnable = Runnable {
            // Runs on the geo-area thread. The exception is printed to the stack trace and also
            // logged.
            try {
                // 外部検知処理コール
                PPGeoAreaController.getInstance().startGeofenceMonitoring(context)
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.logException("[PPSDKController][innerStartGeofenceMonitoring] run : " + e.message, e)
            }
        }
        // Geo-area start and stop share the geo-area thread.
        PPMainHandlerThreadTask.getInstance(context).postToGeoAreaThread(runnable)
    }

    /**
     * 外部からのSDK起動処理(Activity).
     * 不足パーミッションがある場合は権限要求後、権限許可処理タイマーを開始する.
     *
     * @param activity アクティビティオブジェクト
     * @param appId    アプリID
     * @param ppSDKManagerListener PPSDKManagerListener
     */
    fun serviceStartFromOutside(activity: Activity, appId: String,
                                ppSDKManagerListener: PPSDKManagerListener) {
        // Like serviceStartControl, but permission requests are rate-limited by a stored time.
        // After a request it starts the permission timer instead of returning, so the service
        // start below always runs.
        LogUtil.logInfo("[PPSDKController][serviceStartFromOutside] SDK起動処理(Activity)")

        // The application context is also handed to the timer task, so the task does not hold the
        // Activity.
        val applicationContext = activity.applicationContext

        //現在日時を取得し、パーミッション許可を促す時間に到達したかをチェックする
        val currentTime = System.currentTimeMillis()
        // befTime is 0 when no request time has been stored. A request is allowed when it is 0 or
        // later than now (clock moved back).
        val befTime = CommonSharedPreferences.getRequestPermissionTime(applicationContext)
        // The interval is compared directly with the millisecond difference now minus befTime. For
        // example, befTime 1000, interval 86400000 and now 86402000 give 86401000, which is
        // greater than the interval, so a request is allowed.
        val requestPermissionTimeLimit = AppConfigPreferences.getPermissionRequestInterval(applicationContext)
        LogUtil.logInfo("[PPSDKController][serviceStartFromOutside] PPCommonSharedPreferences.getRequestPermissionTime(context): $befTime")
        LogUtil.logInfo("[PPSDKController][serviceStartFromOutside] PPAppConfigSharedPreferences.getRequestPermissionCountLimit(context)): $requestPermissionTimeLimit")

        // 6系以上 かつ (前回要求から一定期間経過 or アプリ状態に変更あり) の場合
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && (0L == befTime
                    || currentTime < befTime
                    || currentTime - befTime > requestPermissionTimeLimit
                    || PackageUtil.isAppStateChanged(applicationContext) == true)) {

            // The whole block still needs API 23+. An app-state change bypasses the time limit
            // only inside that.
            try {
                // 要求パーミッションリスト
                val permissionList = ArrayList<String>()

                // ストレージ権限不要の指定がない かつ Android 10未満の場合
                if(AppMeta.isNoStoragePermission(applicationContext) == false && Build.VERSION.SDK_INT < 29) {

                    // 権限チェック(ストレージ)
                    val hasStoragePermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    // Storage is requested only below API 29 and only without the no-storage meta
                    // flag.
                    LogUtil.logInfo("[PPSDKController][serviceStartFromOutside] checkSelfPermission(WRITE_EXTERNAL_STORAGE) : " + hasStoragePermission)
                    if (hasStoragePermission == PackageManager.PERMISSION_DENIED) {
                        // ストレージ権限許可
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }

                // 権限チェック(位置情報)
                val hasLocationPermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                // Fine location is what the timer polls for after the request.
                LogUtil.logInfo("[PPSDKController][serviceStartFromOutside] checkSelfPermission(ACCESS_FINE_LOCATION) : " + hasLocationPermission)
                if (hasLocationPermission == PackageManager.PERMISSION_DENIED) {
                    // 位置情報権限許可
                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }

                // Android 10以上の場合
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 権限チェック(バックグランド位置情報)
                    val hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    // Background location is checked only on API 29+.
                    LogUtil.logInfo("[PPSDKController][serviceStartFromOutside] checkSelfPermission(ACCESS_BACKGROUND_LOCATION) : " + hasBackgroundLocationPermission)
                    if (hasBackgroundLocationPermission == PackageManager.PERMISSION_DENIED) {
                        // バックグランド位置情報権限許可
                        permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                }

                // アプリのターゲットSDKバージョンを保存
                CommonSharedPreferences.setAppTargetSdkVersion(applicationContext, PackageUtil.getTargetSdkVersion(applicationContext))
                // アプリのマニフェストに、ACCESS_BACKGROUND_LOCATIONパーミッション存在を保存
                CommonSharedPreferences.setBackgroundPermissionManifestExistFlag(applicationContext, PackageUtil
                        .isManifestPermissionDeclared(applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                // These values are saved on every pass through this block, whether or not a dialog
                // follows.
                LogUtil.logInfo("[PPSDKController][serviceStartFromOutside] targetSDKVersionとAndroidManifest記述状況を保存.")

                // 権限許可に不足している場合
                if(permissionList.size > 0) {

                    // 権限許可リクエスト
                    ActivityCompat.requestPermissions(activity, permissionList.toTypedArray(), 62302)
                    // 権限許可ダイアログを表示した時間を保存
                    CommonSharedPreferences.setRequestPermissionTime(applicationContext, System.currentTimeMillis())
                    // 権限許可後処理のタイマーを開始
                    startPermissionProcessTimer(applicationContext)
                }
                else {
                    // With nothing missing, no request time is stored and no timer starts.
                    LogUtil.logInfo("[PPSDKController][serviceStartFromOutside] 必要なパーミッションが全て許可済み.")
                }

            } catch (e: Exception) {
                // After the exception is logged, the service still starts below.
                LogUtil.logException("[PPSDKController][serviceStartFromOutside] : " + e.message, e)
            }

        }
        else {
            // No request is made, the stored request time is unchanged and no timer starts.
            LogUtil.logInfo("[PPSDKController][serviceStartFromOutside] 6系未満 or 権限要求期間外 かつ アプリ状態(target/Manifest)に変更がない.")
        }

        // 追加処理でPPSDKサービス起動処理コール
        startPPSDKService(applicationContext, appId, ppSDKManagerListener)
    }

    /**
     * ジオエリア検知停止コントローラ.
     *
     * @param context コンテキスト
     */
    fun stopGeofenceMonitoringControl(context: Context) {
        // Clears the geo-area start flag before stopping, so the permission timer will not restart
        // geo-area afterwards.
        LogUtil.logInfo("[PPGeoAreaController][stopGeofenceMonitoringControl] 外部からジオエリア検知停止呼び出し.")

        // SharedPreferences設定: ジオエリア検知起動拒否
        PermissionPreferences.setStartPermissionsGeoarea(context, false)
        // 内部ジオエリア停止処理コール
        innerStopGeofenceMonitoring(context)
    }

    /**
     * 内部ジオエリア停止処理.
     *
     * @param context             コンテキスト
     */
    fun innerStopGeofenceMonitoring(context: Context) {
        // The flag is not touched here. Only the running state is checked.
        LogUtil.logInfo("[PPGeoAreaController][innerStopGeofenceMonitoring] ジオエリア検知停止処理.")

        // 起動状態チェック
        if (!PermissionPreferences.isGeoareaStarted(context)) {
            // Stopping is skipped when geo-area is not running.
            LogUtil.logInfo("[PPSDKController][innerStopGeofenceMonitoring] 既に停止中のため、以降の処理を行わない: ジオエリア")
            return
        }

        // Runnableパターン：ジオエリア停止用
        val runnable = Runnable {
            // PPGeoAreaController's stop runs on the geo-area thread, and failures are only
            // logged.
            try {
                // 外部検知処理コール
                PPGeoAreaController.getInstance().stopGeofenceMonitoring(context)
            } catch (e: Exception) {
                LogUtil.logException("[PPSDKController][innerStopGeofenceMonitoring] run : " + e.message, e)
            }
        }
        // Posted to the same thread as geo-area starts.
        PPMainHandlerThreadTask.getInstance(context).postToGeoAreaThread(runnable)
    }
    // ↑-----------ジオエリア関連------------↑

    // ↓-----------プライベートクラス------------↓
    /**
     * 権限許可処理タイマータスク.
     */
    private class PermissionProcessTimerTask(private val mController: PPSDKController, private val mContext: Context) : TimerTask() {

        /**
         * Runs on the timer thread every 5 seconds. Once fine location is granted, it starts
         * location and the permitted detections and stops the timer. Otherwise it stops the timer
         * when more than 300 whole seconds have passed.
         */
        override fun run() {

            // Every exception is caught here, so a failed run does not cancel the timer and the
            // next run still comes 5 seconds later.
            try {
                // Logs once per run.
                LogUtil.logInfo("[PermissionProcessTimerTask][run] 権限必要処理実行タイマー.")

                // 権限チェック(位置情報)
                val hasLocationPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                // 権限許可状態
                if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    // Location service starts first, before any detection start.
                    LogUtil.logInfo("[PermissionProcessTimerTask][run] 権限許可のため、処理実行.")
                    // 位置情報サービス起動
                    LocationUtil.startLocationService(mContext)

                    // 権限チェック(ビーコン検知)
                    if (PermissionPreferences.isStartPermissionsBeacon(mContext)) {
                        // Beacons start only if the beacon start flag is already true.
                        // startBeaconDetectionControl then applies its own checks.
                        LogUtil.logInfo("[PermissionProcessTimerTask][run] ビーコン検知実行.")
                        mController.startBeaconDetectionControl(mContext)
                    }

                    // 権限チェック(ジオ検知)
                    if (PermissionPreferences.isStartPermissionsGeoarea(mContext)) {
                        // Geo-area uses the inner start directly, so only judgeGeoAreaStart
                        // decides.
                        LogUtil.logInfo("[PermissionProcessTimerTask][run] ジオ検知実行.")
                        mController.innerStartGeofenceMonitoring(mContext)
                    }

                    // APIレベル26未満 かつ WiFi検知起動許可の場合
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        && PermissionPreferences.isStartPermissionsWifi(mContext)) {
                        // Wi-Fi is restarted here only below API 26 (O).
                        mController.startWifiDetectionControl(mContext)
                    }

                    // 当タスクを停止
                    mController.stopPermissionProcessTimer()
                } else {
                    // タイマー実行開始後からの経過時間を取得
                    val end = System.currentTimeMillis()
                    // Elapsed milliseconds since startPermissionProcessTimer stored the start
                    // time.
                    val diff = end - mController.permissionStartTime
                    // Integer division truncates. At 300000 ms this gives 300, which is not
                    // greater than 300. The first stop comes at the 305 s run (305000 ms gives
                    // 305), about 62 runs after the start.
                    val secondDiff = diff / 1000
                    LogUtil.logInfo("[PermissionProcessTimerTask] secondDiff: $secondDiff 秒")

                    // タイマー実行開始から300秒を超えて経過している場合
                    if (secondDiff > 300) {
                        // The timer stops without starting anything, and permission is not checked
                        // again until another serviceStartFromOutside starts a new timer.
                        LogUtil.logInfo("[PermissionProcessTimerTask] Timer実行期間を過ぎたので停止.")
                        // 当タスクを停止
                        mController.stopPermissionProcessTimer()
                    } else {
                        // 権限許可のタスクはそのままにして、処理を実行しない.
                        LogUtil.logInfo("[PermissionProcessTimerTask][run] Timer実行期間内.")
                    }
                }
            } catch (e: Exception) {
                // A logged exception leaves the timer running.
                LogUtil.logException("[PermissionProcessTimerTask] : " + e.message, e)
            }
        }
    }
    // ↑-----------プライベートクラス------------↑

    companion object {
        /** インスタンス. */
        private val instance = PPSDKController()

        /**
         * インスタンス取得
         */
        fun getInstance(): PPSDKController {
            // Always returns the same instance, created when the companion is initialised. The
            // constructor is private, so all callers share the timer fields.
            return instance
        }
    }
}
