/*
 * Decides, for each beacon sighting and each periodic check, whether a locally stored beacon
 * session arrives, stays or departs, and turns each decision into a visit that is broadcast,
 * logged and returned. A sighting first looks up the session key for the beacon ID. With no key,
 * an RSSI gate decides arrival. With a key, the time since the session's last update and an RSSI
 * gate choose between depart and a stay update. The periodic checks load every stored session,
 * depart those that timed out or whose beacon is no longer found in the database, then delete them
 * by their positions in the loaded list. Thresholds and times come from shared preferences, and a
 * threshold of exactly 1 turns the matching RSSI test off.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPPPBeacon
import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.beacon.SessionState
import jp.evvetro.android.beacon.session.ArriveSession
import jp.evvetro.android.beacon.session.BeaconSession
import jp.evvetro.android.beacon.session.DepartSession
import jp.evvetro.android.beacon.session.BeaconSightingSession
import jp.evvetro.android.beacon.db.BeaconDbOperator
import jp.evvetro.android.beacon.db.BeaconDataBaseOperator
import jp.evvetro.android.data.entity.BeaconData
import jp.evvetro.android.data.entity.BeaconDataEntity
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.sender.BeaconBroadcaster
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import java.util.concurrent.TimeUnit

/**
 * All behaviour sits in the companion object and keeps no instance fields; session state is read
 * and written through the base manager's helpers and the session classes.
 */
class BeaconSessionManager : BeaconSessionBaseManager() {

