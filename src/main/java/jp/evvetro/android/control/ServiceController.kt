/*
 * Starts, restarts and stops the SDK service through one shared singleton. startPPSDKService
 * checks the app id and the network, authenticates, and then takes one of three paths: the normal
 * start, a remote all-stop, or a failure reported through the listener. The normal start path and
 * the remote-release restart run the same steps: mark the service started, swap the external
 * logger for the SDK logger, register user input, create logs and start location services.
 * stopPPSDKService undoes these steps and clears the flags and batch state. Most shared state
 * lives in the preference classes.
 */
package jp.evvetro.android.control

import android.content.Context
import android.os.Build
import android.text.TextUtils
import java.lang.reflect.InvocationTargetException
import java.util.Date
import jp.evvetro.android.PPSDKManagerListener
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.sender.SdkManagerListenerSender
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.PPLogger
import jp.evvetro.android.manager.PPS3Manager
import jp.evvetro.android.network.PPNetworkManager
import jp.evvetro.android.request.AppAuthRequest
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.tasks.BatchTaskManager
import jp.evvetro.android.tasks.PPAppConfigManager
import jp.evvetro.android.util.AppAuthUtil
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.NetworkUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.util.UserInputUtil
import jp.evvetro.android.util.WakeLockUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences

/**
 * SDKサービスの制御に関するコントローラークラスです.
 *
 */
class ServiceController private constructor() {

    companion object {
        /**
         * Created eagerly with the class. The constructor is private, so getInstance returns this
         * single object.
         */
        private val instance = ServiceController()

        @JvmStatic
        fun getInstance(): ServiceController {
            return instance
        }
    }

    /**
     * ユーザー統計ログ送信/位置情報ログ作成処理
     *
     * @param context コンテキスト
     */
    private fun createUserAndAreaLogOnceDay(context: Context) {
        // The user statistics log is requested on every call. The location log is rate-limited by
        // the stored creation time and the send interval.
        LogUtil.logInfo("[PPServiceController][createUserAndAreaLogOnceDay] アプリ起動_ユーザー/位置情報ログ作成")
        //ユーザー統計ログ送信
        LogCreateHandler.createUserStatisticsLogDelay(context)

        //位置情報ログ
        val nowTime = DateUtil.toMillis(Date())
        val createLogTime = LogsSharedPreferences.getLocationLogCreated(context)

        LogUtil.logInfo("[PPServiceController][createUserAndAreaLogOnceDay] アプリ起動_create: $createLogTime")
        LogUtil.logInfo("[PPServiceController][createUserAndAreaLogOnceDay] アプリ起動_now: $nowTime")

        // Example: with a send interval of 86,400,000 ms, the threshold is 86,100,000 ms, so a log
        // last created 86,160,000 ms ago is created again. A negative difference means the clock
        // moved backwards, and the log is also created.
        val termLong = nowTime - createLogTime

        // 送信間隔から5分を引いた時間が経過しているか、時刻が巻き戻っている場合に作成
        if (termLong >= AppConfigPreferences.getSendLogInterval(context) - 300000 || termLong < 0) {
            //位置情報ログ作成時間更新
            LogsSharedPreferences.setLocationLogCreated(context, DateUtil.toMillis(Date()))
            //位置情報ログ作成
            LogCreateHandler.createToBeLocationHistoryLog(context)
        }
    }

    /**
     * EvveTroLogger開始処理
     *
     * @param context コンテキスト
     */
    private fun startEvveTroLogger(context: Context) {
        try {
            // Only IllegalStateException is caught here; any other exception from getLogger or
            // start reaches the caller.
            PPLogger.getLogger(context).start()

        } catch (e: IllegalStateException) {
            LogUtil.logInfo("Don't start EvveTroLogger : ${e.localizedMessage}")
        }
    }

