/*
 * Tracks per-tag sessions for beacon visits. Each session is a stored string that
 * parseBeaconTagSession turns into a BeaconTagState: a tag ID, a comma-joined list of member
 * beacon IDs, a session ID and a start time. Visit events come in through handleVisit,
 * onVisitUpdated, onVisitExited, flushVisits and processExpiredVisits. Each compares the visiting
 * beacon's tags with the stored sessions and then sends a tag arrive, visit or depart broadcast
 * through BeaconBroadcaster. It also adds, rewrites or removes the matching stored session and
 * writes a log entry. A PPPPBeacon, or a tag of kind "p", selects the PP log variant; anything
 * else selects the proximity variant.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import java.util.ArrayList
import java.util.Date
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPPPBeacon
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.beacon.BeaconTagState
import jp.evvetro.android.beacon.session.BeaconArriveSession
import jp.evvetro.android.beacon.session.BeaconSession
import jp.evvetro.android.beacon.session.BeaconTagDepartSession
import jp.evvetro.android.beacon.session.BeaconTagSightingSession
import jp.evvetro.android.beacon.session.DepartSession
import jp.evvetro.android.sender.BeaconBroadcaster
import jp.evvetro.android.beacon.db.BeaconDbOperator
import jp.evvetro.android.data.entity.BeaconTag
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil

/**
 * 在店セッション送信クラス
 *
 */
