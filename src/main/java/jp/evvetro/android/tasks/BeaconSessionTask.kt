/*
 * Routes raw BLE scan records and server authentication replies into visit sessions.
 * handleScanRecord splits each record into an Apple-format path, which looks up UUID/major/minor
 * locally, and a PP-format path, which uses a 10-minute in-memory cache, then local decryption,
 * then server authentication over HTTP or FCM. Both paths end in judgeBeaconSession. That method
 * holds the companion lock while it asks BeaconSessionManager for a visit, forwards the visit to
 * BeaconVisitSender by status, and may stop detection. The cache map lives in the companion
 * object, so it is shared by every caller for the life of the process.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import java.util.Date
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPPPBeacon
import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.data.entity.BeaconDataEntity
import jp.evvetro.android.beacon.db.BeaconDataBaseOperator
import jp.evvetro.android.beacon.db.BeaconDbOperator
import jp.evvetro.android.ble.scan.BeaconDataCodec
import jp.evvetro.android.control.PPSDKController
import jp.evvetro.android.beacon.BeaconAuthRequestControl
import jp.evvetro.android.request.BeaconAuthRequest
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.NetworkUtil
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences

/**
 * ビーコンセッションを行うタスク
 */
class BeaconSessionTask {
    /**
     * Entry point for an authentication reply that arrives asynchronously, such as one requested
     * through requestFcmAuth. It returns silently if hashMap has no "rssi" entry, if that entry is
     * not an Int, or if jsonData cannot be parsed into an entity.
     */
    fun handleReceivedBeaconAuth(context: Context, jsonData: String, hashMap: HashMap<String?, Any?>) {

        LogUtil.logInfo("[PPBeaconSessionTask][handleReceivedBeaconAuth] jsonData: $jsonData")

        val rssi: Int = (hashMap["rssi"] ?: return) as? Int ?: return
        val beaconDataEntity = BeaconAuthRequest(context).parseBeaconDataEntity(jsonData)
        if (beaconDataEntity != null) {
            LogUtil.logInfo("[PPBeaconSessionTask][handleReceivedBeaconAuth] 復号化できたのでセッション処理開始 beaconKey: ${beaconDataEntity.beaconKey}")
            // The beacon is built with a battery value of 0, and the rssi value is passed on as
            // the battery argument of judgeBeaconSession.
            val beacon = PPPPBeacon(
                beaconDataEntity.productNo,
                beaconDataEntity.name,
                beaconDataEntity.tags,
                0
            )

            judgeBeaconSession(context, beacon, rssi)
        }
    }

