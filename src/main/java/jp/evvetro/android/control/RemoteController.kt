/*
 * Applies remote stop and release commands to the SDK and its detection features: PPSDK, beacon,
 * geo-area, WiFi, time push and error log. Each feature has a private execute method that compares
 * the requested stop flag with the one stored in PermissionPreferences and returns early when they
 * match, so a repeated command does nothing. A changed flag is stored first; then a running
 * feature is stopped, or a released feature is restarted through PPSDKController, usually only
 * when its start permission flag is set. The public entry points route one named feature, all
 * features, or every feature except PPSDK.
 */
package jp.evvetro.android.control

import android.content.Context
import jp.evvetro.android.config.StopType
import jp.evvetro.android.logger.PPLogger
import jp.evvetro.android.tasks.BatchTaskManager
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.UserInputUtil
import jp.evvetro.android.appconfig.PermissionPreferences

/**
 * リモート停止制御に関するコントローラークラスです.
 *
 */
class RemoteController {

    /**
     * PPSDKサービス再起動処理.
     *
     * DBフラグ から停止権限フラグのPPSDKの権限状態取得.
     *
     * 権限が有効の場合のみ、PPSDKを再起動実行.
     *
     */
    private fun restartPPSDKService(context: Context) {
        // Restarts only when the stored PPSDK start permission is set; otherwise a release only
        // clears the remote stop flag and the service stays down until something else starts it.
        if (PermissionPreferences.isStartPermissionsPpsdk(context)) {
            LogUtil.logInfo("[PPRemoteController][restartPPSDKService] 再起動: PPSDK")
            // The batch manager is reset before the restart, so the restarted service works with
            // fresh batch state rather than state left over from before the stop.
            BatchTaskManager.reset()
            PPSDKController.getInstance().innerStartPPSDKService(context, null, null, true)
        }
    }

    /**
     * PPSDKサービス制御実行処理.
     *
     * @param isRemoteStop  停止フラグ
     */
    private fun executePPSDKProcess(context: Context, isRemoteStop: Boolean) {
        LogUtil.logInfo("[PPRemoteController][executePPSDKProcess] リモート停止フラグ: PPSDK:$isRemoteStop")

        // A repeated command is ignored. For example, if the stored flag is already true and
        // another stop arrives, nothing is saved, stopped or restarted.
        if (PermissionPreferences.isRemoteStopPpsdk(context) == isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executePPSDKProcess] リモート停止フラグが同じため終了: PPSDK")
            return
        }

        //リモート停止フラグ保存
        PermissionPreferences.setRemoteStopPpsdk(context, isRemoteStop)

        // The stop flag is saved even when the service is not running; in that case only the flag
        // changes, and a later release uses it to decide whether to restart.
        if (isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executePPSDKProcess] リモート停止: PPSDK")

