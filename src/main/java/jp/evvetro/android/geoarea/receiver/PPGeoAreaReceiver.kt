/*
 * Handles geofence broadcasts by moving all work onto the geo-area thread, where it first checks
 * that the geo feature is started and the detection limit is not reached, then parses the event
 * and sends enter or exit transitions to their handlers. Entry runs circle-area session handling
 * for each circle ID and records polygon hits in development builds. Exit ends the circle sessions
 * and deletes their stored monitoring entries. Both paths then pass the whole event to
 * GeofenceEventHandler and may re-arm polygon monitoring around the triggering location.
 */
package jp.evvetro.android.geoarea.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.text.TextUtils
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import jp.evvetro.android.control.PPSDKController
import jp.evvetro.android.tasks.GeoAreaCircleSessionTask
import jp.evvetro.android.tasks.GeoAreaTask
import jp.evvetro.android.tasks.GeofenceEventHandler
import jp.evvetro.android.tasks.PPAppConfigManager
import jp.evvetro.android.tasks.PPMainHandlerThreadTask
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.GeoSharedPreferences
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences

class PPGeoAreaReceiver : BroadcastReceiver() {

    /**
     * Geofenceへの進入
     * @param context
     * @param geofencingEvent
     */
    private fun geofenceEnter(context: Context, geofencingEvent: GeofencingEvent) {
        val triggeringGeofences = geofencingEvent.triggeringGeofences
        // Nothing happens when the event names no geofences: neither the per-area handling nor the
        // shared handler nor the monitoring restart runs.
        if (triggeringGeofences == null || triggeringGeofences.size == 0) {
            return
        }
        LogUtil.logInfo("[PPGeoAreaReceiver][geofenceEnter] " + "ジオエリア検知位置情報: " + geofencingEvent.triggeringLocation)

        // Stays true unless the triggering set includes the area whose ID is exactly
        // PolyGeoAreaLarge. For example, IDs [A1, PolyGeoAreaLarge] handle A1 as a circle and then
        // skip the polygon restart at the end.
        var isPolygonDetect = true
        for (geofence in triggeringGeofences) {
            LogUtil.logInfo("[PPGeoAreaReceiver][geofenceEnter] " + "発生ID : " + geofence.requestId)
            if (TextUtils.isEmpty(geofence.requestId)) {
                continue
            }
            // Any ID containing PolyGeoArea counts as a polygon area and gets no per-area entry
            // handling here; every other non-empty ID is treated as a circle area.
            if (geofence.requestId.contains("PolyGeoArea")) {
                // ポリゴンエリア
                if ("PolyGeoAreaLarge" == geofence.requestId) {
                    isPolygonDetect = false
                    continue
                }
                // Polygon hits are written to the log history only when AppMeta reports an SDK
                // development build.
                if (AppMeta.isSdkDevelop(context)) {
                    LogsSharedPreferences.setPolygonGeoInfoHistory(context, geofence.requestId)
                }
            } else {
                // サークルエリア
                // 進入処理を行う
                GeoAreaCircleSessionTask.handleAtGeoAreaCircle(context, geofence.requestId)
            }
        }

        GeofenceEventHandler.handleGeofenceEvent(context, geofencingEvent)
        // If the detection limit has been reached, monitoring is stopped instead of being re-armed
        // for polygons.
        if (PPAppConfigManager.getInstance(context).isGeoAreaDetectable()) {
            PPSDKController.getInstance().innerStopGeofenceMonitoring(context)
        } else {
            val currentLocation = geofencingEvent.triggeringLocation
            setGeoAreaForPolygonDetect(context, isPolygonDetect, currentLocation)
        }
    }

