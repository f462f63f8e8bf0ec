/*
 * Limits beacon authentication requests per beacon key. The shared map records the last allowed
 * request time for each key. A request is allowed only when no allowed request for that key falls
 * within the previous 60 seconds. The public method is synchronized, so checking the time and
 * recording it happen as one step.
 */
package jp.evvetro.android.beacon

import jp.evvetro.android.util.LogUtil
import java.util.ArrayList
import java.util.HashMap

object BeaconAuthRequestControl {

    /**
     * Holds, for each key, the time of the last allowed request; an entry stays until a pruning
     * call finds it outside the window.
     */
    private val beaconKeyDateHash = HashMap<String, Long>()

    // 前回リクエスト時刻から60秒以内かどうか
    private fun isWithPeriod(lastRequestTime: Long, currentRequestTime: Long): Boolean {
        LogUtil.logInfo("[PPPPBeaconAuthRequestControl][isWithPeriod] lastRequestTime:$lastRequestTime, currentRequestTime:$currentRequestTime")
        // The range is inclusive at both ends. With last 1000, times 1000 through 61000 are in
        // period; a time earlier than last counts as out of period.
        return currentRequestTime in lastRequestTime..(lastRequestTime + 60000L)
    }

    @Synchronized
    fun canRequestBeaconAuth(beaconKey: String, requestTime: Long, deleteKeyList: Boolean): Boolean {
        LogUtil.logInfo("[PPPPBeaconAuthRequestControl][canRequestBeaconAuth] beaconKey:$beaconKey, requestTime:$requestTime")
        if (deleteKeyList) {
            // The keys are copied first so entries can be removed while looping over them.
            val keys = ArrayList<String?>(beaconKeyDateHash.keys)
            for (key in keys) {
                if (key == null) {
                    continue
                }
                val savedTime = beaconKeyDateHash[key]!!
                if (!isWithPeriod(savedTime, requestTime)) {
                    beaconKeyDateHash.remove(key)
                }
            }
        }

        val savedTime = beaconKeyDateHash[beaconKey]
        var result = false

        // An unseen key uses 0, so any requestTime above 60000 is allowed at once.
        val lastRequestTime = savedTime ?: 0L
        if (!isWithPeriod(lastRequestTime, requestTime)) {
            LogUtil.logInfo("[PPPPBeaconAuthRequestControl][canRequestBeaconAuth] beaconKey:$beaconKey, 期間外のためキャッシュにリクエスト可として時間を保存.")
            // Only allowed requests update the stored time, so repeated calls inside the window
            // don't extend it.
            beaconKeyDateHash[beaconKey] = requestTime
            result = true
        }

        return result
    }
}
