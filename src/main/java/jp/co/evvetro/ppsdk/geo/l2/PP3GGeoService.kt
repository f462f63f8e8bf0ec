/*
 * Runs as the JobIntentService worker to which PP3GGeoEventReceiver enqueues boot-completed and
 * package-replaced broadcasts. It hands each queued intent to the shared GeoEventHandler. It first
 * calls PPSDKManager.sharedManager with the application context, then makes sure
 * GeoEventHandler.instance exists before calling handleIntent. Exceptions are caught and dropped,
 * so a failing job ends quietly.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent
import androidx.core.app.JobIntentService
import geoevent.GeoEventHandler
import jp.co.evvetro.ppsdk.core.PPSDKManager

/**
 * @brief
 *
 * Geofence発動処理実装クラス(Level2)
 */
class PP3GGeoService : JobIntentService() {

    /**
     * @brief
     *
     * ジオ発動処理
     */
    override fun onHandleWork(intent: Intent) {

        try {
            //ログ用文字列
            "[PP3GGeoService][onHandleWork] " + intent

            //SDKマネージャ取得
            PPSDKManager.sharedManager(applicationContext)

            //ジオ発動処理クラス
            if (GeoEventHandler.instance == null) {
                GeoEventHandler.instance = GeoEventHandler()
            }
            GeoEventHandler.instance!!

            if (GeoEventHandler.instance == null) {
                GeoEventHandler.instance = GeoEventHandler()
            }
            // Every intent given to onHandleWork reaches handleIntent unfiltered, because no action check is
            // made here.
            GeoEventHandler.instance!!.handleIntent(intent)

            if (GeoEventHandler.instance == null) {
                GeoEventHandler.instance = GeoEventHandler()
            }
            GeoEventHandler.instance!!
        } catch (e: Exception) {
            "[PP3GGeoService][onHandleWork]: " + e.message
            if (GeoEventHandler.instance == null) {
                GeoEventHandler.instance = GeoEventHandler()
            }
            GeoEventHandler.instance!!
        }

    }

    /**
     * JOB_ID has to stay the same for every enqueueWork call that targets this service.
     * PP3GGeoEventReceiver passes it for both boot work and package-replaced work.
     */
    companion object {
        /** The JobIntentService job of this service. */
        const val JOB_ID = 3000001
    }

}