internal class BeaconVisitSender : BeaconSessionBaseManager() {
    /**
     * All members are static and the object holds no fields; session state lives only in the
     * stored session data that the load and update helpers read and write.
     */
    companion object {


        /**
         * 訪問あり, 訪問ビーコンはタグを持つ場合の入場通知リクエストを送出する
         *
         * @param context アプリケーションのコンテキスト
         * @param beaconId ビーコンのID
         * @param visit ビーコン構造体
         */
        fun handleVisit(context: Context, beaconId: String, visit: PPiBeaconVisit) {
            // 既存セッション有無の確認
            val sessions = loadBeaconTagSessions(context)
            // With no stored tag sessions at all, every tag of the visiting beacon is treated as a
            // fresh arrival.
            if (sessions == null || sessions.isEmpty()) {
                reportVisitWithoutTags(context, beaconId, visit)
                return
            }
            // Callers must pass a beacon whose tag list is non-null, because the !! throws
            // otherwise; each tag is handled on its own, so one beacon can open some sessions and
            // merge into others in the same call.
            for (tag in visit.pPiBeacon.tags!!) {
                // The lookup returns the stored session string for this tag ID, or nothing;
                // TextUtils.isEmpty treats both null and "" as "no session".
                val sessionBeaconTagInfo = findBeaconTagSessionInfo(sessions, tag.tagId)
                if (TextUtils.isEmpty(sessionBeaconTagInfo)) {
                    // タグセッション存在しない
                    reportTagVisit(context, beaconId, tag, visit)
                    // A tag with no session gets an arrive report and is skipped here, so it is
                    // never merged in the same pass.
                    continue
                }
                // セッションのタグ状態情報を取得
                val beaconTagState = parseBeaconTagSession(sessionBeaconTagInfo!!)
                // タグセッション存在する
                mergeTagSession(context, beaconTagState, visit, beaconId, tag)
            }
        }

        /**
         * タグセッションなし, 各タグの入場通知リクエストの出力
         */
        private fun reportVisitWithoutTags(context: Context, beaconId: String, visits: PPiBeaconVisit) {
            // Same tag list precondition as handleVisit: a null tag list throws.
            for (tag in visits.pPiBeacon.tags!!) {
                reportTagVisit(context, beaconId, tag, visits)
            }
        }

        /**
         *タグの存在した場合、ビーコンを含んだ入場通知リクエストを出力
         */
        private fun reportTagVisit(
            context: Context,
            beaconId: String,
            tag: PPiBeaconTag,
            visit: PPiBeaconVisit
        ) {
            // Builds the arrive visit for one tag and broadcasts it before storing the new
            // session, so listeners see the arrival even if storing fails afterwards.
            val beaconTagVisit =
                    BeaconArriveSession.instance.createArriveTagVisit(visit, tag)
            BeaconBroadcaster.instance.notifyBeaconTagArrive(context, beaconTagVisit)

            // The stored session starts with this beacon as its only member, keyed by the tag ID,
            // and reuses the session ID and start time of the visit just broadcast.
            BeaconArriveSession.instance.addNewSessionInfo(
                    context,
                    tag.tagId,
                    beaconId,
                    beaconTagVisit.beaconTagSessionID,
                    beaconTagVisit.startTime
            )

            // Times are converted to epoch milliseconds and passed to the log as decimal strings,
            // together with the dwell time.
            val beaconTagStartTime = DateUtil.toMillis(beaconTagVisit.startTime)
            val beaconTagLastUpdateTime = DateUtil.toMillis(beaconTagVisit.lastUpdateTime)
            val beaconTagDwellTime: Long = beaconTagVisit.dwellTime
            // The beacon's runtime class selects the log variant; after logging, a departure check
            // is started through BeaconDetectTask.
            if (visit.pPiBeacon is PPPPBeacon) {
                LogCreateHandler.instance.createPPBeaconArriveTagLog(
                        context,
                        tag.tagId,
                        beaconTagVisit.beaconTagSessionID,
                        beaconTagStartTime.toString(),
                        beaconTagLastUpdateTime.toString(),
                        beaconTagDwellTime.toString()
                )
            } else {
                LogCreateHandler.instance.createProximityArriveTagLog(
                        context,
                        tag.tagId,
                        beaconTagVisit.beaconTagSessionID,
                        beaconTagStartTime.toString(),
                        beaconTagLastUpdateTime.toString(),
                        beaconTagDwellTime.toString()
                )
            }

            //退場可能性の判定を実施する
            BeaconDetectTask.instance.runDepartCheck(context)
        }

        /**
         * Compares the final visit list with every stored tag session only when the list is
         * non-empty, then always deletes the session file, even when the list is null or empty.
         */
        fun flushVisits(context: Context, ppiBeaconVisits: List<PPiBeaconVisit>?) {
            if (ppiBeaconVisits != null && !ppiBeaconVisits.isEmpty()) {
                processAllSessions(context, ppiBeaconVisits)
            }
            saveSessionFile(context)
        }

        private fun saveSessionFile(context: Context) {
            // Resolves the session directory under the app data path; the file "pp_t_session.txt"
            // inside it is deleted, not written.
            val sessionFilePath = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
            FileUtil.deleteFile("pp_t_session.txt", sessionFilePath)
        }

        /**
         * 在店セッションが空かどうか
         */
        fun isSessionEmpty(context: Context): Boolean {
            // True when loading yields null or an empty list; both are treated alike.
            val sessions = loadBeaconTagSessions(context)
            return sessions == null || sessions.isEmpty()
        }

        /**
         * タグセッションごとに訪問リストを処理する
         */
        fun processExpiredVisits(context: Context, ppiBeaconVisitList: List<PPiBeaconVisit>?) {
            // Returns at once when there are no stored tag sessions, so neither branch below runs.
            val sessions = loadBeaconTagSessions(context)
            if (sessions == null || sessions.isEmpty()) {
                return
            }
            // The branch is picked per session but depends only on the visit list: with visits,
            // each session is compared against them; with a null or empty list, only sessions
            // whose tag is gone from the DB are ended.
            for (s in sessions) {
                if (ppiBeaconVisitList != null && !ppiBeaconVisitList.isEmpty()) {
                    processVisitList(context, ppiBeaconVisitList, s)
                } else {
                    processStoredBeacon(context, s)
                }
            }
        }

        /**
         * 同一タグ場合、ビーコンの一部は退場した場合のリクエスト発送
         */
        fun onVisitExited(context: Context, beaconId: String, visit: PPiBeaconVisit) {
            // With no stored sessions, every tag of the exiting beacon is reported as an arrival,
            // the same as in handleVisit.
            val sessions = loadBeaconTagSessions(context)
            if (sessions == null || sessions.isEmpty()) {
                reportVisitWithoutTags(context, beaconId, visit)
                return
            }
            // First pass: a tag that no stored session matches by tag ID gets an arrive report; a
            // null tag list skips this pass entirely.
            visit.pPiBeacon.tags?.let { tags ->
                for (i in tags) {
                    var tagSessionFound = false
                    for (s in sessions) {
                        val beaconTagState = parseBeaconTagSession(s)
                        // Exact tag ID comparison; the first matching session stops the inner
                        // search.
                        if (TextUtils.equals(i.tagId , beaconTagState.beaconTagId)) {
                            tagSessionFound = true
                            break
                        }
                    }
                    //タグセッションの有無を判定する、存在しない場合、タグなしの処理で当該Visitを処理する
                    if (!tagSessionFound) {
                        reportTagVisit(context, beaconId, i, visit)
                    }
                }
            }


            // Second pass: each stored session is checked against the exiting beacon.
            for (session in sessions) {
                // セッションのタグ状態情報を取得
                val beaconTagState = parseBeaconTagSession(session)

                if(visit.pPiBeacon.tags == null || visit.pPiBeacon.tags!!.isEmpty()) { // タグを持たないビーコン
                            // An exact match means this beacon is the session's only member, so
                            // the session is checked for departure. As one member of several,
                            // the beacon is only dropped from the member list.
                            if (beaconTagState.sessionBeaconIds == beaconId) {
                        val ppiBeaconVisitList = ArrayList<PPiBeaconVisit>()
                        ppiBeaconVisitList.add(visit)
                        processVisitList(context, ppiBeaconVisitList, session)
                    } else if (beaconTagState.sessionBeaconIds.split(",").contains(beaconId)) {
                        updateSessionBeacons(context, beaconTagState, beaconId)
                    }
                } else {
                    // Every tag is offered to every session; mergeTagSession returns at once when
                    // the session's tag differs, so in effect each tag merges only into its own
                    // session.
                    for (tag in visit.pPiBeacon.tags!!) {
                        mergeTagSession(context, beaconTagState, visit, beaconId, tag)
                    }
                }
            }
        }


        /**
         * 訪問あり, 既存タグセッションあり, タグ退場の通知を発送する
         *
         * @param context
         * @param beaconTagState タグ状態構造体
         * @param visit ビーコン状態構造体
         * @param beaconid
         * @param tag
         */
        private fun startTagSession(context: Context,
                                    beaconTagState: BeaconTagState,
                                    visit: PPiBeaconVisit,
                                    beaconid: String,
                                    tag: PPiBeaconTag
        ) {
            //該当タグの最新セッションに紐付けられるビーコンセッションもを取得
            val mergeDepartVisits = getSessionVisits(context, beaconTagState, beaconid)
            // The other member beacons' visits are rebuilt with this beacon excluded; the list is
            // empty if none remain and may be null when a rebuild fails.
            val beaconTagVisit =
                    BeaconTagDepartSession.instance.createDepartTagVisit(tag, visit, mergeDepartVisits, beaconTagState)
            // When no depart visit can be built, nothing is broadcast and the stored session stays
            // as it is.
            if (beaconTagVisit != null) {
                BeaconBroadcaster.instance.notifyBeaconTagDepart(context, beaconTagVisit)

                //退場通知を発送した後、古くなったセッションを削除する
                BeaconTagDepartSession.instance.removeSessionInfo(context, beaconTagVisit.beaconTagSessionID)
                // Logged with the depart variant, chosen by the visiting beacon's class just as
                // the arrive path chooses.
                val beaconTagStartTime = DateUtil.toMillis(beaconTagVisit.startTime)
                val beaconTagLastUpdateTime =
                        DateUtil.toMillis(beaconTagVisit.lastUpdateTime)
                val beaconTagDwellTime: Long = beaconTagVisit.dwellTime
                if (visit.pPiBeacon is PPPPBeacon) {
                    LogCreateHandler.instance.createPPBeaconDepartTagLog(
                       context,
                       tag.tagId,
                       beaconTagVisit.beaconTagSessionID,
                       beaconTagStartTime.toString(),
                       beaconTagLastUpdateTime.toString(),
                       beaconTagDwellTime.toString()
                    )
                } else {
                    LogCreateHandler.instance.createProximityDepartTagLog(
                       context,
                       tag.tagId,
                       beaconTagVisit.beaconTagSessionID,
                       beaconTagStartTime.toString(),
                       beaconTagLastUpdateTime.toString(),
                       beaconTagDwellTime.toString()
                    )
                }
            }
        }

        /**
         * 訪問あり, 既存タグセッションあり, セッション情報の同期をする
         *
         * @param context
         * @param beaconTagState タグ状態構造体
         * @param visit ビーコン状態構造体
         * @param beaconid
         * @param tag
         */
        private fun mergeTagSession(
                context: Context,
                beaconTagState: BeaconTagState?,
                visit: PPiBeaconVisit,
                beaconid: String,
                tag: PPiBeaconTag
        ) {
            // Guards against a missing state and against a session that belongs to a different
            // tag; handleVisit and onVisitExited depend on this filter.
            if (beaconTagState == null || beaconTagState.beaconTagId != tag.tagId) { // 指定するタグと現在のセッションのタグが異なる
                return
            }
            // dropLastWhile strips trailing empty parts, so "A,B," gives [A,B]; the copy into an
            // ArrayList allows the append below.
            val sessionBeaconids = ArrayList(beaconTagState.sessionBeaconIds.split(",".toRegex()).dropLastWhile { it.isEmpty() })
            val visitListForThisTag: MutableList<PPiBeaconVisit> = ArrayList()
            visitListForThisTag.add(visit)
            //セッション情報ファイルとBeaconDBから、同じタグを持つ他のビーコンの訪問を集める
            val sessions = loadSessionInfos(context)
            // The stored per-beacon session lines and the DB's beacon list for this tag must both
            // be non-empty before other beacons' visits are gathered; otherwise the visit list
            // holds only this visit.
            if (sessions != null && !sessions.isEmpty()) {
                val beaconTags = BeaconDbOperator.getBeaconTagDataList(context, tag.tagId)
                if (beaconTags != null && !beaconTags.isEmpty()) {
                    val moreVisits = collectVisits(context, beaconTags, sessions, beaconid)
                    if (!moreVisits.isEmpty()) {
                        visitListForThisTag.addAll(moreVisits)
                    }
                }
            }
            // This visit comes first in the list, followed by the visits of other beacons that
            // carry the same tag and still have sessions.
            val beaconTagVisit =
                    BeaconTagSightingSession.instance.createVisitTagSessionInfo(tag, visit, visitListForThisTag, beaconTagState)
            if (beaconTagVisit != null) {
                BeaconBroadcaster.instance.notifyBeaconTagVisit(context, beaconTagVisit)

                //タグセッション状態を更新する
                if (!sessionBeaconids.contains(beaconid)) {
                    sessionBeaconids.add(beaconid)
                }
                if(sessionBeaconids.size == 0) {
                    return
                }
                // The session keeps its original ID and start time; only the member list and the
                // last update time, set to the current time, change.
                BeaconTagSightingSession.instance.updateExistingTagSessionInfo(
                        context,
                        beaconTagState.beaconTagId,
                        sessionBeaconids,
                        beaconTagState.beaconTagSessionId,
                        beaconTagState.startTagSessionTime,
                        Date()
                )
                val beaconTagStartTime = DateUtil.toMillis(beaconTagVisit.startTime)
                val beaconTagLastUpdateTime =
                        DateUtil.toMillis(beaconTagVisit.lastUpdateTime)
                val beaconTagDwellTime: Long = beaconTagVisit.dwellTime
                // A successful merge is logged as a tag visit, not an arrival.
                if (visit.pPiBeacon is PPPPBeacon) {
                    LogCreateHandler.instance.createPPBeaconVisitTagLog(
                       context,
                       tag.tagId,
                       beaconTagVisit.beaconTagSessionID,
                       beaconTagStartTime.toString(),
                       beaconTagLastUpdateTime.toString(),
                       beaconTagDwellTime.toString()
                    )
                } else {
                    LogCreateHandler.instance.createProximityVisitTagLog(
                       context,
                       tag.tagId,
                       beaconTagVisit.beaconTagSessionID,
                       beaconTagStartTime.toString(),
                       beaconTagLastUpdateTime.toString(),
                       beaconTagDwellTime.toString()
                    )
                }
            }
        }

        /**
         * 同じタグを持つ他のビーコンのうち、セッション情報が存在するものの訪問を作成する
         *
         * @param context
         * @param beaconTags タグに紐付くビーコンのリスト
         * @param sessionInfos ビーコンセッション情報のリスト
         * @param beaconId 除外するビーコンID
         * @return ビーコン訪問リスト
         */
        private fun collectVisits(
                context: Context,
                beaconTags: List<BeaconTag>,
                sessionInfos: List<String>,
                beaconId: String
        ): List<PPiBeaconVisit> {
            // Builds visits for the other beacons that carry the tag; a beacon counts only if its
            // ID matches the sessionBeaconId of a stored beacon session line.
            val visits: MutableList<PPiBeaconVisit> = ArrayList()
            for (beaconTag in beaconTags) {
                // The beacon currently being processed is excluded, since its visit is already at
                // the head of the caller's list.
                if (beaconTag.beaconDataId == beaconId) {
                    continue
                }
                for (sessionInfo in sessionInfos) {
                    // Blank session lines are skipped before parsing.
                    if (TextUtils.isEmpty(sessionInfo)) {
                        continue
                    }
                    val sessionState = parseBeaconSession(sessionInfo)
                    if (beaconTag.beaconDataId != sessionState.sessionBeaconId) {
                        continue
                    }
                    // BeaconIDを解析し、UUID, Major, Minorに分ける
                    val beaconInfo = splitBeaconId(beaconTag.beaconDataId) ?: continue
                    // The DB is queried by the three ID parts plus the full ID; a beacon the DB
                    // does not know is skipped rather than failing the whole collection.
                    val beaconData = BeaconDbOperator.getBeaconDataList(context, beaconInfo[0], beaconInfo[1], beaconInfo[2], beaconTag.beaconDataId)
                            ?: continue
                    val sightingVisit = BeaconTagSightingSession.instance.createVisitPPiBeaconVisit(beaconData, sessionState, 0)
                    if (sightingVisit != null) {
                        // Each matching session line adds one visit, so a beacon with several
                        // matching lines adds several.
                        visits.add(sightingVisit)
                    }
                }
            }
            return visits
        }

        /**
         * タグ退場の通知を発送する
         *
         * @param ppiBeaconTagVisit
         * @param context
         */
        private fun endTagVisit(
                ppiBeaconTagVisit: PPiBeaconTagVisit,
                context: Context
        ) {
            // Broadcasts the depart visit and then removes its stored session by session ID, so a
            // later load no longer sees the tag session.
            BeaconBroadcaster.instance.notifyBeaconTagDepart(context, ppiBeaconTagVisit)

            //退場通知を発送した後、古くなったセッションを削除する
            BeaconTagDepartSession.instance.removeSessionInfo(context, ppiBeaconTagVisit.beaconTagSessionID)
            val beaconTagStartTime = DateUtil.toMillis(ppiBeaconTagVisit.startTime)
            val beaconTagLastUpdateTime =
                    DateUtil.toMillis(ppiBeaconTagVisit.lastUpdateTime)
            val beaconTagDwellTime: Long = ppiBeaconTagVisit.dwellTime
            val pPTag = ppiBeaconTagVisit.pPiBeaconTag
            val tagID = pPTag.tagId
            // There is no visiting beacon here, so the log variant is chosen from the tag kind:
            // "p" selects the PP log, any other kind the proximity log.
            val isppTag = TextUtils.equals(pPTag.tagKind, "p")
            if (isppTag) {
                LogCreateHandler.instance.createPPBeaconDepartTagLog(
                   context,
                   tagID,
                   ppiBeaconTagVisit.beaconTagSessionID,
                   beaconTagStartTime.toString(),
                   beaconTagLastUpdateTime.toString(),
                   beaconTagDwellTime.toString()
                )
            } else {
                LogCreateHandler.instance.createProximityDepartTagLog(
                   context,
                   tagID,
                   ppiBeaconTagVisit.beaconTagSessionID,
                   beaconTagStartTime.toString(),
                   beaconTagLastUpdateTime.toString(),
                   beaconTagDwellTime.toString()
                )
            }
        }

        /**
         * 既存タグセッションに含まれる全てのビーコン訪問状態を取得
         *
         * @param context
         * @param tagSessionState タグ状態構造体
         * @param beaconId 指定されたビーコンID
         * @return ビーコン訪問リスト
         */
        private fun getSessionVisits(
                context: Context,
                tagSessionState: BeaconTagState,
                beaconId: String
        ): List<PPiBeaconVisit>? {
            // Rebuilds the visits of every member beacon except beaconId, using stored session
            // data and DB records, for use as depart input.
            val beaconIds = tagSessionState.sessionBeaconIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }

            val visits: MutableList<PPiBeaconVisit> = ArrayList()
            // An empty member list or an absence of stored beacon sessions gives an empty list,
            // not null.
            if (beaconIds.isEmpty()) {
                return visits
            }
            val sessions = loadSessionInfos(context)
            if (sessions == null || sessions.isEmpty()) {
                return visits
            }
            for (currBeaconId in beaconIds) { // 既存のセッションに基づき、訪問タグ一覧の再作成
                // Blank entries and the excluded beacon are skipped.
                if (TextUtils.isEmpty(currBeaconId) || currBeaconId == beaconId) {
                    continue
                }
                // BeaconIDを解析し、UUID, Major, Minorに分ける
                val beaconIds2 = splitBeaconId(currBeaconId)
                // An ID that cannot be split into its three parts is skipped.
                if (beaconIds2 == null) {// BeaconIDの解析結果異常、処理スキップ
                    continue
                }
                // BeaconIDに基づきDBから該当ビーコンの全てのタグ情報を取得
                val beaconData = BeaconDbOperator.getBeaconDataList(context, beaconIds2[0], beaconIds2[1], beaconIds2[2], currBeaconId)
                if (beaconData == null) { // 無効なビーコンであるため、処理スキップ
                    continue
                }
                // A member beacon that passes the DB check is expected to have a stored session
                // line; the !! below throws if findSessionInfo returns null.
                val sessionBeacon = findSessionInfo(sessions, currBeaconId)


                val beaconSession = parseBeaconSession(sessionBeacon!!)
                val ppiTags = BeaconSession.createBeaconTags(beaconData.tags)
                // Parsing goes in order: "u,abc,5" leaves major 0 and sets minor to 0 in the
                // catch, while "u,3,x" keeps major 3 and sets minor to 0.
                var major = 0
                var minor: Int
                try {
                    major = Integer.valueOf(beaconIds2[1])
                    minor = Integer.valueOf(beaconIds2[2])
                } catch (e: NumberFormatException) {
                    LogUtil.logError("[PPBeaconTagSessionManager][getSessionPPibeaconVisitList]", e)
                    minor = 0
                }
                // The rebuilt beacon takes its UUID part, the parsed numbers, and the DB's name
                // and tags.
                val ppiBeacon = PPAppleiBeacon(beaconIds2[0]!!, major, minor, beaconData.beaconName, ppiTags)
                // A single failed rebuild makes the whole method return null and drops the visits
                // already collected.
                val ppiBeaconVisit =
                        DepartSession.createDepartVisitWithSession(
                                ppiBeacon,
                                0,
                                beaconSession
                        ) ?: return null

                visits.add(ppiBeaconVisit)
            }
            return visits
        }