    companion object {

        /**
         * Maps a beacon key to the time it was last decrypted locally and its battery value. It is
         * created lazily and held only in memory, so it is empty after a process restart.
         */
        private var detectedBeacons: HashMap<String, BatteryReading>? = null

        private fun getDetectedBeaconMap(): HashMap<String, BatteryReading> {
            if (detectedBeacons == null) {
                detectedBeacons = HashMap()
            }
            return detectedBeacons as HashMap<String, BatteryReading>
        }

        /**
         * ビーコンが認識リストに存在している場合にそのビーコンのデータを返す
         *
         * @return 認識リストに存在するビーコンのデータ、存在しない場合はnull
         */
        private fun judgeBeaconInList(context: Context, bytes: ByteArray): BeaconDataEntity? {

            LogUtil.logInfo("[PPBeaconSessionTask][judgePPBeaconInList] beaconBytes:$bytes")
            val beaconKey = BeaconDataCodec.toBeaconKey(bytes)

            return BeaconDataBaseOperator.getBeaconDataListByBeaconKey(
                context, beaconKey
            )
        }

        /**
         * Returns the cached reading only if it is at most 600000 ms (10 minutes) old. For
         * example, an entry stored 601000 ms ago is removed and null is returned. An entry with a
         * null date returns null but stays in the map.
         */
        private fun findValidDetectedBeacon(beaconKey: String): BatteryReading? {
            val battery = getDetectedBeaconMap()[beaconKey]
            return battery?.date?.let { date ->
                // 検知から10分を超えたものは期限切れとして削除する
                val expired = Date().time - date.time > 600000
                if (expired) {
                    getDetectedBeaconMap().remove(beaconKey)
                    null
                } else {
                    battery
                }
            }
        }

        /**
         * Used for Apple beacons without a name: no sighting is recorded, and any visits that
         * BeaconSessionManager reports as departed are handed on as expired.
         */
        private fun dispatchBeacons(context: Context, beaconKey: String, beacon: PPiBeacon) {
            val visits =
                BeaconSessionManager.judgeDetectingBeaconDeparts(context, beaconKey, beacon)
            visits?.let { BeaconVisitSender.processExpiredVisits(context, it) }
        }

        /**
         * Sends the visit to a different BeaconVisitSender method for each of the three statuses.
         * Any other status is ignored.
         */
        private fun dispatchVisit(context: Context, beaconKey: String, visit: PPiBeaconVisit) {
            when (visit.getPPiBeaconVisitStatus()) {
                PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_ARRIVE -> {
                    BeaconVisitSender.handleVisit(context, beaconKey, visit)
                }

                PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING -> {
                    BeaconVisitSender.onVisitExited(context, beaconKey, visit)
                }

                PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART -> {
                    BeaconVisitSender.onVisitUpdated(context, beaconKey, visit)
                }

                else -> {}
            }
        }

        /**
         * Overwrites any earlier entry for the key, which restarts its 10-minute validity window
         * in findValidDetectedBeacon.
         */
        private fun addDetectedBeacon(beaconKey: String, battery: Int) {
            LogUtil.logInfo("[PPBeaconSessionTask][addDetectedPPBeacon] beaconKey:$beaconKey battery:$battery")
            val beaconSearchTime = Date()
            val detectedBeacon = BatteryReading(beaconSearchTime, battery)
            getDetectedBeaconMap()[beaconKey] = detectedBeacon
        }

        private fun processAppleBeacon(context: Context, beaconBytes: ByteArray, rssi: Int) {

            // Only emptiness is checked, so a non-empty result must hold at least three entries,
            // or the index reads below throw.
            val fields = BeaconDataCodec.parseAppleFields(beaconBytes)
            if (fields.isEmpty()) return
            val beaconUUID = fields[0]
            val major = fields[1]
            val minor = fields[2]

            val iBeacon = BeaconDbOperator.getBeaconData(context, beaconUUID, major, minor)
            if (iBeacon != null) {
                LogUtil.logInfo("[PPBeaconSessionTask][processAppleiBeacon] beaconUUID:$beaconUUID, major:$major, minor:$minor")
                judgeBeaconSession(context, iBeacon, rssi)
            }
        }

        /**
         * Order of attempts: a cache hit within 10 minutes skips decryption. Otherwise the beacon
         * must be known locally, then local decryption is tried. If that fails, a rate-limited
         * server authentication is tried.
         */
        private fun processPPBeacon(context: Context, beaconBytes: ByteArray, battery: Int) {

            val beaconKey = BeaconDataCodec.toBeaconKey(beaconBytes)
            val pacBeacon: PPiBeacon
            val detectedBeacon = findValidDetectedBeacon(beaconKey)
            if (detectedBeacon != null) {
                LogUtil.logInfo("[PPBeaconSessionTask][processPPBeacon] 復号化処理を省略 beaconKey:$beaconKey")

                // On a cache hit the beacon is rebuilt from the database using the cached battery
                // value. If the key is no longer in the database, nothing happens.
                val pacBeaconEntity = BeaconDataBaseOperator.getBeaconDataListByBeaconKey(
                    context, beaconKey
                ) ?: return
                pacBeacon = PPPPBeacon(
                    pacBeaconEntity.productNo,
                    pacBeaconEntity.name,
                    pacBeaconEntity.tags,
                    detectedBeacon.remainingBattery
                )
            } else {
                // ビーコンが管理対象かつ端末で復号化ができるか判定
                val beacon = judgeBeaconInList(context, beaconBytes) ?: return
                var tag: ByteArray? = null

                // Local decryption is attempted only when the entity has a non-empty hashKey. Any
                // exception is logged and handled like a failed decryption.
                if (!TextUtils.isEmpty(beacon.hashKey)) {
                    try {
                        tag = BeaconDataCodec.decryptPacket(context, beaconBytes, beacon)
                    } catch (e: Exception) {
                        LogUtil.logInfo("[PPBeaconSessionTask][processPPBeacon] : " + e.message)
                    }
                }
                // A successful decryption only records the battery in the cache and returns
                // without starting a session. The next sighting within 10 minutes then takes the
                // cache path above.
                if (tag != null && tag.isNotEmpty()) {
                    val battery1 = BeaconDataCodec.extractBattery(tag)
                    addDetectedBeacon(beaconKey, battery1)
                    return
                }

                // Rate limiting by BeaconAuthRequestControl; when it refuses, the sighting is
                // dropped without any request.
                val canRequest = BeaconAuthRequestControl.canRequestBeaconAuth(
                    beaconKey, System.currentTimeMillis(), true
                )
                if (!canRequest) {
                    return
                }
                LogUtil.logInfo("[PPBeaconSessionTask][processPPBeacon] 復号化できないのでサーバ認証 beaconKey:$beaconKey")
                val beaconAuthRequest = BeaconAuthRequest(context)
                // When there is no network, or FCM is forced in settings, the reply comes back
                // later through handleReceivedBeaconAuth instead of being returned here.
                if (!NetworkUtil.isConnected(context) ||
                    PPSettingsSharedPreferences.isFcmCommunicationForced(
                        context
                    )
                ) {
                    // 認証結果をFCMで受信するようにリクエストする
                    beaconAuthRequest.requestFcmAuth(beaconBytes, battery)
                    return
                }

                // サーバーに認証をリクエストする
                val beaconDataEntity = BeaconAuthRequest(context).requestAuth(beaconBytes) ?: return
                LogUtil.logInfo("[PPBeaconSessionTask][processPPBeacon] 復号化できたのでセッション処理開始 beaconKey: ${beaconDataEntity.beaconKey}")
                pacBeacon = PPPPBeacon(
                    beaconDataEntity.productNo, beaconDataEntity.name, beaconDataEntity.tags, 0
                )
            }
            judgeBeaconSession(context, pacBeacon, battery)
        }

        /**
         * Compares bytes at indices 3 to 10 against fixed values, so the record must be at least
         * 11 bytes long or indexing throws.
         */
        fun isPPBeaconRecord(scanRecord: ByteArray): Boolean {

            // スキャンレコードの3〜10バイト目がPPビーコンの形式と一致するか判定する
            return scanRecord[3] == 0x03.toByte() &&
                    scanRecord[4] == 0x03.toByte() &&
                    scanRecord[5] == 0x0F.toByte() &&
                    scanRecord[6] == 0x18.toByte() &&
                    scanRecord[7] == 0x17.toByte() &&
                    scanRecord[8] == 0x16.toByte() &&
                    scanRecord[9] == 0x0F.toByte() &&
                    scanRecord[10] == 0x18.toByte()
        }

        /**
         * データフラッシュ & 送信
         */
        fun flushVisits(context: Context) {
            // Unlike sendCurrentVisits, this only sends visits that BeaconSessionManager judges to
            // have departed, and it sends them as expired visits.
            val visits = BeaconSessionManager.judgeBeaconDeparts(context)
            BeaconVisitSender.processExpiredVisits(context, visits)
        }

        fun judgeBeaconSession(context: Context, beacon: PPiBeacon, battery: Int) {

            // Locks on the companion object so that session updates from scans and from
            // authentication replies do not interleave.
            synchronized(this) {

                // Appleビーコン対応
                if (beacon is PPAppleiBeacon) {
                    if (beacon.name == null) {
                        val beaconKey = beacon.beaconID
                        dispatchBeacons(context, beaconKey, beacon)
                        return
                    }
                }

                // The visit returned here decides what is sent; a null visit or a visit with a
                // null status means nothing is forwarded.
                val visit = BeaconSessionManager.onBeaconSighting(context, beacon.beaconID, battery, beacon)
                if (visit == null || visit.getPPiBeaconVisitStatus() == null) {
                    return
                }

                // Visits for beacons whose tags are null are not dispatched, but they still reach
                // the detection-limit check below.
                if (beacon.tags != null) {
                    dispatchVisit(context, beacon.beaconID, visit)
                }

                val appConfig = PPAppConfigManager.getInstance(context)
                // When isBeaconDetectable() returns true, beacon detection is stopped through the
                // SDK controller while the lock is still held.
                if (appConfig.isBeaconDetectable()) {
                    LogUtil.logInfo("[PPBeaconSessionTask][judgesBeaconSession] ビーコン検知数が上限に達したので、ビーコン機能を停止")

                    // ビーコンの検知を停止する
                    PPSDKController.getInstance().innerStopBeaconDetection(context)
                }
            }
        }

        fun handleScanRecord(sContext: Context, scanRecord: ByteArray, battery: Int) {
            if (!isPPBeaconRecord(scanRecord)) {
                // Anything that is not a PP-format record is treated as an Apple beacon. The value
                // passed in as battery arrives there as the rssi parameter.
                processAppleBeacon(sContext, scanRecord, battery)
            } else {
                // ManufacturerSpecificDataから抽出したPPビーコンの処理
                processPPBeacon(sContext, scanRecord, battery)
            }
        }

        fun sendCurrentVisits(context: Context) {
            // Flushes departed sessions through flushDepartSessions and sends them with
            // BeaconVisitSender.flushVisits, rather than through the expired-visit path used by
            // flushVisits.
            val visits = BeaconSessionManager.flushDepartSessions(context)
            BeaconVisitSender.flushVisits(context, visits)
        }

        /**
         * プロファイリングゾーンの退出エリアのビーコン判定
         */
        fun isBeaconDeparted(context: Context): Boolean {

            LogUtil.logInfo("[PPBeaconSessionTask][judgesBeaconDepartSession] ビーコン、ビーコンタグのDepart判定.")

            // データフラッシュ & 送信
            flushVisits(context)

            // True only when, after the flush, neither the session manager nor the sender holds
            // any session.
            return BeaconSessionManager.isSessionEmpty(context)
                    && BeaconVisitSender.isSessionEmpty(context)
        }
    }
}
