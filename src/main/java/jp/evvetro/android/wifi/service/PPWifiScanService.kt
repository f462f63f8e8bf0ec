/*
 * Runs the periodic Wi-Fi scan as a started service. A handler on the main looper keeps the
 * timing: each tick posts one scan onto the SDK's Wi-Fi thread, then schedules the next tick after
 * the interval read from PPWifiManager's state. Each scan maps the result BSSIDs to listed Wi-Fi
 * entries and passes them to one WifiDataProcessor that lives as long as the service. A start
 * command restarts the timer, and onDestroy stops it.
 */
package jp.evvetro.android.wifi.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import jp.evvetro.android.beacon.db.WifiDataRepository
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.tasks.PPMainHandlerThreadTask
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.WifiUtil
import jp.evvetro.android.wifi.PPWifiManager
import jp.evvetro.android.wifi.entry.WifiDataProcessor
import jp.evvetro.android.wifi.entry.WifiEntry

/**
 * Wi-Fi detection while PPWifiManager has it on (Android below 8.0): on each start and then every
 * scan interval, the scan results' BSSIDs are looked up in the Wi-Fi list, and the listed Wi-Fis go
 * to WifiDataProcessor, which keeps their sessions, broadcasts and logs.
 */
class PPWifiScanService : Service() {

    /** Kept for the service's life: it holds the scan state the departures are judged on. */
    private var processor: WifiDataProcessor? = null

    /**
     * Used only for timing; the scan work itself runs on the Wi-Fi thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A single fixed instance, so removeCallbacks can find and cancel the pending tick.
     */
    private val scanRunnable = Runnable { scheduleScan() }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtil.logInfo("[PPWifiScanService][onStartCommand] command:" + intent?.getStringExtra("command"))
        // Cancelling the pending tick first keeps a single repeating chain; otherwise every start
        // command would add another one.
        handler.removeCallbacks(scanRunnable)
        scheduleScan()
        // If the system kills the service it recreates it and calls this again with a null intent,
        // which restarts the timer and logs a null command.
        return START_STICKY
    }

    override fun onDestroy() {
        // Without this, the main-looper handler would keep posting scans after the service is
        // gone.
        handler.removeCallbacks(scanRunnable)
        super.onDestroy()
    }

    private fun scheduleScan() {
        val context = applicationContext
        PPMainHandlerThreadTask.getInstance(context).postToWifiThread(Runnable { scan(context) })
        val scanInterval = PPWifiManager.getInstance().getState(context)!!.scanInterval
        // The interval is read again on every tick, so a changed interval applies from the next
        // round. The value is in seconds; for example, 30 gives a delay of 30000 ms.
        handler.postDelayed(scanRunnable, scanInterval * 1000)
    }

    private fun scan(context: Context) {
        try {
            (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.startScan()
            // No results give an empty list, and results without a BSSID are dropped.
            val bssids = (WifiUtil.getScanResults(context) ?: emptyList()).mapNotNull { it.BSSID }
            // With no BSSIDs the database is not queried, yet processWifis still runs with an
            // empty map.
            val listed = if (bssids.isEmpty()) null else WifiDataRepository.getWifiDataByBssidList(context, bssids)
            // Keyed by wifi id; count is how many of this scan's results are that Wi-Fi.
            val found = HashMap<String, WifiEntry>()
            listed?.forEach { (wifiId, entity) ->
                found[wifiId] = WifiEntry(wifiId, entity, bssids.count { it == entity.bssid })
            }
            // Created on the first scan and reused afterwards, so its state carries over from one
            // scan to the next.
            val p = processor ?: WifiDataProcessor(context).also { processor = it }
            p.processWifis(context, found, System.currentTimeMillis())
        } catch (e: Exception) {
            // Any failure is logged and recorded as an error log. The timer is on the handler, so
            // the next tick still happens.
            LogUtil.logException("[PPWifiScanService][scan] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        }
    }
}