        /**
         * Unlike handleVisit, an update with no stored sessions does nothing.
         */
        fun onVisitUpdated(context: Context, beaconId: String, visit: PPiBeaconVisit) {
            // 既存セッション有無の確認
            val sessions = loadBeaconTagSessions(context)
            if (sessions == null || sessions.isEmpty()) {
                return
            }
            // A beacon without tags is handled as in onVisitExited: as a session's only member it
            // goes through departure matching, and as one of several members it is removed from
            // the list.
            if (visit.pPiBeacon.tags == null || visit.pPiBeacon.tags!!.isEmpty()) {
                for (session in sessions) {
                    val tagSession = parseBeaconTagSession(session)
                    if(tagSession.sessionBeaconIds == beaconId) {
                        val ppiBeaconVisitList = ArrayList<PPiBeaconVisit>()
                        ppiBeaconVisitList.add(visit)
                        processVisitList(context, ppiBeaconVisitList, session)
                    } else if(tagSession.sessionBeaconIds.split(",").contains(beaconId)) {
                        updateSessionBeacons(context, tagSession, beaconId)
                    }
                }
                return
            } else {
                for (tag in visit.pPiBeacon.tags!!) {
                    val sessionBeaconTagInfo = findBeaconTagSessionInfo(sessions, tag.tagId)
                    // Tags without a stored session are ignored; an update never opens a session.
                    if (sessionBeaconTagInfo != null) {
                        // セッションのタグ状態情報を取得
                        val beaconTagState =
                            parseBeaconTagSession(sessionBeaconTagInfo)
                        // Exact string equality is used, so the branch is taken only when this
                        // beacon is the session's sole member: "A" equals "A", but "A,B" does not.
                        val sessionTheSame = TextUtils.equals(beaconTagState.sessionBeaconIds, beaconId)
                        // 最後の訪問のビーコンを含めて新しい訪問状態を作成
                        if (sessionTheSame) {
                            startTagSession(context, beaconTagState, visit, beaconId, tag)
                        } else {
                            mergeTagSession(context, beaconTagState, visit, beaconId, tag)
                        }
                    }
                }
            }
        }