    /**
     * 外部PPLoggerをリフレクションで停止する
     *
     * @param context コンテキスト
     */
    private fun stopPPLogger(context: Context) {
        try {
            // The external logger is reached by reflection, so the SDK runs whether or not that
            // library is present. When the class is missing, the ClassNotFoundException is logged
            // and nothing else happens.
            val loggerClass = Class.forName("jp.pplogger.android.PPLogger")
            val getInstanceMethod = loggerClass.getDeclaredMethod(
                "getLogger",
                Context::class.java
            )
            getInstanceMethod.isAccessible = true
            val pPLoggerInstance = getInstanceMethod.invoke(null, context)
            val stopMethod = loggerClass.getMethod("stop")
            stopMethod.invoke(pPLoggerInstance)

            // Reached only if the external logger stopped without an exception. It then clears the
            // external push manager's logger start flag, so that flag is left unchanged whenever
            // stopping fails.
            val clazz = Class.forName("jp.pp.android.push.PPPushManager")
            val setPPLoggerStartFlagMethod = clazz.getMethod("setPPLoggerStartFlag", Context::class.java, Boolean::class.javaPrimitiveType)
            setPPLoggerStartFlagMethod.invoke(null, context, false)

        } catch (e: ClassNotFoundException) {
            LogUtil.logInfo("Don't stop PPLogger:ClassNotFoundException: " + e.message)

        } catch (e: NoSuchMethodException) {
            LogUtil.logInfo("Don't stop PPLogger:NoSuchMethodException: " + e.message)

        } catch (e: IllegalAccessException) {
            LogUtil.logInfo("Don't stop PPLogger:IllegalAccessException: " + e.message)

        } catch (e: IllegalArgumentException) {
            LogUtil.logInfo("Don't stop PPLogger:IllegalArgumentException: " + e.message)

        } catch (e: InvocationTargetException) {
            LogUtil.logInfo("Don't stop PPLogger:InvocationTargetException: " + e.message)
        } catch (e: Exception) {
            // Failures other than the listed reflection exceptions are turned into an SDK error
            // log rather than an info line.
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        }
    }

    /**
     * EvveTroLogger停止処理
     *
     * @param context コンテキスト
     */
    private fun stopEvveTroLogger(context: Context) {
        try {
            // Any exception is logged and swallowed, so stopPPSDKService always goes on to its
            // remaining steps.
            PPLogger.getLogger(context).stop()

        } catch (e: Exception) {
            LogUtil.logException("[PPServiceController][stopEvveTroLogger] : " + e.message, e)
        }
    }

    /**
     * リモート全停止解除に伴うSDKモジュール再起動処理.
     *
     * @param context コンテキスト
     *
     */
    fun restartSdkAfterRemoteStopRelease(context: Context) {

        // Runs the same steps as the successful start path, but without authentication, listener
        // callbacks or scheduled S3 updates.
        LogUtil.logInfo("[PPServiceController][remoteStartPPSDKService] リモート全停止解除によるSDK再起動.")

        // サービス起動フラグをセット
        PermissionPreferences.setServiceStarted(context, true)

        //PPLogger停止
        stopPPLogger(context)

        //PPLogger開始
        startEvveTroLogger(context)

        //ユーザー情報登録
        UserInputUtil.requestUserInput(context, false)

        //ユーザー統計ログ送信/位置情報ログ作成
        createUserAndAreaLogOnceDay(context)

        //位置情報サービス起動
        LocationUtil.startLocationService(context)

        //バッチ処理 起動
        BatchTaskManager.getInstance(context)

        // S3再取得は行わない
    }