    // BeaconSessionManager.*(...) で直接処理を呼ぶことができる
    companion object {

        /**
         * Beaconを検知したときの処理
         * @param context コンテキスト
         * @param beaconId BeaconのID
         * @param key セッションキー
         * @param rssi 電波強度
         */
        private fun decideBeaconSighting(context: Context, beaconId: String, key: String, rssi: Int, ppBeacon: PPiBeacon): PPiBeaconVisit? {

            // The session key is parsed into its state so that the last-update time and the
            // session ID can be used by both the depart and the stay paths.
            val sensingBeaconState = BeaconSessionBaseManager.parseBeaconSession(key)

            // A stored value of 1 means the RSSI part of the depart test is skipped and only
            // elapsed time decides.
            val departDecisionRssi: Int = PPSettingsSharedPreferences.getDepartRssiThreshold(context)

            // 閾値が1の場合はRSSIの判定をしない
            if (1 != departDecisionRssi) {
                // Both conditions must hold. For example, with threshold -80, an RSSI of -90
                // departs only once the passage and decision times have elapsed. An RSSI of -70
                // always falls through to a stay.
                if (rssi < departDecisionRssi && isPassageBeaconDepartTime(context, sensingBeaconState)) {
                    // 取得したRSSIが閾値より小さく、Passage-Time より大きい場合は、Departとする
                    return onDetectBeaconDepartTask(context, beaconId, sensingBeaconState, rssi, ppBeacon)
                }
            } else {
                // With the RSSI test off, elapsed time alone can end the session even when the
                // signal is strong.
                if (isPassageBeaconDepartTime(context, sensingBeaconState)) {
                    // RSSIの判定をしないので、Departとする。
                    return onDetectBeaconDepartTask(context, beaconId, sensingBeaconState, rssi, ppBeacon)
                }
            }

            // Departと判定しなかった場合は滞在として処理する
            return onBeaconSightingTask(context, beaconId, sensingBeaconState, rssi, ppBeacon)
        }

        /**
         * Beacon滞在確認のための処理
         * 滞在確認を端末内に保持されたセッション分ループして処理を行う。
         * @param context コンテキスト
         */
        fun judgeBeaconDeparts(context: Context): List<PPiBeaconVisit>? {

            // These are reused across loop iterations: elapsed milliseconds since the last update,
            // the configured decision time in milliseconds, and the visit built for the current
            // session.
            var settingBeaconTime: Long
            var decisionBeaconTime: Long
            var departVisit: PPiBeaconVisit?

            val sessionIds: List<String>? = BeaconSessionBaseManager.loadSessionInfos(context)

            // Returns null rather than an empty list when nothing is stored, so callers must
            // handle null.
            if (sessionIds == null || sessionIds.isEmpty()) {
                return null
            }

            // Positions in sessionIds, not session IDs, are collected; deleteDepartSessions later
            // removes by these positions, so they refer to the list exactly as loaded here.
            val removeDepartSessionIds: MutableList<Int> = mutableListOf()
            val beaconDepartVisits: MutableList<PPiBeaconVisit> = mutableListOf()

            for(i in 0 until sessionIds.size) {

                val sessionState = BeaconSessionBaseManager.parseBeaconSession(sessionIds[i])

                val lastUpdateTime = sessionState.lastUpdateSessionTime
                // If the elapsed time cannot be computed it is treated as 0, which on its own
                // never reaches the decision time.
                decisionBeaconTime =  try {
                    DateUtil.getMillisSince(lastUpdateTime)
                }catch (ex:Exception) {
                    LogUtil.logException("[PPBeaconSessionManager][judgesBeaconDepartTask] : "+ ex.message, ex)
                    0L
                }

                // The decision time is stored in seconds and converted, e.g. 60 becomes 60000 ms
                // to compare with the elapsed milliseconds.
                settingBeaconTime = PPSettingsSharedPreferences.getDecisionTime(context).toLong()
                settingBeaconTime = TimeUnit.SECONDS.toMillis(settingBeaconTime)
                LogUtil.logInfo("[PPBeaconSessionManager][judgesBeaconDepartTask] departDecisionTime:$settingBeaconTime, lastDetectDiffTIme: $decisionBeaconTime")


                // Departs when the decision time has passed (60000 <= 61000) or when the elapsed
                // time is negative, i.e. the last update lies in the future relative to the device
                // clock.
                if(settingBeaconTime <= decisionBeaconTime || 0 > decisionBeaconTime ) {

                    // 設定時間を経過した場合は強制Depart.
                    departVisit = onBeaconDepartTask(context, sessionState)
                    // A session is only marked for removal when a visit was built; if
                    // onBeaconDepartTask returns null, the session stays stored and is checked
                    // again next time.
                    if(departVisit != null) {
                        removeDepartSessionIds.add(i)
                        beaconDepartVisits.add(departVisit)
                    }
                } else {
                    // まだ設定時間を経過していない

                    // セッションのデータがDBにあれば、BeaconIDを分解してDBを確認する
                    // DBデータがなければすぐにDepart
                    if(this.hasStoredSession(context, sessionState)) {
                        // The session is still within its time window, so it is kept unless its
                        // beacon record has vanished from the database.
                        val sessionBeaconId: String = sessionState.sessionBeaconId
                        // Splits the ID on underscores and drops trailing empty parts, so "a_b_c_"
                        // still yields three parts.
                        val tmpStringArray: Array<String> =sessionBeaconId.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // IDs that do not split into exactly three parts skip this re-check and
                        // are kept for this round.
                        if(3 == tmpStringArray.size) {

                            val ss = mutableListOf<String>(tmpStringArray[0], tmpStringArray[1], tmpStringArray[2])

                            // The three parts plus the full ID select the beacon record; a null
                            // result means the beacon is no longer registered.
                            val beaconData: BeaconData? = BeaconDbOperator.getBeaconDataList(context,
                                ss[0],
                                ss[1],
                                ss[2], sessionState.sessionBeaconId)
                            if(beaconData == null) {
                                departVisit = onBeaconDepartTask(context, sessionState)
                                if(departVisit != null) {
                                    removeDepartSessionIds.add(i)
                                    beaconDepartVisits.add(departVisit)
                                }
                            }
                        }
                    } else {
                        // No stored beacon data for this session, so it departs at once regardless
                        // of elapsed time.
                        departVisit = onBeaconDepartTask(context, sessionState)
                        if(departVisit != null) {
                            beaconDepartVisits.add(departVisit)
                            removeDepartSessionIds.add(i)
                        }
                    }
                }
            }

            // Null is returned when no session departed, and then nothing is deleted.
            if(removeDepartSessionIds.size == 0) {
                return null
            }

            // セッション情報を削除
            DepartSession.deleteDepartSessions(context, removeDepartSessionIds)

            // The stored sessions have already been deleted by position at this point, so the
            // returned visits describe sessions that no longer exist locally.
            return beaconDepartVisits
        }

        /**
         *  保持しているセッションがあれば、すべてdepartとする
         * @param context
         */
        fun flushDepartSessions(context: Context):List<PPiBeaconVisit>? {
            // Builds a depart visit for every stored session before the session file is removed,
            // so the sessions are read while still present.
            val visit = collectDepartSessions(context)
            // Removes the session file itself, which drops every stored session at once instead of
            // deleting them one by one.
            saveSessionFile(context)
            return visit
        }

        private fun collectDepartSessions(context: Context): List<PPiBeaconVisit>? {

            val sessionIds: List<String>? = BeaconSessionBaseManager.loadSessionInfos(context)

            // Null when nothing is stored. If sessions exist but none yields a visit, an empty
            // list is returned instead.
            if (sessionIds == null || sessionIds.isEmpty()) {
                return null
            }

            val beaconDepartVisits: MutableList<PPiBeaconVisit> = mutableListOf()
            // Unlike the timed check, no elapsed-time or database test is applied here; every
            // session is asked to depart.
            for(sessionId in sessionIds) {
                val sessionState: SessionState = BeaconSessionBaseManager.parseBeaconSession(sessionId)

                val visit: PPiBeaconVisit? = this.onBeaconDepartTask(context, sessionState)

                if(visit != null){
                    beaconDepartVisits.add(visit)
                }
            }

            return beaconDepartVisits
        }

        fun onBeaconSighting(context: Context, beaconId: String, rssi: Int, beacon: PPiBeacon): PPiBeaconVisit? {
            // An empty or null result means this beacon has no open session yet.
            val sessionUID = BeaconSessionBaseManager.getSessionInfo(context, beaconId)

            if(TextUtils.isEmpty(sessionUID)) {

                // セッションがない場合、RSSIが閾値以上であればArriveとする
                return if (isBeaconArriveRssi(context, rssi)) this.onBeaconArriveTask(context, beaconId, rssi, beacon) else null

            } else {
                // The non-empty check above guarantees the key is present, so the not-null
                // assertion holds.
                return this.decideBeaconSighting(context, beaconId, sessionUID!!, rssi, beacon)
            }
        }

        private fun isBeaconArriveRssi(context: Context, rssi: Int): Boolean {

            // As with the depart threshold, a stored value of 1 disables this check.
            val arriveDecisionRssi = PPSettingsSharedPreferences.getArriveRssiThreshold(context)

            // 閾値が1の場合はRSSIの判定をしない
            if (1 != arriveDecisionRssi) {
                // For example, with threshold -75, an RSSI of -80 gives false and -70 gives true.
                if (rssi < arriveDecisionRssi) {
                    // RSSIが低いのでArrive処理を行わない
                    LogUtil.logInfo("[PPBeaconSessionManager][isBeaconArriveRssi] Because RSSI is lower than a threshold, don't Arrive.")
                    return false
                }
            }

            return true
        }

        private fun onBeaconArriveTask(context: Context, beaconId: String, rssi: Int, ppBeacon: PPiBeacon): PPiBeaconVisit? {

            LogUtil.logInfo("[PPBeaconSessionManager][onBeaconArriveTask] beaconId:$beaconId, rssi:$rssi start.")

            // The not-null assertion means a null visit from createArriveVisit ends the call with
            // an exception before anything is broadcast or saved.
            val arriveVisit: PPiBeaconVisit = ArriveSession.createArriveVisit(ppBeacon, rssi)!!
            // Listeners are notified before the session is persisted.
            BeaconBroadcaster.notifyBeaconArrive(context, arriveVisit)

            // Saves the new session under this beacon ID so the next sighting takes the
            // decideBeaconSighting path instead of arriving again.
            ArriveSession.saveArriveSession(context, beaconId, arriveVisit.getBeaconSessionID(), arriveVisit.getStartTime())

            // Times are converted to epoch milliseconds and then to strings for the log handlers.
            val arriveTime = DateUtil.toMillis(arriveVisit.getStartTime()).toString()
            val lastUpdateTime = DateUtil.toMillis(arriveVisit.getLastUpdateTime()).toString()

            // PP beacons carry a battery string, so they use the log variant that records it.
            if(ppBeacon is PPPPBeacon) {

                LogCreateHandler.createPPBeaconArriveLog(
                    context, beaconId, arriveVisit.getBeaconSessionID(), rssi.toString(), arriveTime, lastUpdateTime,
                    arriveVisit.getDwellTime().toString(), (ppBeacon as PPPPBeacon).batteryStr)

            } else {
                LogCreateHandler.createArriveLog(
                    context, beaconId, arriveVisit.getBeaconSessionID(), rssi.toString(), arriveTime, lastUpdateTime, arriveVisit.getDwellTime().toString())
            }

            // Every arrival increments the detection counter kept by the app configuration
            // manager.
            PPAppConfigManager.getInstance(context).addBeaconDetectCount()

            // Starts the periodic depart check now that at least one session exists.
            BeaconDetectTask.runDepartCheck(context)

            LogUtil.logInfo("[PPBeaconSessionManager][onBeaconArriveTask] beaconId:$beaconId end.")

            return arriveVisit
        }

        /**
         * 指定したBeaconIDのセッションの滞在確認
         * @param context コンテキスト
         */
        fun judgeDetectingBeaconDeparts(context: Context, beaconId: String, beacon: PPiBeacon): List<PPiBeaconVisit>? {

            // Same shape as judgeBeaconDeparts but limited to sessions of the detected beacon, and
            // the depart visit is built from the detected beacon object.
            val sessionIds: List<String>? = BeaconSessionBaseManager.loadSessionInfos(context)

            if (sessionIds == null || sessionIds.isEmpty()) {
                return null
            }

            val removeDepartSessionIds: MutableList<Int> = mutableListOf()
            val beaconDepartVisits: MutableList<PPiBeaconVisit> = mutableListOf()

            for(i in 0 until sessionIds.size) {

                val sessionState: SessionState = BeaconSessionBaseManager.parseBeaconSession(sessionIds[i])

                // Only sessions whose stored beacon ID equals the detected ID are considered.
                if(sessionState.sessionBeaconId != beaconId) {
                    continue
                }

                val lastUpdateTime = sessionState.lastUpdateSessionTime
                // Starts at 0 so that a failed time calculation cannot by itself trigger a depart.
                var decisionBeaconTime: Long = 0
                try {
                    decisionBeaconTime = DateUtil.getMillisSince(lastUpdateTime)
                } catch(ex: Exception) {
                    LogUtil.logException("[PPBeaconSessionManager][judgesDetectingBeaconDepartSession] : " + ex.message, ex)
                }

                val settingBeaconTime = PPSettingsSharedPreferences.getDecisionTime(context).toLong()
                val sToMillis = TimeUnit.SECONDS.toMillis(settingBeaconTime)
                LogUtil.logInfo("[PPBeaconSessionManager][judgesDetectingBeaconDepartSession] " +
                        "departDecisionTime:" + sToMillis + ", lastDetectDiffTIme: " + decisionBeaconTime + "")

                // Departs when the decision time has passed, the elapsed time is negative, or the
                // beacon's record is missing from the database.
                if(sToMillis <= decisionBeaconTime || 0 > decisionBeaconTime || !hasStoredSession(context, sessionState)) {
                    // 通常のDepart処理を行う
                    removeDepartSessionIds.add(i)
                    val beaconDepartVisit: PPiBeaconVisit? = onDetectBeaconDepart(context, beacon, beaconId, sessionState)
                    if(beaconDepartVisit != null) {
                        beaconDepartVisits.add(beaconDepartVisit)
                    }
                }
            }

            if(removeDepartSessionIds.size == 0) {
                return null
            }

            // セッション情報を削除
            DepartSession.deleteDepartSessions(context, removeDepartSessionIds)

            return beaconDepartVisits
        }

        /**
         * 保持しているセッションがないかどうか
         * @param context コンテキスト
         */
        fun isSessionEmpty(context: Context): Boolean {
            // Returns true for both a missing and an empty session list.
            val sessionIds: List<String>? = BeaconSessionBaseManager.loadSessionInfos(context)
            return sessionIds == null || sessionIds.isEmpty()
        }

        // セッションのBeaconがDBに登録されているかどうか
        private fun hasStoredSession(context: Context, sessionState: SessionState): Boolean {

            // Chooses the lookup by ID form. An ID that cannot be split is looked up whole in one
            // table, while a split ID is looked up by its three parts plus the full ID.
            val tmpStringArray: Array<String>? = BeaconSessionBaseManager.splitBeaconId(sessionState.sessionBeaconId)
            if(tmpStringArray == null) {
                return BeaconDataBaseOperator.getBeaconData(context, sessionState.sessionBeaconId) != null
            } else {
                return BeaconDbOperator.getBeaconDataList(context, tmpStringArray[0], tmpStringArray[1], tmpStringArray[2], sessionState.sessionBeaconId) != null
            }
        }

        // 最終更新からの経過時間がDepart判定時間を超えているかどうか
        private fun isPassageBeaconDepartTime(context: Context, sessionState: SessionState): Boolean {

            // The session's last update is the reference point for both the passage and the
            // decision times.
            val lastUpdateTime = sessionState.lastUpdateSessionTime
            val passageTime: Long = try {
                // Subtracts the configured passage time from the seconds since the last update.
                // For example, 45 s elapsed with a passage time of 10 gives 35.
                DateUtil.getSecondsSince(lastUpdateTime) - PPSettingsSharedPreferences.getPassageTime(context)
            } catch (ex: Exception) {
                LogUtil.logException("[PPBeaconSessionManager][isPassageBeaconDepartTime] : " + ex.message, ex)
                0L
            }

            // Still inside the passage time, so the session cannot depart yet.
            if (0L > passageTime) {
                return false
            }

            // The remainder must also reach the decision time. With a decision time of 30, 35
            // passes but 25 does not, so 45 s elapsed in total is needed.
            if (passageTime < PPSettingsSharedPreferences.getDecisionTime(context)) {
                LogUtil.logInfo("[PPBeaconSessionManager][isPassageBeaconDepartTime] Because RSSI is lower than a threshold, don't Depart.")
                return false
            }

            return true
        }

        /**
         * Beacon検知の個所
         * @param context: Context
         * @param beaconId: String
         * @param sessionState: SessionState
         * @param rssi: Int
         * @return PPiBeaconVisit
         */
        private fun onBeaconSightingTask(context: Context, beaconId: String, sessionState: SessionState, rssi: Int, ppBeacon: PPiBeacon): PPiBeaconVisit? {
            LogUtil.logInfo("[PPBeaconSessionManager][onBeaconSightingTask]")

            // The visit is built from the existing session state, so it keeps the session's ID and
            // start time.
            val beaconSightingVisit = BeaconSightingSession.createVisitSessionInfo(ppBeacon, rssi, sessionState)

            if(beaconSightingVisit != null) {
                // notify visit
                BeaconBroadcaster.notifyBeaconVisit(context, beaconSightingVisit)

                // Update session time
                // 滞在判定RSSIを下回っている場合には更新しない。
                val departDecisionRssi: Int = PPSettingsSharedPreferences.getDepartRssiThreshold(context)

                // Only a signal at or above the depart threshold, or a disabled threshold,
                // refreshes the session time. For example, with threshold -80, an RSSI of -85 is
                // broadcast and logged but does not extend the session, so the timed depart can
                // still fire.
                if(1 == departDecisionRssi || departDecisionRssi <= rssi) {
                    BeaconSightingSession.updateExistingSessionInfo(context, beaconId, beaconSightingVisit.getBeaconSessionID(), beaconSightingVisit.getStartTime(), beaconSightingVisit.getLastUpdateTime())
                }

                // Start and last-update times are logged as epoch-millisecond strings.
                val startTimeInMillis = DateUtil.toMillis(beaconSightingVisit.getStartTime())
                val lastUpdateTimeInMillis = DateUtil.toMillis(beaconSightingVisit.getLastUpdateTime())

                if(ppBeacon is PPPPBeacon) {
                    LogCreateHandler.createProximityPPBeaconVisitLog (context, beaconId, beaconSightingVisit.getBeaconSessionID(), rssi.toString(), startTimeInMillis.toString(),
                        lastUpdateTimeInMillis.toString(), beaconSightingVisit.getDwellTime().toString(), ppBeacon.batteryStr)

                } else {
                    LogCreateHandler.createProximityVisitLog (context, beaconId, beaconSightingVisit.getBeaconSessionID(), rssi.toString(), startTimeInMillis.toString(),
                        lastUpdateTimeInMillis.toString(), beaconSightingVisit.getDwellTime().toString())
                }
            }

            // A null visit is passed back unchanged, and nothing was broadcast or logged in that
            // case.
            return beaconSightingVisit
        }

        /**
         * セッションファイルを削除する
         * @param context: Context
         */
        private fun saveSessionFile(context: Context) {

            // Builds the directory path under the app data folder where the session file is kept.
            val remoteDir = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
            val fileName = "pp_session.txt"
            // Deleting this file clears every stored session; flushDepartSessions calls it only
            // after visits were collected.
            FileUtil.deleteFile(fileName, remoteDir)
        }

        /**
         * 検知したBeaconの情報でセッションを退出させる
         * @param context: Context
         * @param ppBeacon: PPiBeacon
         * @param beaconId: String
         * @param sessionState: SessionState
         * @return PPiBeaconVisit
         */
        private fun onDetectBeaconDepart(context: Context, ppBeacon: PPiBeacon, beaconId: String, sessionState: SessionState): PPiBeaconVisit? {

            val beaconTag = PPiBeaconTag("", "", "")
            ArrayList<PPiBeaconTag>().add(beaconTag)

            // Uses the detected beacon object and the stored session state, with no RSSI value.
            val departVisit: PPiBeaconVisit? = DepartSession.createDepartVisit(ppBeacon, sessionState)

            if(departVisit != null) {

                // The broadcast happens before logging; session deletion is left to the caller's
                // position list.
                BeaconBroadcaster.notifyBeaconDepart(context, departVisit)

                val startTimeInMillis = DateUtil.toMillis(departVisit.getStartTime())
                val lastUpdateTimeInMillis = DateUtil.toMillis(departVisit.getLastUpdateTime())

                if(ppBeacon is PPPPBeacon) {
                    LogCreateHandler.createPPBeaconDepartLog(context, beaconId, departVisit.getBeaconSessionID(),
                        startTimeInMillis.toString(), lastUpdateTimeInMillis.toString(), departVisit.getDwellTime().toString(),  ppBeacon.batteryStr)

                } else {

                    LogCreateHandler.createDepartLog (context, beaconId, departVisit.getBeaconSessionID(),
                        startTimeInMillis.toString(), lastUpdateTimeInMillis.toString(), departVisit.getDwellTime().toString())
                }
            }

            // Null means no visit was built, and then nothing was broadcast or logged.
            return departVisit
        }


        /**
         * [internal] Beacon退出のtask
         * @param context: Context
         * @param sessionState: SessionState
         * @return PPiBeaconVisit
         */
        private fun onBeaconDepartTask(context: Context, sessionState: SessionState): PPiBeaconVisit? {
            LogUtil.logInfo("[PPBeaconSessionManager][onBeaconDepartTask]")

            var departVisit: PPiBeaconVisit? = null

            // The session stores only a beacon ID, so the beacon object has to be rebuilt from
            // that ID and the database.
            val prefixBeaconId = sessionState.sessionBeaconId
            // prefixIdを分解する
            val tmpStringArray =  BeaconSessionBaseManager.splitBeaconId(prefixBeaconId)

            // An ID that cannot be split is treated as a PP beacon; name and tags come from the
            // database when found and are null otherwise.
            if (tmpStringArray == null) {
                val beaconData: BeaconDataEntity? = BeaconDataBaseOperator.getBeaconData(context, prefixBeaconId)

                val bb: PPiBeacon = if (beaconData != null) {
                    PPPPBeacon(prefixBeaconId, beaconData.getName(), beaconData.getTags(), 0)
                } else {
                    // DBに該当なし
                    PPPPBeacon(prefixBeaconId, null, null, 0)
                }

                departVisit = DepartSession.createDepartVisit(bb, sessionState)
            } else {
                // A split ID is treated as an iBeacon-style ID, and its record is looked up by the
                // three parts plus the full ID.
                val tmpBeaconData: BeaconData? = BeaconDbOperator.getBeaconDataList(context, tmpStringArray[0], tmpStringArray[1], tmpStringArray[2], prefixBeaconId)

                var ppBId = 0
                // The second and third parts are parsed as integers. If the second fails, both
                // stay 0. If only the third fails, the second keeps its parsed value and the third
                // becomes 0, e.g. parts "x","12","ab" give 12 and 0.
                val ppProductId: Int = try {
                    ppBId = Integer.valueOf(tmpStringArray[1])
                    Integer.valueOf(tmpStringArray[2])
                } catch (ex: NumberFormatException) {
                    LogUtil.logError("[PPBeaconSessionManager][onBeaconDepartTask]", ex)
                    0
                }

                // Without a database record, the beacon has no name or tags.
                if (tmpBeaconData == null) {
                    val bb = PPAppleiBeacon(tmpStringArray[0], ppBId, ppProductId, null, null)

                    departVisit = DepartSession.createDepartVisit(bb, sessionState)

                } else {
                    // DBから発見
                    val beaconTagList = BeaconSession.createBeaconTags(tmpBeaconData.tags)

                    val bb = PPAppleiBeacon(tmpStringArray[0], ppBId, ppProductId, tmpBeaconData.beaconName, beaconTagList)

                    // With a record, the visit is built through the with-session variant, and 0 is
                    // passed as the RSSI since no live reading exists.
                    departVisit = DepartSession.createDepartVisitWithSession(bb, 0, sessionState)
                }
            }

            if (departVisit == null) {
                return null
            }

            // Sessions are not deleted here; callers remove them by position or by deleting the
            // session file.
            BeaconBroadcaster.notifyBeaconDepart(context, departVisit)

            val startTimeInMillis = DateUtil.toMillis(departVisit.getStartTime())
            val lastUpdateTimeInMillis = DateUtil.toMillis(departVisit.getLastUpdateTime())

            // The log variant follows the type of the beacon inside the visit, because there is no
            // detected beacon to inspect.
            if (departVisit.getPPiBeacon() is PPPPBeacon) {
                LogCreateHandler.createPPBeaconDepartLog(context, prefixBeaconId, departVisit.getBeaconSessionID(),
                    startTimeInMillis.toString(), lastUpdateTimeInMillis.toString(), departVisit.getDwellTime().toString(),
                        (departVisit.getPPiBeacon()  as PPPPBeacon).batteryStr)

            } else {

                LogCreateHandler.createDepartLog (context, prefixBeaconId, departVisit.getBeaconSessionID(),
                    startTimeInMillis.toString(), lastUpdateTimeInMillis.toString(), departVisit.getDwellTime().toString())
            }

            return departVisit
        }

        /**
         * [internal] Beaconセッションの情報から退出をするためのtask
         * @param context: Context
         */
        private fun onDetectBeaconDepartTask(context: Context, beaconId: String, sessionState: SessionState, rssi: Int, ppBeacon: PPiBeacon): PPiBeaconVisit? {
            LogUtil.logInfo("[PPBeaconSessionManager][onDetectBeaconDepartTask]")

            // Built from the live beacon and its current RSSI, so the visit reflects the reading
            // that triggered the depart.
            var beaconDepartVisit: PPiBeaconVisit? =  DepartSession.createDepartVisitWithSession(ppBeacon, rssi, sessionState)

            // A non-null visit is broadcast, its session is deleted, and then it is logged.
            if(beaconDepartVisit != null) {
                // notify通知
                BeaconBroadcaster.notifyBeaconDepart(context, beaconDepartVisit)

                // depart処理が行われたセッションを削除
                DepartSession.deleteSessionInfo(context, sessionState.beaconSessionId)

                val startTimeInMillis = DateUtil.toMillis(beaconDepartVisit.getStartTime())
                val lastUpdateTimeInMillis = DateUtil.toMillis(beaconDepartVisit.getLastUpdateTime())

                if(ppBeacon is PPPPBeacon) {
                    LogCreateHandler.createPPBeaconDepartLog(context, beaconId, beaconDepartVisit.getBeaconSessionID(), startTimeInMillis.toString(), lastUpdateTimeInMillis.toString(), beaconDepartVisit.getDwellTime().toString(), ppBeacon.batteryStr)
                } else {
                    LogCreateHandler.createDepartLog(context, beaconId, beaconDepartVisit.getBeaconSessionID(), startTimeInMillis.toString(), lastUpdateTimeInMillis.toString(), beaconDepartVisit.getDwellTime().toString())
                }

                return beaconDepartVisit
            }

            // Null when no visit could be built; then the session is neither deleted nor
            // broadcast, so a later sighting or periodic check sees it again.
            return null
        }
    }
}