            // サービス起動フラグを確認し、起動中なら停止
            if (PermissionPreferences.isServiceStarted(context)) {
                LogUtil.logInfo("[PPRemoteController][executePPSDKProcess] 停止: PPSDK")
                PPSDKController.getInstance().innerStopPPSDKService(context)
            }

        } else {
            LogUtil.logInfo("[PPRemoteController][executePPSDKProcess] リモート停止しない: PPSDK")
            restartPPSDKService(context)
        }
    }

    /**
     * ビーコン検知再起動処理.
     *
     * ・DBフラグ から停止権限フラグのビーコンの権限状態取得.
     *
     * ・権限が有効の場合のみ、ビーコン検知実行.
     *
     */
    private fun restartBeaconDetection(context: Context) {
        // Start permission and remote stop are separate flags: releasing the remote stop restarts
        // beacon detection only when the stored beacon start permission is also set.
        if (PermissionPreferences.isStartPermissionsBeacon(context)) {
            LogUtil.logInfo("[PPRemoteController][restartBeaconDetection] 再起動: ビーコン")
            PPSDKController.getInstance().innerStartBeaconDetection(context)
        }
    }

    /**
     * ビーコン制御実行処理.
     *
     * @param isRemoteStop  停止フラグ
     */
    private fun executeBeaconProcess(context: Context, isRemoteStop: Boolean) {
        LogUtil.logInfo("[PPRemoteController][executeBeaconProcess] リモート停止フラグ: ビーコン:$isRemoteStop")

        // Same sequence as the PPSDK method: skip if unchanged, store the flag, then stop only if
        // the beacon started flag is set, or restart through the permission check.
        if (PermissionPreferences.isRemoteStopBeacon(context) == isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executeBeaconProcess] リモート停止フラグが同じため終了: ビーコン")
            return
        }

        //リモート停止フラグ保存
        PermissionPreferences.setRemoteStopBeacon(context, isRemoteStop)

        if (isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executeBeaconProcess] リモート停止: ビーコン")

            if (PermissionPreferences.isBeaconStarted(context)) {
                LogUtil.logInfo("[PPRemoteController][executeBeaconProcess] 停止: ビーコン")
                PPSDKController.getInstance().innerStopBeaconDetection(context)
            }

        } else {
            LogUtil.logInfo("[PPRemoteController][executeBeaconProcess] リモート停止しない: ビーコン")
            restartBeaconDetection(context)
        }
    }

    /**
     * WiFi検知再起動処理.
     *
     * ・DBフラグ から停止権限フラグのWiFiの権限状態取得.
     *
     * ・権限が有効の場合のみ、WiFi検知実行.
     *
     */
    private fun restartWiFiDetection(context: Context) {
        // As with beacon, a release with no stored WiFi start permission leaves detection off.
        if (PermissionPreferences.isStartPermissionsWifi(context)) {
            LogUtil.logInfo("[PPRemoteController][restartWiFiDetection] 再起動: WiFi")
            PPSDKController.getInstance().innerStartWifiDetection(context)
        }
    }

    /**
     * ジオエリア制御実行処理.
     *
     * @param isRemoteStop  停止フラグ
     */
    private fun executeGeoAreaProcess(context: Context, isRemoteStop: Boolean) {
        LogUtil.logInfo("[PPRemoteController][executeGeoAreaProcess] リモート停止フラグ: ジオエリア:$isRemoteStop")

        // Unlike beacon and WiFi, the release branch here calls the start method directly instead
        // of going through a restart helper.
        if (PermissionPreferences.isRemoteStopGeoarea(context) == isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executeGeoAreaProcess] リモート停止フラグが同じため終了: ジオエリア")
            return
        }

        //リモート停止フラグ保存
        PermissionPreferences.setRemoteStopGeoarea(context, isRemoteStop)

        if (isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executeGeoAreaProcess] リモート停止: ジオエリア")

            if (PermissionPreferences.isGeoareaStarted(context)) {
                LogUtil.logInfo("[PPRemoteController][executeGeoAreaProcess] 停止: ジオエリア")
                PPSDKController.getInstance().innerStopGeofenceMonitoring(context)
            }

        } else {
            LogUtil.logInfo("[PPRemoteController][executeGeoAreaProcess] リモート停止しない: ジオエリア(再起動)")
            // The start permission flag is checked inside innerStartGeofenceMonitoring
            // (GeoAreaUtil.judgeGeoAreaStart), not here as for beacon and WiFi.
            PPSDKController.getInstance().innerStartGeofenceMonitoring(context)
        }
    }

    /**
     * WiFi制御実行処理.
     *
     * @param isRemoteStop  停止フラグ
     */
    private fun executeWiFiProcess(context: Context, isRemoteStop: Boolean) {
        LogUtil.logInfo("[PPRemoteController][executeWiFiProcess] リモート停止フラグ: WiFi:$isRemoteStop")

        // Uses the same skip, store, then stop or restart sequence as the beacon method, with the
        // WiFi stop flag and the WiFi started flag.
        if (PermissionPreferences.isRemoteStopWifi(context) == isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executeWiFiProcess] リモート停止フラグが同じため終了: WiFi")
            return
        }

        //リモート停止フラグ保存
        PermissionPreferences.setRemoteStopWifi(context, isRemoteStop)

        if (isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executeWiFiProcess] リモート停止: WiFi")

            if (PermissionPreferences.isWifiStarted(context)) {
                LogUtil.logInfo("[PPRemoteController][executeWiFiProcess] 停止: WiFi")
                PPSDKController.getInstance().innerStopWifiDetection(context)
            }

        } else {
            LogUtil.logInfo("[PPRemoteController][executeWiFiProcess] リモート停止しない: WiFi")
            restartWiFiDetection(context)
        }
    }


    /**
     * エラーログ制御実行処理.
     *
     * @param context       コンテキスト
     * @param isRemoteStop  停止フラグ
     */
    private fun executeErrorLogProcess(context: Context, isRemoteStop: Boolean) {
        LogUtil.logInfo("[PPRemoteController][executeErrorLogProcess] リモート停止フラグ: エラーログ:$isRemoteStop")

        // The value from isErrorLogEnabled is compared directly with isRemoteStop, and setErrorLog
        // then stores isRemoteStop. The early return therefore fires whenever that stored value
        // already equals the requested stop flag.
        if (PermissionPreferences.isErrorLogEnabled(context) == isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executeErrorLogProcess] リモート停止フラグが同じため終了: エラーログ")
            return
        }

        //権限フラグ値保存
        PermissionPreferences.setErrorLog(context, isRemoteStop)

        // The preference has already been written before this call, so if the logger throws, the
        // stored flag and the logger's own stop flag may differ until the next change.
        try {
            //PPLoggerの停止フラグを設定
            PPLogger.getLogger(context).setStopFlagOfErrorLog(isRemoteStop)
        } catch (e: Exception) {
            LogUtil.logException("[PPRemoteController][executeErrorLogProcess] : " + e.message, e)
        }
    }

    /**
     * タイムプッシュ制御実行処理.
     *
     * @param isRemoteStop  停止フラグ
     */
    private fun executeTimePushProcess(context: Context, isRemoteStop: Boolean) {
        LogUtil.logInfo("[PPRemoteController][executeTimePushProcess] リモート停止フラグ: TimePush:$isRemoteStop")

        if (PermissionPreferences.isRemoteStopTimePush(context) == isRemoteStop) {
            LogUtil.logInfo("[PPRemoteController][executeTimePushProcess] リモート停止フラグが同じため終了: TimePush")
            return
        }

        //リモート停止フラグ保存
        PermissionPreferences.setRemoteStopTimePush(context, isRemoteStop)

        val log: String
        if (isRemoteStop) {
            log = "[PPRemoteController][executeTimePushProcess] リモート停止: TimePush"
        } else {
            log = "[PPRemoteController][executeTimePushProcess] リモート停止しない: TimePush"
        }
        LogUtil.logInfo(log)

        // The token user-input request runs for both stop and release, but only when the flag
        // actually changed; an unchanged flag returns before reaching it.
        UserInputUtil.requestUserInputForToken(context)
    }

    /**
     * SDK起動時のリモート全停止解除.
     *
     * @param context コンテキスト
     */
    fun releaseRemoteAllStopForSDKStart(context: Context) {
        // PPSDK is left out here because startPPSDKService clears that flag itself. Each feature
        // is released with false, so only features whose stored stop flag was true are saved and
        // restarted; the others return early.
        LogUtil.logInfo("[PPRemoteController][releaseRemoteAllStopForSDKStart] 起動時リモート全停止解除")

        //ビーコン
        executeBeaconProcess(context, false)
        //ジオエリア
        executeGeoAreaProcess(context, false)
        //WiFi
        executeWiFiProcess(context, false)
        //タイムプッシュ
        executeTimePushProcess(context, false)
        //エラーログ
        executeErrorLogProcess(context, false)
    }

    /**
     * リモート個別停止制御実行処理
     *
     * @param context 　        コンテキスト
     * @param remoteStopFuncName 停止機能種別
     * @param isRemoteStop       リモート停止フラグ
     */
    fun executeRemoteStop(context: Context, remoteStopFuncName: String, isRemoteStop: Boolean) {
        //SDK本体/解除停止
        if (remoteStopFuncName == StopType.PPSDK_STOP.name) {
            // The name is compared with StopType enum names using exact string equality. A name
            // that matches none of the six does nothing. The two if chains are independent, but
            // each name can match at most one branch.
            executePPSDKProcess(context, isRemoteStop)
        
        //リモート位置情報停止/解除処理
        } else if (remoteStopFuncName == StopType.BEACON_STOP.name) {
            //ビーコン
            executeBeaconProcess(context, isRemoteStop)
        
        } else if (remoteStopFuncName == StopType.GEOAREA_STOP.name) {
            //ジオエリア
            executeGeoAreaProcess(context, isRemoteStop)
        
        } else if (remoteStopFuncName == StopType.WIFI_STOP.name) {
            //WiFi
            executeWiFiProcess(context, isRemoteStop)
        }

        //その他
        if (remoteStopFuncName == StopType.TIME_NOTIFICATION_STOP.name) {
            //タイムプッシュ停止/解除
            executeTimePushProcess(context, isRemoteStop)
        
        } else if (remoteStopFuncName == StopType.ERROR_LOG_STOP.name) {
            //エラーログ停止/解除処理
            executeErrorLogProcess(context, isRemoteStop)
        }
    }

    /**
     * リモート全停止(解除)制御実行処理.
     *
     * @param context       コンテキスト
     * @param isRemoteStop  停止フラグ
     */
    fun executeRemoteAllStop(context: Context, isRemoteStop: Boolean) {
        // PPSDK is handled first. On release this can restart the service before the beacon,
        // geo-area and WiFi releases restart their own detection; on stop the service is stopped
        // before the individual features.
        LogUtil.logInfo("[PPRemoteController][executeRemoteAllStop] リモート全停止(解除) : $isRemoteStop")

        //SDK本体/解除停止
        executePPSDKProcess(context, isRemoteStop)
        //ビーコン
        executeBeaconProcess(context, isRemoteStop)
        //ジオエリア
        executeGeoAreaProcess(context, isRemoteStop)
        //WiFi
        executeWiFiProcess(context, isRemoteStop)
        //タイムプッシュ
        executeTimePushProcess(context, isRemoteStop)
        //エラーログ
        executeErrorLogProcess(context, isRemoteStop)
    }

}