    /**
     * PPSDKサービス起動処理.
     *
     * @param context               コンテキスト
     * @param appId                 アプリId
     * @param ppsdkManagerListener  SDK起動リスナー
     */
    fun startPPSDKService(
        context: Context,
        appId: String,
        ppsdkManagerListener: PPSDKManagerListener
    ) {
        // The app id and network checks run before any state is written. Authentication then
        // selects the path, and both code 2000 and code 9999 end with a success notification and a
        // batch start; only other codes return early with 1003.
        LogUtil.logInfo("[PPServiceController][startPPSDKService] PPSDKサービス起動処理")

        val sdkManagerListenerSender = SdkManagerListenerSender(ppsdkManagerListener)

        //Appkey有効性チェック
        if (TextUtils.isEmpty(appId)) {
            // Failure codes: 1001 for an empty app id, 1002 for no network connection, 1003 for an
            // authentication failure.
            sdkManagerListenerSender.notifyFailureServiceStart(1001)
            return
        }
        //ネットワーク接続有効性チェック
        if (!NetworkUtil.isConnected(context)) {
            sdkManagerListenerSender.notifyFailureServiceStart(1002)
            return
        }
        //SDK情報設定
        PPSDKConfig.getInstance(context).setAuthKey(appId)
        //バージョン情報を取得し端末DBに保存
        updateSdkVersion(context)

        //認証処理を実行
        val request = AppAuthRequest(context)
        var isRemoteAllStop = false
        // The request runs on the caller's thread, and its JSON result is parsed immediately
        // below.
        val responseJson = request.startApiRequest(false)
        val response = AppAuthUtil.parseResponse(responseJson)
        // An unparsable response becomes code 0 and falls through to the failure branch. This is
        // why the later response!! is reached only when response is non-null.
        val responseCode: Int? = if (response != null) response.first else 0

        if (responseCode != null && responseCode == 2000) {
            // 起動時認証が成功の場合

            //認証情報保存
            AppAuthUtil.saveCredentials(context, response!!.second)

            //リモート全停止解除処理
            if (PermissionPreferences.isRemoteStopPpsdk(context)) {
                // The PPSDK flag is cleared directly instead of through executePPSDKProcess, which
                // would call restartPPSDKService and start the service again inside this start.
                PermissionPreferences.setRemoteStopPpsdk(context, false)
                BatchTaskManager.reset()
                RemoteController().releaseRemoteAllStopForSDKStart(context)
            }

            // サービス起動フラグをセット
            PermissionPreferences.setServiceStarted(context, true)

            //PPLogger停止
            stopPPLogger(context)

            //PPLogger開始
            startEvveTroLogger(context)

            //ユーザー情報登録
            UserInputUtil.requestUserInput(context, false)

            //ユーザー統計ログ送信/位置情報ログ作成
            createUserAndAreaLogOnceDay(context)

            //位置情報サービス起動
            LocationUtil.startLocationService(context)

            //S3定期取得処理
            PPS3Manager.getInstance(context).startScheduledUpdates()

        } else if (responseCode != null && responseCode == 9999) {
            // 起動時認証に成功したが全停止設定の場合
            LogUtil.logInfo("[PPServiceController][startPPSDKService] SDK起動_リモート全停止")

            //認証情報保存
            AppAuthUtil.saveCredentials(context, response!!.second)

            //リモート全停止処理
            RemoteController().executeRemoteAllStop(context, true)
            // Records that the server reported all-stop, for the comparison with the cached
            // AppConfig below.
            isRemoteAllStop = true

        } else {
            // 起動時認証に失敗の場合
            LogUtil.logInfo("[PPServiceController][startPPSDKService] SDK起動_認証失敗 : $responseCode")
            sdkManagerListenerSender.notifyFailureServiceStart(1003)

            return
        }

        // gettokenとAppConfigのリモート全停止状態が異なる場合は、DBのAppConfig情報をクリアする
        if (isRemoteAllStop != AppConfigPreferences.isStop(context)) {
            // If the token response and the cached AppConfig disagree about all-stop, the local
            // AppConfig is discarded so that it is fetched again. Example: all-stop false here but
            // isStop true, so the cache is reset.
            LogUtil.logInfo("[PPServiceController][startPPSDKService] gettokenとAppConfigのリモート全停止状態が異なるため、DBのAppConfig情報をクリア.")

            val s3Manager = PPS3Manager.getInstance(context)
            s3Manager.resetAppConfigLocal()
        }

        //バッチ処理のAppConfig取得時間リセット
        PPAppConfigManager.getInstance(context).initAppConfigResetDate()

        //端末のOSバージョンが4.Xの場合S3定期取得アラーム登録
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 the S3 list is fetched by alarm, in addition to the scheduled updates
            // started on the success path.
            LogUtil.logInfo("[PPServiceController][startPPSDKService] 4系のため、S3定期取得アラーム登録.")

            val s3ListInstance = PPScheduleManager.getInstance(context)
            s3ListInstance.registerGetS3ListAlarm()
        }

