/*
 * Keeps a tag session open while its tag and beacons are still being sighted.
 * createVisitTagSessionInfo builds a PPiBeaconTagVisit from the stored tag session, running from
 * its start to now. createVisitPPiBeaconVisit rebuilds one beacon's visit from BeaconData and a
 * stored SessionState, taking both ends from the stored times. updateExistingTagSessionInfo
 * rewrites the tag session row in pp_t_session.txt with a new end time and the joined beacon ids.
 * Every parse or format failure is logged and ends the method early with null or no write, not an
 * exception.
 */
package jp.evvetro.android.beacon.session

import android.content.Context

import java.util.Date

import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.beacon.SessionState
import jp.evvetro.android.beacon.BeaconTagState
import jp.evvetro.android.data.entity.BeaconData
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.StringUtil

/**
 * ソフトキャリアセッション関連（出ずっぱり）　//　出ずっぱり = 到着セッション
 * ビーコンタグ・ビーコン検知状態のタグセッション操作クラス.
 */
internal object BeaconTagSightingSession : BeaconSession() {

    /** Callers reach the object as BeaconTagSightingSession.instance. */
    val instance get() = this

    /**
     * ビーコンタグセッション管理（出ずっぱり）：
     * 既存タグセッション情報からPPiBeaconTagVisitを作成.
     *
     * @param ppiBeaconTag [PPiBeaconTag]
     * @param visit        [PPiBeaconVisit]
     * @param visitList [List<PPiBeaconVisit>]
     * @param existingTagSession [BeaconTagState]
     * @return [PPiBeaconTagVisit] 開始日時が取得できない場合はnull
     */
    fun createVisitTagSessionInfo(
        ppiBeaconTag: PPiBeaconTag,
        visit: PPiBeaconVisit,
        visitList: List<PPiBeaconVisit>,
        existingTagSession: BeaconTagState
    ): PPiBeaconTagVisit? {
        // As in the departure case the end is the current moment, but here the session stays open
        // and is rewritten on later sightings.
        val endTime = Date()
        var startTime: Date? = null
        try {
            startTime = DateUtil.parseDate(
                existingTagSession.startTagSessionTime,
                "yyyy/MM/dd HH:mm:ss.SSS"
            )
        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconTagSightingSession][createVisitTagSessionInfo] : " + e.message, e)
        }

        // A missing or unreadable start time yields null, so the caller must handle having no tag
        // visit.
        if (startTime == null) {
            return null
        }

        val diffSeconds = DateUtil.getDiffSeconds(endTime, startTime)
        return createBeaconTagVisit(
            visit,
            visitList,
            ppiBeaconTag,
            startTime,
            endTime,
            diffSeconds,
            existingTagSession.beaconTagSessionId
        )
    }

    /**
     * ビーコンタグセッション管理： PPiBeaconVisitの作成
     * @param bdEntity [BeaconData]
     * @param beaconSession [SessionState]
     * @param trajectories [Int]
     * @return [PPiBeaconVisit] 日時が取得できない場合はnull
     */
    fun createVisitPPiBeaconVisit(
        bdEntity: BeaconData,
        beaconSession: SessionState,
        trajectories: Int
    ): PPiBeaconVisit? {
        //ソフトキャリアセッション情報 作成
        val ppiBeaconTagList: List<PPiBeaconTag> =
            BeaconSession.createBeaconTags(bdEntity.tags)
        // Name, uuid, major and minor come from the beacon data entity, not from the stored session.
        val ppiBeacon: PPiBeacon = BeaconSession.createBeacon(
            bdEntity.beaconName,
            ppiBeaconTagList,
            bdEntity.beaconUuid,
            bdEntity.major,
            bdEntity.minor
        )

        // The session id comes from the stored session, so the rebuilt visit keeps the identity of
        // the existing beacon session.
        val beaconSessionId = beaconSession.beaconSessionId

        // Unlike createVisitSessionInfo, the end comes from the stored last update time rather
        // than from now, so the duration is the span already recorded in the file.
        var endTime: Date? = null
        try {
            endTime = DateUtil.parseDate(
                beaconSession.lastUpdateSessionTime,
                "yyyy/MM/dd HH:mm:ss.SSS"
            )
        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconTagSightingSession][createVisitPPiBeaconVisit] : " + e.message, e)
        }

        // The end time is parsed first, so a bad last-update string returns null before the start
        // time is even read.
        if (endTime == null) {
            return null
        }

        var startTime: Date? = null
        try {
            startTime = DateUtil.parseDate(
                beaconSession.startSessionTime,
                "yyyy/MM/dd HH:mm:ss.SSS"
            )
        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconTagSightingSession][createVisitPPiBeaconVisit] : " + e.message, e)
        }

        // Both timestamps must parse; a failure in either one gives null for the whole visit.
        if (startTime == null) {
            return null
        }

        // セッション秒数（経過時間）
        val diffSeconds = DateUtil.getDiffSeconds(endTime, startTime)
        return createBeaconVisit(
            ppiBeacon,
            startTime,
            endTime,
            beaconSessionId,
            diffSeconds,
            trajectories,
            PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING
        )
    }

    /**
     * ビーコンタグセッション（出ずっぱり）管理：
     * ファイルの既存タグセッション情報を更新.
     *
     * @param context [Context]
     * @param beaconTagId [String]
     * @param beaconIdList [List<String>]
     * @param beaconTagSessionId [String]
     * @param startTime [String]
     * @param lastUpdateDate [Date]
     */
    fun updateExistingTagSessionInfo(
        context: Context,
        beaconTagId: String,
        beaconIdList: List<String>,
        beaconTagSessionId: String,
        startTime: String,
        lastUpdateDate: Date
    ) {

        // Only the end time is formatted here, because the start time arrives already as a stored
        // string and is written back unchanged.
        var endTimeAsStr: String? = null
        try {
            endTimeAsStr = DateUtil.formatDate(lastUpdateDate, "yyyy/MM/dd HH:mm:ss.SSS")
        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconTagSightingSession][updateExistingTagSessionInfo] : " + e.message, e)
        }

        // If formatting fails nothing is written, so the row keeps its previous end time.
        if (endTimeAsStr == null) {
            return
        }
        // All beacon ids seen for this tag are packed into one comma-separated field of the row.
        val joinedBeaconId = StringUtil.joinNonEmpty(beaconIdList, ",")
        // When joining yields null, the method skips the update entirely instead of writing a row
        // without beacon ids.
        if (joinedBeaconId != null) {
            val tagSessionList = BeaconSession.createBeaconTagSessionData(
                beaconTagId,
                joinedBeaconId,
                beaconTagSessionId,
                startTime,
                endTimeAsStr
            )
            val path = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
            // The tag session id is passed with the new row to target this session's existing
            // line, the same file that addNewSessionInfo first wrote it to.
            FileUtil.updateFileRowData(
                "pp_t_session.txt",
                path,
                beaconTagSessionId,
                tagSessionList
            )
        }
    }
}
