/*
 * A JobScheduler service that dispatches on job id: the two batch ids run doBatchTask, and the two
 * adjustment-log ids send logs of the type stored in the job extras. Once the SDK start permission
 * is set, onStartJob posts the work to the main-thread handler and returns true; the posted block
 * calls jobFinished without rescheduling whether the work succeeded or threw. The offline batch
 * reconciles geo area, beacon and WiFi detection against their permission and remote-stop flags,
 * writes a user statistics log, resets detection counts, then stops or resumes beacon scanning.
 * The network batch refreshes the token and S3 updates, and both batch paths record their run time
 * before handing task names to BatchTaskManager.
 */
package jp.evvetro.android.schedule

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.Build
import java.util.Date
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.appconfig.SendLogJobStore
import jp.evvetro.android.control.PPSDKController
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.log.SendNetworkManager
import jp.evvetro.android.manager.PPS3Manager
import jp.evvetro.android.request.AppAuthRequest
import jp.evvetro.android.scan.BeaconScanManager
import jp.evvetro.android.tasks.BatchTaskManager
import jp.evvetro.android.tasks.PPAppConfigManager
import jp.evvetro.android.tasks.PPMainHandlerThreadTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.NetworkUtil
import jp.evvetro.android.util.PackageUtil

class PPJobService : JobService() {

    companion object {
        const val BUNDLE_JOB_TASK_NETWORK_FLAG: String = "BUNDLE_JOB_TASK_NETWORK_FLAG"
        /**
         * Stored under BUNDLE_JOB_TASK_NETWORK_FLAG in the batch job extras; onStartJob compares
         * against the 0 value only.
         */
        const val JOB_NETWORK_FLAG_TRUE = 0
        const val JOB_NETWORK_FLAG_FALSE = 1
        // PPSDKバッチ(ネットワーク有り)
        const val PP_JOB_ID_NETWORK_BATCH = 3585
        // PPSDKバッチ(ネットワーク無し)
        const val PP_JOB_ID_NOT_NETWORK_BATCH = 3586
        // PPSDK Adjust送信
        const val PP_JOB_ID_LOG_ADJUSTMENT_IMP = 3588
        /**
         * Both adjustment-log ids take the same path and are removed from SendLogJobStore after
         * sending.
         */
        const val PP_JOB_ID_LOG_ADJUSTMENT_CLICK = 3589
    }

    /**
     * 各検知の起動停止チェック
     */
    private fun checkPermissions(context: Context) {
        // The remote full-stop flag skips all reconciliation and leaves each detector in its
        // current state.
        if (PermissionPreferences.isRemoteStopPpsdk(applicationContext)) {
            LogUtil.logInfo("[PPJobService][checkPermissions] PPSDKリモート全停止中は処理しない.")
            return
        }
        // Entries 0, 1 and 2 are read as location, beacon and WiFi permission; a shorter result
        // throws here, and the exception is caught in onStartJob.
        val permissionStates = PackageUtil.getDetectionStates(context)
        // ロケーション権限状態
        val isLocationPermission = permissionStates[0]
        // 近接権限状態
        val isBeaconPermission = permissionStates[1]
        // WiFi権限状態
        val isWiFiPermission = permissionStates[2]
        LogUtil.logInfo("[PPJobService][checkPermissions] 各検知可能有無 ジオ:" + isLocationPermission
            + ", ビーコン:" + isBeaconPermission + ", WiFi:" + isWiFiPermission)

        // These started flags make each branch below a no-op when a detector is already in its
        // desired state.
        val isGeoAreaStarted: Boolean = PermissionPreferences.isGeoareaStarted(context)
        val isBeaconStarted: Boolean = PermissionPreferences.isBeaconStarted(context)
        val isWiFiStarted: Boolean = PermissionPreferences.isWifiStarted(context)
        LogUtil.logInfo("[PPJobService][checkPermissions] ジオ検知起動 :" + isGeoAreaStarted)
        LogUtil.logInfo("[PPJobService][checkPermissions] ビーコン検知起動 :" + isBeaconStarted)
        LogUtil.logInfo("[PPJobService][checkPermissions] WiFi検知起動 :" + isWiFiStarted)

        // ジオエリア
        val isGeoAreaDetectable = (PermissionPreferences.isStartPermissionsGeoarea(context)
            && !PermissionPreferences.isRemoteStopGeoarea(context)
            && !PPAppConfigManager.getInstance(context).isGeoAreaDetectable()
            && isLocationPermission)
        // The config manager's check is negated in the condition above, so geo area runs only
        // while it returns false. Start only when detectable and not running, and stop only when
        // running and not detectable; for example, a revoked location permission while started
        // leads to innerStopGeofenceMonitoring.
        if (isGeoAreaDetectable && !isGeoAreaStarted) {
            LogUtil.logInfo("[PPJobService][checkPermissions] ネガティブオン:  GeoArea")
            PPSDKController.getInstance().innerStartGeofenceMonitoring(context)
        } else if (!isGeoAreaDetectable && isGeoAreaStarted) {
            LogUtil.logInfo("[PPJobService][checkPermissions] ネガティブオフ:  GeoArea")
            PPSDKController.getInstance().innerStopGeofenceMonitoring(context)
        }

        // ビーコン
        val isBeaconDetectable = (PermissionPreferences.isStartPermissionsBeacon(context)
            && !PermissionPreferences.isRemoteStopBeacon(context)
            && !PPAppConfigManager.getInstance(context).isBeaconDetectable()
            && isBeaconPermission)
        if (isBeaconDetectable && !isBeaconStarted) {
            LogUtil.logInfo("[PPJobService][checkPermissions] ネガティブオン:  Beacon")
            PPSDKController.getInstance().innerStartBeaconDetection(context)
        } else if (!isBeaconDetectable && isBeaconStarted) {
            LogUtil.logInfo("[PPJobService][checkPermissions] ネガティブオフ:  Beacon")
            PPSDKController.getInstance().innerStopBeaconDetection(context)
        }

        // WiFi
        val isWiFiDetectable = (PermissionPreferences.isStartPermissionsWifi(context)
            && !PermissionPreferences.isRemoteStopWifi(context)
            && isWiFiPermission)
        if (isWiFiDetectable && !isWiFiStarted) {
            LogUtil.logInfo("[PPJobService][checkPermissions] ネガティブオン:  WiFi")
            PPSDKController.getInstance().innerStartWifiDetection(context)
        } else if (!isWiFiDetectable && isWiFiStarted) {
            LogUtil.logInfo("[PPJobService][checkPermissions] ネガティブオフ:  WiFi")
            PPSDKController.getInstance().innerStopWifiDetection(context)
        }
    }