    /**
     * Geofenceからの離脱
     * @param context
     * @param geofencingEvent
     */
    private fun geofenceExit(context: Context, geofencingEvent: GeofencingEvent) {
        val triggeringGeofences = geofencingEvent.triggeringGeofences
        if (triggeringGeofences == null || triggeringGeofences.size == 0) {
            return
        }
        LogUtil.logInfo("[PPGeoAreaReceiver][geofenceExit] " + "ジオエリア離脱位置情報: " + geofencingEvent.triggeringLocation)
        val removeGeoList = ArrayList<String>()
        for (geofence in triggeringGeofences) {
            LogUtil.logInfo("[PPGeoAreaReceiver][geofenceExit] " + "発生ID : " + geofence.requestId)
            // Unlike entry, IDs are not checked for emptiness here. Polygon IDs are skipped, and
            // only circle IDs are handled and collected.
            if (!geofence.requestId.contains("PolyGeoArea")) {
                // サークルエリア
                // 離脱処理を行う
                GeoAreaCircleSessionTask.handleLeftGeoAreaCircle(context, geofence.requestId)
                // 丸エリア用のジオIDとして保持
                removeGeoList.add(geofence.requestId)
            }
        }
        // Removes the stored monitoring entries of every circle area just left, in one call after
        // the loop.
        GeoSharedPreferences.deleteCircleGeoMonitoringWithGeoId(context, removeGeoList)

        GeofenceEventHandler.handleGeofenceEvent(context, geofencingEvent)
        val currentLocation = geofencingEvent.triggeringLocation
        // Exit always re-arms polygon monitoring, with no check of the detection limit.
        setGeoAreaForPolygonDetect(context, true, currentLocation)
    }

    /**
     * ポリゴンエリア向けセット
     * @param context
     * @param isPolygonGeo
     * @param currentLocation
     */
    private fun setGeoAreaForPolygonDetect(context: Context, isPolygonGeo: Boolean, currentLocation: Location) {
        // Receives false only when entry triggered PolyGeoAreaLarge.
        if (!isPolygonGeo) {
            return
        }
        val isAreaCheck = false
        val isAreaPolygon = true

        // Restarts monitoring around the triggering location, with the area check off and polygon
        // mode on.
        GeoAreaTask.reStartGeoAreaMonitoring(context, currentLocation, isAreaCheck, isAreaPolygon)
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            LogUtil.logContext(context)
            LogUtil.logInfo("[PPGeoAreaReceiver][onReceive] onHandleIntent ---------------------------")

            // All work runs later on the geo-area thread, so onReceive returns at once. The
            // runnable catches its own exceptions because the outer try only covers building and
            // posting it.
            val geofenceRunnable = Runnable {
                try {
                    // The started flag is checked before the detection limit, so a stopped feature
                    // returns here without reaching the stop call.
                    if (!PermissionPreferences.isGeoareaStarted(context)) {
                        // ジオロケーション停止は何もせず終了
                        LogUtil.logInfo("[PPGeoAreaReceiver][onReceive] ジオ機能停止中のため、以降の処理を行わない.")
                        return@Runnable

                    } else if (PPAppConfigManager.getInstance(context).isGeoAreaDetectable()) {
                        LogUtil.logInfo("[PPGeoAreaReceiver][onReceive] ジオ検知上限に達しているため、AT/LEFT処理を行わない.")
                        if (PermissionPreferences.isGeoareaStarted(context)) {
                            LogUtil.logInfo("[PPGeoAreaReceiver][onReceive] ジオ検知上限に達しているがジオ停止していないため、停止処理呼び出し.")
                            PPSDKController.getInstance().innerStopGeofenceMonitoring(context)
                        }
                        return@Runnable
                    }

                    // The event is parsed only after both gates pass; a null or errored event is
                    // dropped silently.
                    val geofencingEvent = GeofencingEvent.fromIntent(intent)
                    if (geofencingEvent == null || geofencingEvent.hasError()) {
                        return@Runnable
                    }
                    val geofenceTransition = geofencingEvent.geofenceTransition
                    // Only enter and exit transitions are handled; any other transition value
                    // falls through and does nothing.
                    when (geofenceTransition) {
                        Geofence.GEOFENCE_TRANSITION_ENTER -> geofenceEnter(context, geofencingEvent)
                        Geofence.GEOFENCE_TRANSITION_EXIT -> geofenceExit(context, geofencingEvent)
                    }
                } catch (e: Exception) {
                    val errorMsg = "[PPGeoAreaReceiver][onReceive] run : " + e.message
                    LogUtil.logException(errorMsg, e)
                }
            }

            // 登録スレッドにプログラムのリクエストを追加
            PPMainHandlerThreadTask.getInstance(context).postToGeoAreaThread(geofenceRunnable)

        } catch (e: Exception) {
            val errorMsg = "[PPGeoAreaReceiver][onReceive] : " + e.message
            LogUtil.logException(errorMsg, e)
        }
    }
}