        /**
         * 指定ビーコンを除いたビーコンリストでタグセッションの情報を更新する
         */
        private fun updateSessionBeacons(context: Context,tagSessionState:BeaconTagState, beaconId: String){
            // Removes every occurrence of beaconId from the member list, for example "A,B" without
            // A gives [B].
            val beaconIds = tagSessionState.sessionBeaconIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            val sessionBeaconids = ArrayList<String>()
            for (i in beaconIds) {
                if (i == beaconId) {
                    continue
                }
                sessionBeaconids.add(i)
            }
            // If no member remains, nothing is written and the stored session keeps its old list,
            // which still holds beaconId.
            if(sessionBeaconids.size == 0) {
                return
            }
            BeaconTagSightingSession.instance.updateExistingTagSessionInfo(
                   context,
                   tagSessionState.beaconTagId,
                   sessionBeaconids,
                   tagSessionState.beaconTagSessionId,
                   tagSessionState.startTagSessionTime,
                   Date()
            )
        }


        /**
         * タグセッションと訪問リストを照合し、タグ退場の通知又はセッションの更新を行う
         */
        private fun processVisitList(context: Context, ppiBeaconVisits: List<PPiBeaconVisit>, beaconTagSessionInfo: String) {

            // セッションのタグ状態情報を取得
            val beaconTagState = parseBeaconTagSession(beaconTagSessionInfo)


            // Looks up the DB's beacons for the session's tag; a tag with DB entries gets
            // member-by-member matching, and one without goes through filterVisitsForSession.
            val beaconTags = BeaconDbOperator.getBeaconTagDataList(context, beaconTagState.beaconTagId)
            //終了したタグがDBの中に存在する
            if (beaconTags != null && !beaconTags.isEmpty()) {
                //既存のセッションビーコンリストを取得
                val realBeaconIds = beaconTagState.sessionBeaconIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                // A session with no member IDs is left untouched.
                if (realBeaconIds.isEmpty()) {
                    return
                }
                //退場ビーコンリストの取得
                val reportedDepartVisitList: MutableList<PPiBeaconVisit> = ArrayList()
                //未退場ビーコンリストの取得
                val unEndPPBeaconIds: MutableList<String> = ArrayList()
                // Only visits from tagless beacons or from beacons carrying this session's tag are
                // considered.
                for (ppiBeaconVisit in ppiBeaconVisits) {
                    //タグリストを持っているの場合、対応するタグIDと一致することを確認する必要がある
                    val tags = ppiBeaconVisit.pPiBeacon.tags
                    if (tags == null || tags.isEmpty() ||
                            tags.any { it.tagId == beaconTagState.beaconTagId}
                    ) {
                        // A visit of a beacon in the session is a departure; the session's IDs
                        // with no departure remain. Example: session "A,B" with visits [A] gives
                        // depart [A] and remaining [B]; visits [A,B] give depart [A,B].
                        for (i in realBeaconIds.indices) {
                            // The substring test on the joined string only narrows the candidates;
                            // the exact element comparison decides, so a visit from beacon "A"
                            // does not match the member "AB".
                            val beaconId = ppiBeaconVisit.pPiBeacon.beaconID
                            if (beaconTagState.sessionBeaconIds.contains(beaconId)) {
                                if (realBeaconIds[i] == beaconId) {
                                    //退場ビーコンとして、単一ビーコンリストに追加する
                                    reportedDepartVisitList.add(ppiBeaconVisit)
                                }
                            }
                        }
                    }
                }
                //未退場ビーコンとして、単一ビーコンリストに追加する
                realBeaconIds.filterTo(unEndPPBeaconIds) { id -> reportedDepartVisitList.none { it.pPiBeacon.beaconID == id } }

                //退場ビーコンリストとタグ情報に基づいて、退場通知を発送
                val beaconTag = findTagById(beaconTags, beaconTagState.beaconTagId)!!
                // The tag is rebuilt from its DB row; the !! relies on getBeaconTagDataList
                // returning rows for this tag ID.
                val ppiBeaconTag = PPiBeaconTag(beaconTag.beaconTagId, beaconTag.beaconTagName, beaconTag.beaconKind)
                // A null visit is passed, so the depart visit is built only from the matched
                // departures and the session state.
                val ppiBeaconTagVisit =
                        BeaconTagDepartSession.instance.createDepartTagVisit(
                                ppiBeaconTag,
                                null,
                                reportedDepartVisitList,
                                beaconTagState
                        )


                if (ppiBeaconTagVisit != null) {
                    // Equal sizes mean every member departed: the tag depart is broadcast and the
                    // session removed; for example, session "A,B" with visits from A and B.
                    if(realBeaconIds.size == reportedDepartVisitList.size) { //タグビーコンを全部一遍に退場の場合
                        endTagVisit(ppiBeaconTagVisit, context)
                    } else if (unEndPPBeaconIds.size > 0) { // 一部ビーコンがまだ退場していないの場合
                        BeaconTagSightingSession.instance.updateExistingTagSessionInfo(context, beaconTagState.beaconTagId,
                                unEndPPBeaconIds,
                                beaconTagState.beaconTagSessionId,
                                beaconTagState.startTagSessionTime,
                                Date())
                        val beaconTagStartTime = DateUtil.toMillis(ppiBeaconTagVisit.startTime)
                        val beaconTagLastUpdateTime =
                                DateUtil.toMillis(ppiBeaconTagVisit.lastUpdateTime)
                        val beaconTagDwellTime: Long = ppiBeaconTagVisit.dwellTime
                        val departedVisit = ppiBeaconTagVisit.ppiBeaconVisit
                        // The log variant comes from the visit carried in the depart result; a
                        // null visit falls back to the proximity log.
                        if (departedVisit != null && departedVisit.pPiBeacon is PPPPBeacon) {
                            LogCreateHandler.instance.createPPBeaconVisitTagLog(
                               context,
                               ppiBeaconTag.tagId,
                               ppiBeaconTagVisit.beaconTagSessionID,
                               beaconTagStartTime.toString(),
                               beaconTagLastUpdateTime.toString(),
                               beaconTagDwellTime.toString()
                            )
                        } else {
                            LogCreateHandler.instance.createProximityVisitTagLog(
                               context,
                               ppiBeaconTag.tagId,
                               ppiBeaconTagVisit.beaconTagSessionID,
                               beaconTagStartTime.toString(),
                               beaconTagLastUpdateTime.toString(),
                               beaconTagDwellTime.toString()
                            )
                        }
                    }
                }

            } else { // タグが存在しない
                // Without DB rows for the tag, the session is ended outright, using only the
                // visits from its own members.
                filterVisitsForSession(context, beaconTagState, ppiBeaconVisits)
            }
        }

