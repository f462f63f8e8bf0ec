/*
 * Routes the SDK's scheduled alarms and location-update broadcasts to their handlers by matching
 * the intent action. Most actions are posted as runnables onto one of the SDK's shared threads,
 * chosen by kind: beacon work on the beacon thread, geo-area work on the geo-area thread, and
 * logs, batch and S3 work on the main thread. So onReceive returns quickly, and the actual work
 * runs later on the thread that owns that kind of state. The batch-job check is the only action
 * run directly inside onReceive. Location actions first pull the last location out of the intent
 * and drop the broadcast when there is none.
 */
package jp.evvetro.android.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import jp.evvetro.android.appconfig.AlarmPrefs
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.geoarea.GeofenceManager
import jp.evvetro.android.geoarea.PushLocationManager
import jp.evvetro.android.log.SendNetworkManager
import jp.evvetro.android.manager.PPS3Manager
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.GeoAreaUtil
import jp.evvetro.android.util.LogUtil

/**
 * Target of the SDK's alarms (PPScheduleManager, BeaconDetectAlarmManager) and location updates
 * (LocationPollingManager, PushLocationManager): hands each action to its handler on the SDK's
 * threads.
 */
class PPScheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The posted runnables run after onReceive has returned, so they hold the application
        // context instead of the context the receiver was given.
        val appContext = context.applicationContext
        val action = intent.action
        LogUtil.logInfo("[PPScheduleReceiver][onReceive] action:$action")
        // One shared instance per application, so every broadcast posts onto the same set of
        // threads.
        val threads = PPMainHandlerThreadTask.getInstance(appContext)
        when (action) {
            // ビーコン検知(5.0未満): scan, pause, depart judgment
            "beacon_detect_alarm" -> threads.postToBeaconThread(Runnable { BeaconDetectTask.stopBeaconDetect(appContext) })
            "beacon_interval_alarm" -> threads.postToBeaconThread(Runnable { BeaconDetectTask.resumeBeaconDetect(appContext) })
            "beacon_depart_alarm" -> threads.postToBeaconThread(Runnable {
                // The alarm has fired: the next depart check may set it again.
                AlarmPrefs.setBeaconDepartAlarmFlag(appContext, false)
                // The flag is cleared before the check runs, so a depart check that calls for
                // another alarm finds the flag off and may register a new one.
                BeaconDetectTask.runDepartCheck(appContext)
            })
            // ログ送信(5.0未満)
            "send_log_alarm" -> threads.postToMainThread(Runnable {
                // The remote-stop setting is read when the runnable runs on the main thread, not
                // when the broadcast arrives.
                if (!PermissionPreferences.isRemoteStopPpsdk(appContext)) {
                    // The log type comes from the intent extra and is null when the sender did not
                    // set it.
                    SendNetworkManager.getOrCreate(appContext).sendLogs(intent.getStringExtra("intent_key_send_log_type"))
                }
            })
            // バッチ実行
            "jp.pp.android.schedulemanager.update.time" -> threads.postToMainThread(Runnable {
                // Runs the due scheduled jobs on the main thread.
                BatchTaskManager.getInstance(appContext).executeScheduledJobs()
            })
            "jp.pp.android.schedulemanager.batch.job.check" -> PPScheduleManager.getInstance(appContext).checkBatchJob()
            // S3定期取得(5.0未満)
            "get_s3_list_alarm" -> threads.postToMainThread(Runnable {
                PPS3Manager.getInstance(appContext).startScheduledUpdates()
                // The alarm is registered again after the update starts, so each firing schedules
                // the next periodic fetch.
                PPScheduleManager.getInstance(appContext).registerGetS3ListAlarm()
            })
            // 検知数リセット(0時)
            "detect_reset_alarm" -> threads.postToMainThread(Runnable {
                PPAppConfigManager.getInstance(appContext).resetDetectCountAlarm()
            })
            // 位置情報更新: polygon geo areas, inside push
            "jp.pp.android.location.changed" -> {
                // An intent with no location result, or a result with no last location, returns
                // here and nothing is posted.
                val location = LocationResult.extractResult(intent)?.lastLocation ?: return
                threads.postToGeoAreaThread(Runnable {
                    GeoAreaUtil.judgeLeftGeoArea(appContext, location)
                    // The leave judgment runs before the geofence handling, on the same thread,
                    // for the same location.
                    GeofenceManager.getInstance(appContext).handleLocationChanged(location)
                })
            }
            "jp.pp.android.inside.location.changed" -> {
                val location = LocationResult.extractResult(intent)?.lastLocation ?: return
                threads.postToGeoAreaThread(Runnable {
                    val pushLocationManager = PushLocationManager.getInstance()
                    // Inside-push updates are removed before the push is judged, so only this
                    // delivered location feeds geoInsidePush.
                    pushLocationManager.removeLocationUpdates(appContext)
                    GeoAreaTask.geoInsidePush(appContext, pushLocationManager.getInsidePushData(), location)
                })
            }
        }
    }
}