        //成功通知
        sdkManagerListenerSender.notifySuccessServiceStart()

        //バッチ処理のMainメソッドを呼ぶ
        BatchTaskManager.getInstance(context)
    }

    /**
     * PPSDKサービス停止処理.
     *
     * ・通信機能停止　・各機能停止　・ユーザー情報リクエストアラーム解除 ・各フラグOFF
     *
     * @param context コンテキスト
     */
    fun stopPPSDKService(context: Context) {
        // The network executor is shut down first, so later steps cannot start new requests. Each
        // detection feature is stopped only if its started flag is set. The service flag is
        // cleared before location services and batch state are reset.
        LogUtil.logInfo("[PPServiceController][stopPPSDKService] SDK停止処理")

        //通信機能停止
        PPNetworkManager.getInstance(context).shutdownExecutor()

        //ビーコン停止
        if (PermissionPreferences.isBeaconStarted(context)) {
            //ビーコン検知起動中の場合
            PPBeaconController.getInstance()
                .stopBeaconDetection(context)
        }
        //ジオフェンス停止
        if (PermissionPreferences.isGeoareaStarted(context)) {
            //ジオフェンス監視起動中の場合
            PPGeoAreaController.getInstance()
                .stopGeofenceMonitoring(context)
        }
        //WiFi停止
        if (PermissionPreferences.isWifiStarted(context)) {
            //WiFi検知起動中の場合
            WifiController.instances.stopWifiDetection(context)
        }

        //FCMトークン削除
        CommonSharedPreferences.setFcmRegistrationId(context, null)

        //ユーザー情報登録
        UserInputUtil.requestUserInput(context, true)

        //PPLogger停止
        stopEvveTroLogger(context)

        //ユーザー情報リクエストアラーム解除
        BatchTaskManager.stopAlarm(context)

        //バッチ処理停止
        PPScheduleManager.getInstance(context).cancelAllBatchJob()

        //サービス起動フラグを削除
        PermissionPreferences.setServiceStarted(context, false)

        //位置情報サービス停止
        LocationUtil.stopLocationService(context)

        //バッチ処理リセット
        BatchTaskManager.reset()

        //ロックオブジェクトリストを削除
        WakeLockUtil.clearWakeLockObjSet()
    }

    /**
     * SDKバージョンを保存し、変更があれば各種情報を初期化する
     *
     * @param context コンテキスト
     */
    // Moved here from PackageUtil: it resets PPS3Manager, which util/ sits below.
    private fun updateSdkVersion(context: Context) {
        // The version is fixed in code and compared with the stored one; the reset below runs on
        // the first start and on every start after the value changes.
        val sdkVersion = "1.25.01"
        val preVersion = CommonSharedPreferences.getSdkVersion(context)
        LogUtil.logInfo("##### [updatePPSDKVersion] sdkVersion:$sdkVersion, preVersion:$preVersion")
        // An empty stored version means this is the first start, which is handled the same way as
        // a version change.
        if (TextUtils.isEmpty(preVersion) || sdkVersion != preVersion) {
            CommonSharedPreferences.setSdkVersion(context, sdkVersion)
            // 初回起動 or アップデート起動時はリクエスト時間初期化
            BatchPrefs.clearS3ListRequestTime(context)
            // The stored version is written before the resets, so if a reset throws, the next
            // start sees an unchanged version and does not retry them.
            PPS3Manager.getInstance(context).resetAppConfigLocal()
            LogsSharedPreferences.removeRequestLocationUpdatesTime(context)
        } else {
            LogUtil.logInfo("##### [updatePPSDKVersion] バージョン変更なし.")
        }
    }
}
