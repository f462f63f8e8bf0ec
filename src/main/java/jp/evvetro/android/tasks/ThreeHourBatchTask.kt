/*
 * Runs the three-hourly batch. It records the batch time, queues a geofence re-paste on the
 * geo-area thread, then restarts location updates. The reset interval is 10,800,000 ms (3 h). The
 * re-paste only runs later on that thread, so restartLocation is called right after queuing it,
 * without waiting for it to finish. The re-paste does nothing when the SDK is remotely stopped or
 * stopped. If only the geo feature is remotely stopped, it stops geofence monitoring instead of
 * re-pasting.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.os.PowerManager
import jp.evvetro.android.control.PPGeoAreaController
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.WakeLockUtil
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.PermissionPreferences
import java.io.Serializable
import java.util.Date

/**
 * 3時間バッチの処理
 */
class ThreeHourBatchTask : AppConfigTask(), Serializable {

    override fun getKey(): String = "prepare.three.hour.batch.task"

    /**
     * Default of 10,860,000 ms, which is one minute longer than the 10,800,000 ms reset interval.
     */
    override fun getDefaultValue(): Long = 10860000L

    override fun getResetIntervalMillis(context: Context): Long {
        return 10800000L
    }

    override fun getMaxCount(context: Context): Int {
        LogUtil.logDebug("[PPThreeHourBatchTask] doJob")
        BatchPrefs.updateBatchDate(
            context,
            "batch.three.hour",
            Date().time
        )

        // ジオエリアのメインスレッドハンドラを利用
        rePasteGeoArea(context)

        // 位置情報の取得処理
        LocationUtil.restartLocation(context)
        // Always returns 0, whatever the outcome of the posted re-paste.
        return 0
    }
    //ジオ貼り直し処理を行う
    private fun rePasteGeoArea(inContext: Context) {
        val runnable: Runnable = object : Runnable {
            override fun run() {
                LogUtil.logInfo("[PPThreeHourBatchTask][rePasteGeoArea] ジオ貼り直し 開始. context:$inContext")
                var wakeLock: PowerManager.WakeLock? = null
                try {
                    // If acquiring throws, wakeLock stays null and that null is still passed to
                    // releaseWakeLock in finally.
                    wakeLock = WakeLockUtil.acquireWakeLock(inContext, PPGeoAreaController::class.java)
                    /**
                     * リモート全停止の場合は処理を行わない
                     * 停止中の場合は処理を行わない
                     */
                    if ((!PermissionPreferences.isRemoteStopPpsdk(inContext)) &&
                        (PermissionPreferences.isServiceStarted(inContext))
                    ) {
                        /**
                         * ジオ機能停止時はジオの停止処理を実行
                         */
                        if (PermissionPreferences.isRemoteStopGeoarea(inContext)) {
                            PPGeoAreaController.getInstance()
                                .stopGeofenceMonitoring(inContext)
                            // Returning here still runs the finally block, so the wake lock is
                            // released on this path too.
                            return
                        }
                        PPGeoAreaController.getInstance().repasteGeofence(inContext)
                    } else {
                        LogUtil.logInfo("[PPThreeHourBatchTask][rePasteGeoArea] リモート全停止 or SDK停止中のため処理終了.")
                    }
                } catch (ncdfe: NoClassDefFoundError) {
                    // NoClassDefFoundError is an Error, not an Exception, so it needs its own
                    // catch to be logged and turned into an error log.
                    LogUtil.logException("[PPThreeHourBatchTask][rePasteGeoArea] : " + ncdfe.message, ncdfe)
                    // エラーログ生成
                    LogCreateHandler.createErrorLog(
                        inContext,
                        ExceptionConverter.fromThrowable(ncdfe)
                    )
                } catch (e: Exception) {
                    LogUtil.logException("[PPThreeHourBatchTask][rePasteGeoArea] : " + e.message, e)
                    // エラーログ生成
                    LogCreateHandler.createErrorLog(
                        inContext,
                        ExceptionConverter.fromThrowable(e)
                    )
                } finally {
                    LogUtil.logInfo("[PPThreeHourBatchTask][rePasteGeoArea] ジオ貼り直し 終了.")
                    WakeLockUtil.releaseWakeLock(PPGeoAreaController::class.java, wakeLock)
                }
            }
        }
        // メインスレッドハンドラ
        PPMainHandlerThreadTask.getInstance(inContext).postToGeoAreaThread(runnable)
    }

    companion object {
        private const val serialVersionUID = 8531245739641223373L
    }
}