        /**
         * Linear search that returns the first row whose ID matches, or null.
         */
        private fun findTagById(tags: List<BeaconTag>, id: String): BeaconTag? {
            for (i in tags.indices) {
                val tag = tags[i]
                if (id == tag.beaconTagId) {
                    return tag
                }
            }
            return null
        }

        /**
         * セッションに含まれるビーコンの訪問のみでタグ退場の通知を発送する
         */
        private fun filterVisitsForSession(
                context: Context,
                beaconTagState: BeaconTagState,
                ppiBeaconVisits: List<PPiBeaconVisit>
        ) {
            // Keeps a visit only when its beacon ID is an exact element of the member list.
            val departVisitList: MutableList<PPiBeaconVisit> = ArrayList()
            for(ppiBeaconVisit in ppiBeaconVisits) {
                val beaconid = ppiBeaconVisit.pPiBeacon.beaconID
                if (beaconTagState.sessionBeaconIds.split(",").contains(beaconid)) {
                    departVisitList.add(ppiBeaconVisit)
                }
            }
            // The tag is built from the session's tag ID alone, with empty name and kind, because
            // the DB has no row for it; endTagVisit therefore always picks the proximity log here.
            val departBeacon = PPiBeaconTag(beaconTagState.beaconTagId, "", "")
            val ppiBeaconTagVisit = BeaconTagDepartSession.instance.createDepartTagVisit(departBeacon, null, departVisitList, beaconTagState)
            if (ppiBeaconTagVisit != null) {
                endTagVisit(ppiBeaconTagVisit, context)
            }
        }