    /**
     * The lock is this service instance, which doSendAdjustLog also uses, so a batch run and a log
     * send never overlap.
     */
    @Synchronized
    private fun doBatchTask(isNetwork: Boolean) {
        LogUtil.logInfo("[PPJobService] doBatchTask : $isNetwork")

        // Task names gathered here go to executeJobs in one call at the end: two on the network
        // path, one offline.
        val jobList = mutableListOf<String>()

        if (isNetwork) {
            jobList.add("prepare.user.authentication.task")
            jobList.add("prepare.send.feedback.task")

            // 定期タスク処理
            startGetTokenRequest()
            PPS3Manager.getInstance(applicationContext).startScheduledUpdates()

        } else {
            // The permission process timer is stopped only on API 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PPSDKController.getInstance().stopPermissionProcessTimer()
            }

            // Runs before resetDetectCount, so it uses the limit flags as they stood before
            // this refresh.
            checkPermissions(applicationContext)

            jobList.add("prepare.three.hour.batch.task")

            // While remote full stop is on, the statistics log is skipped but the rest of the
            // batch still runs.
            if (PermissionPreferences.isRemoteStopPpsdk(applicationContext)) {
                LogUtil.logInfo("[PPJobService][バッチ]リモート全停止中はユーザーログを作成しない")
            } else {
                LogUtil.logInfo("[PPJobService][バッチ]ユーザーログ作成チェック")
                LogCreateHandler.createUserStatisticsLog(applicationContext)
            }

            // The reset comes before the check below, so that check sees the refreshed counts.
            PPAppConfigManager.getInstance(applicationContext).resetDetectCount()
            // A true result is treated as the detection limit being reached: beacon scanning is
            // not resumed, and running beacon detection is stopped.
            if (PPAppConfigManager.getInstance(applicationContext).isBeaconDetectable()) {
                LogUtil.logInfo("[PPJobService] 検知上限のためビーコンリスタートしない")
                // 検知上限中にビーコン検知が起動していれば停止する
                if (PermissionPreferences.isBeaconStarted(applicationContext)) {
                    LogUtil.logInfo("[PPJobService] 検知上限中に検知停止してないため、ビーコン停止処理")
                    PPSDKController.getInstance().innerStopBeaconDetection(applicationContext)
                }
            } else {
                // This runnable runs later, after doBatchTask and onStartJob's try block have
                // finished, so it needs its own catch.
                PPMainHandlerThreadTask.getInstance(applicationContext).postToMainThread(Runnable {
                    try {
                        //再度、ビーコン検知が起動中か判定し、起動中であればスキャンを再開する
                        LogUtil.logInfo("[PPJobService] ビーコンスキャンをリスタート判定.")
                        if (PermissionPreferences.isBeaconStarted(applicationContext)) {
                            LogUtil.logInfo("[PPJobService] ビーコンスキャンをリスタート開始.")
                            BeaconScanManager().resumeBeaconScan(applicationContext)
                        }

                    } catch (e: Exception) {
                        LogUtil.logException("[PPJobService]ビーコンスキャンリスタート : " + e.message, e)
                    }
                })
            }
        }
        // バッチ動作時刻を設定します。
        BatchPrefs.setBatchJobDoTime(applicationContext, Date().time, isNetwork)
        // バッチ実行
        val isExecuted = BatchTaskManager.getInstance(applicationContext).executeJobs(jobList)
        LogUtil.logInfo("[PPJobService] バッチ実行 : " + isExecuted)
    }

    @Synchronized
    private fun doSendAdjustLog(sendLogType: String) {
        LogUtil.logInfo("[PPJobService] doSendAdjustLog")
        // While remote full stop is on nothing is sent, yet onStartJob still removes the job id
        // from SendLogJobStore.
        if (PermissionPreferences.isRemoteStopPpsdk(applicationContext)) {
            LogUtil.logInfo("[doSendAdjustLog] PPSDKサービス停止中のためログ送信しない")
            return
        }
        val sendNetworkManager = SendNetworkManager.getOrCreate(applicationContext)
        sendNetworkManager.sendLogs(sendLogType)
    }

    private fun startGetTokenRequest() {
        val auth = AppAuthRequest(applicationContext)
        // The result only changes the log message; nothing else depends on whether the token
        // request succeeded.
        val requestState = if (auth.isRequestSucceeded()) "正常終了." else "異常終了."
        LogUtil.logInfo("[PPJobService][startGetTokenRequest] gettoken処理 $requestState")
    }

    override fun onCreate() {
        super.onCreate()
        LogUtil.logContext(applicationContext)
        LogUtil.logInfo("[PPJobService] onCreate.");
    }

    override fun onDestroy() {
        super.onDestroy();
        LogUtil.logInfo("[PPJobService] onDestroy.")
    }

    /**
     * Returning false tells JobScheduler no work is pending. Returning true after posting keeps
     * the job held until jobFinished runs in the finally block.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        LogUtil.logInfo("[PPJobService] onStartJob")

        if (!PermissionPreferences.isStartPermissionsPpsdk(applicationContext)) {
            return false
        }
        PPMainHandlerThreadTask.getInstance(applicationContext).postToMainThread(Runnable {
            try {
                val jobId = params.jobId
                var sendLogType: String
                LogUtil.logInfo(
                    "[PPJobService] onStartJob jobId:$jobId, isNetwork:${
                        NetworkUtil.isConnected(applicationContext)
                    }"
                )

                if (AppMeta.isSdkDevelop(applicationContext)) {
                    // 確認用
                    LogsSharedPreferences.setJobHistoryInfo(applicationContext, jobId);
                }

                // Both batch ids run the same method; network or offline is chosen by the extras
                // flag, not by which id fired.
                if (PP_JOB_ID_NETWORK_BATCH == jobId || PP_JOB_ID_NOT_NETWORK_BATCH == jobId) {
                    val extras = params.extras
                    // Bundle.getInt returns 0 for a missing key, which equals
                    // JOB_NETWORK_FLAG_TRUE, so a batch job without the flag takes the network
                    // path.
                    val isNetwork  = extras.getInt(BUNDLE_JOB_TASK_NETWORK_FLAG) == JOB_NETWORK_FLAG_TRUE
                    doBatchTask(isNetwork)

                } else if (PP_JOB_ID_LOG_ADJUSTMENT_IMP == jobId || PP_JOB_ID_LOG_ADJUSTMENT_CLICK == jobId) {
                    val extras = params.extras
                    // If the extras lack the log type, this throws: the catch logs it, jobFinished
                    // still runs, and the job id stays in SendLogJobStore.
                    sendLogType = extras.getString("intent_key_send_log_type")!!
                    LogUtil.logInfo("[PPJobService] onStartJob sendLogType:$sendLogType")
                    doSendAdjustLog(sendLogType)
                    SendLogJobStore.removeSendLogJobId(applicationContext, jobId)
                }
                LogUtil.logInfo("[PPJobService] onStartJob jobId:" + jobId + " end.")
            } catch (e: Exception) {
                LogUtil.logException("[PPJobService][onStartJob] : " + e.message, e)
            } finally {
                // needsReschedule is false, so JobScheduler does not retry a failed run.
                jobFinished(params, false);
            }
        })
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        LogUtil.logInfo("[PPJobService] onStopJob")
        // Returning false means a job stopped by the system is not rescheduled; work already
        // posted to the main thread still runs.
        return false
    }

}
