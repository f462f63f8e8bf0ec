/*
 * Starts, stops and re-registers geofence monitoring, keeping the running state in
 * PermissionPreferences so the three paths agree. A start needs GeoAreaUtil's approval, refreshes
 * the geo list through PPS3Manager and then hands the best last known location to GeoAreaTask. A
 * re-paste goes ahead only when both the start permission and the started flag are set, and it
 * leaves the flag unchanged.
 */
package jp.evvetro.android.control

import android.content.Context
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.manager.PPS3Manager
import jp.evvetro.android.tasks.GeoAreaTask
import jp.evvetro.android.util.GeoAreaUtil
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.PermissionPreferences

class PPGeoAreaController private constructor() {

    fun startGeofenceMonitoring(context: Context) {
        LogUtil.logInfo("[PPGeoAreaController][startGeofenceMonitoringControl] ジオエリア検知開始の実処理.")

        // 未稼働などは処理終了。
        if(!GeoAreaUtil.judgeGeoAreaStart(context)) {
            return
        }

        // ジオエリアリストの取得・更新
        PPS3Manager.getInstance(context).requestGeoList()
        LogUtil.logInfo("[PPGeoAreaController][startGeofenceMonitoringControl] ジオエリア検知リスト取得・更新終了.")

        // ジオエリア検知を開始する。
        val isSuccess : Boolean = GeoAreaTask.startGeoAreaMonitoring(
            context,
            LocationUtil.getBestLastKnownLocation(context)
        )

        // Only a successful start writes the start log and marks geoarea started. A failed start
        // is recorded as stopped.
        if(isSuccess) {
            //ログ作成 ジオエリア開始
            LogCreateHandler.createGeoAreaStartLog(context)
            // geoarea start
            PermissionPreferences.markGeoareaStarted(context)
        }else {
            PermissionPreferences.markGeoareaStopped(context)
        }
    }

    fun stopGeofenceMonitoring(context: Context) {
        LogUtil.logInfo("[PPGeoAreaController][stopGeofenceMonitoring]")
        // The flag is set to stopped after the task is asked to stop, without first checking
        // whether monitoring was running.
        GeoAreaTask.stopGeoAreaMonitoring(context)
        PermissionPreferences.markGeoareaStopped(context)
    }

    /**
     * サークルジオエリアの貼り直しを行う。
     * @param context
     */
    fun repasteGeofence(context: Context) {
        LogUtil.logInfo("[PPGeoAreaController][rePasteGeofence] サークルジオエリアの貼り直しを行う.")

        // 起動があるかのチェック
        if (!PermissionPreferences.isStartPermissionsGeoarea(context)) {
            // ジオエリア検知起動拒否
            LogUtil.logInfo("[PPGeoAreaController][rePasteGeofence] ジオエリア検知起動拒否のため、処理終了.")
            return
        }

        //ジオエリアの有効無効のチェック
        val geoareaStart : Boolean = PermissionPreferences.isGeoareaStarted(context)
        if (!geoareaStart) {
            // ジオエリア無効
            LogUtil.logInfo("[PPGeoAreaController][rePasteGeofence] ジオエリア検知停止中のため、処理終了.")
            return
        }

        // 貼り直し実行
        val location = LocationUtil.getBestLastKnownLocation(context)
        // Re-registers the circular geo areas around the best last known location, without
        // fetching the geo list again or changing the started flag.
        GeoAreaTask.reStartGeoAreaMonitoring(context, location, true, true)
    }

    companion object {
        /**
         * A single eager instance shared by all callers.
         */
        private val instance = PPGeoAreaController()

        fun getInstance(): PPGeoAreaController {
            return instance
        }
    }
}