        /**
         * DBにタグが存在しないセッションの退場処理をする
         */
        private fun processStoredBeacon (context: Context, beaconTagSessionInfo: String) {

            // セッションのタグ状態情報を取得
            val beaconTagState = parseBeaconTagSession(beaconTagSessionInfo)
            // Only sessions whose tag is missing from the DB are ended; for a tag the DB still
            // knows, this method does nothing.
            val beaconTags = BeaconDbOperator.getBeaconTagDataList(context, beaconTagState.beaconTagId)
            if (beaconTags == null || beaconTags.isEmpty()) {
                processSessionUpdate(context, beaconTagState)
                return
            }
        }


        /**
         * BeaconTagSessionInfoの中に、保存されるBeaconの退場が発生するかは調べず、強制的に退場とする
         */
        private fun processSessionUpdate (context: Context, beaconTagState: BeaconTagState) {
            // A session with no members is left in place.
            val realBeaconIds = beaconTagState.sessionBeaconIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            if (realBeaconIds.isEmpty()) {
                return
            }

            var departVisits: List<PPiBeaconVisit>? = null
            // Each pass replaces departVisits, so the list used below is the one built while
            // excluding the last member ID.
            for( i in realBeaconIds) {
                departVisits = getSessionVisits(context, beaconTagState, i)
            }
            // The tag carries only the session's tag ID, with empty name and kind, so the depart
            // log is the proximity variant.
            val departBeacon = PPiBeaconTag(beaconTagState.beaconTagId, "", "")
            val ppiBeaconTagVisit = BeaconTagDepartSession.instance.createDepartTagVisit(departBeacon, null, departVisits, beaconTagState)
            if (ppiBeaconTagVisit != null) {
                endTagVisit(ppiBeaconTagVisit, context)
            }
        }

        /**
         * 全てのタグ在店セッションの状態をファイルから読み出し、各セッションと訪問リストを照合する
         * @param context
         * @param ppiBeaconVisits
         */
        private fun processAllSessions(context: Context, ppiBeaconVisits: List<PPiBeaconVisit>) {
            // セッション情報を読み出す
            val sessions = loadBeaconTagSessions(context)
            // With no stored tag sessions, the final visit list is not examined.
            if (sessions == null || sessions.isEmpty()) {
                return
            }
            // The same visit list is matched against every session; processVisitList filters
            // visits by the session's tag and member IDs.
            for (session in sessions) { // 最後のVisitリストに基づき、既存セッションの更新
                processVisitList(context, ppiBeaconVisits, session)
            }
        }
    }

}
