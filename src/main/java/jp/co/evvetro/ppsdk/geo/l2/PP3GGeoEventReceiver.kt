/*
 * Routes received broadcasts by their action. Boot-completed and package-replaced intents are
 * passed unchanged to PP3GGeoService as JobIntentService work. The two jp.pp.geofence actions go
 * straight to the shared GeoEventHandler.instance on the receiver's own thread. Before any
 * routing, it ensures that GeoEventHandler.instance exists and calls PPSDKManager.sharedManager
 * with the context, so both are prepared even for actions it then ignores. Every exception is
 * caught and dropped, so onReceive never passes a failure on.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import geoevent.GeoEventHandler
import jp.co.evvetro.ppsdk.core.PPSDKManager

/**
 * @brief
 *
 * Geofence発動処理実装クラス(Level2)
 */
class PP3GGeoEventReceiver : BroadcastReceiver() {
    /**
     * @brief
     *
     * ブロードキャスト受信処理
     */
    override fun onReceive(context: Context, intent: Intent) {

        try {
            //ログ用文字列
            "[PP3GGeoEventReceiver][onReceive] " + intent

            //ジオ発動処理クラス
            if (GeoEventHandler.instance == null) {
                // The handler is a process-wide singleton held in a static field and created
                // lazily on first use. PP3GGeoService and later broadcasts reuse that same object.
                GeoEventHandler.instance = GeoEventHandler()
            }
            GeoEventHandler.instance!!

            //SDKマネージャ取得
            PPSDKManager.sharedManager(context)

            val action = intent.action
            // A null action, or any action other than the four matched below, falls through with
            // nothing done.
            if (action != null) {
                //アクション別
                when {
                    //端末起動時
                    action == Intent.ACTION_BOOT_COMPLETED -> {
                        // Boot and package-replaced broadcasts are enqueued to PP3GGeoService with
                        // the original intent rather than handled here.
                        JobIntentService.enqueueWork(context, PP3GGeoService::class.java, PP3GGeoService.JOB_ID, intent)
                    }
                    //アプリ更新時
                    action == Intent.ACTION_MY_PACKAGE_REPLACED -> {
                        JobIntentService.enqueueWork(context, PP3GGeoService::class.java, PP3GGeoService.JOB_ID, intent)
                    }
                    //ジオを検知した場合
                    action == "jp.pp.geofence.detect" -> {
                        if (GeoEventHandler.instance == null) {
                            GeoEventHandler.instance = GeoEventHandler()
                        }
                        GeoEventHandler.instance!!.handleIntent(intent)
                    }
                    //位置情報が変化した場合
                    action == "jp.pp.geofence.location.changed" -> {
                        if (GeoEventHandler.instance == null) {
                            GeoEventHandler.instance = GeoEventHandler()
                        }
                        GeoEventHandler.instance!!.handleIntent(intent)
                    }
                }
            }
        } catch (e: Exception) {
            "[PP3GGeoEventReceiver][onReceive]: " + e.message
        }

    }
}
