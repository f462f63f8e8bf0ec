/*
 * Handles sighting sessions for a single beacon. createVisitSessionInfo turns a stored
 * SessionState into a PPiBeaconVisit that runs from the stored start time to the current moment.
 * updateExistingSessionInfo writes a refreshed start and end time for that session into
 * pp_session.txt. Both methods use the same millisecond-precision timestamp pattern, so strings
 * written here can be parsed back by the other method.
 */
package jp.evvetro.android.beacon.session

import android.content.Context

import java.util.Date

import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.beacon.SessionState
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil

/**
 * ソフトキャリアセッション関連
 * ビーコンセッション操作クラス.
 */
internal object BeaconSightingSession : BeaconSession() {
    /**
     * ソフトキャリアセッション管理：
     * 既存ビーコンセッション情報からPPiBeaconVisitを作成.
     *
     * @param ppiBeacon  [PPiBeacon]
     * @param trajectories [Int]
     * @param existingBeaconSession [SessionState] ビーコンセッション管理ファイル情報
     * @return [PPiBeaconVisit] 開始日時が取得できない場合はnull
     */
    fun createVisitSessionInfo(ppiBeacon: PPiBeacon, trajectories: Int, existingBeaconSession: SessionState): PPiBeaconVisit? {
        // The end is taken as the current time, so the visit's duration grows with each call while
        // the session lasts.
        val endTime = Date()
        var startTime: Date? = null
        try {
            // A stored start string that cannot be parsed is only logged, not rethrown; it then
            // falls through to the null check below.
            startTime = DateUtil.parseDate(existingBeaconSession.startSessionTime, "yyyy/MM/dd HH:mm:ss.SSS")
        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconSightingSession][createVisitSessionInfo] : " + e.message, e)
        }

        // Without a start time no duration can be computed, so the caller gets null instead of a
        // visit.
        if (startTime == null) {
            return null
        }

        val diffSeconds = DateUtil.getDiffSeconds(endTime, startTime)
        return createBeaconVisit(
            ppiBeacon,
            startTime,
            endTime,
            existingBeaconSession.beaconSessionId,
            diffSeconds,
            trajectories,
            PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING
        )
    }

    /**
     * ソフトキャリアセッション管理：
     * 既存ソフトキャリアセッション管理データの更新.
     *
     * @param context [Context]
     * @param beaconId [String]
     * @param beaconSessionId [String]
     * @param startDate [java.util.Date]
     * @param lastUpdateDate [java.util.Date]
     */
    fun updateExistingSessionInfo(
        context: Context,
        beaconId: String,
        beaconSessionId: String,
        startDate: Date,
        lastUpdateDate: Date
    ) {
        val startTimeAsStr = DateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS")
        val endTimeAsStr = DateUtil.formatDate(lastUpdateDate, "yyyy/MM/dd HH:mm:ss.SSS")

        // Both timestamps are formatted again from Date values, so the caller decides whether the
        // stored start time changes.
        val fileHeadder = BeaconSession.createBeaconSessionData(beaconId, beaconSessionId, startTimeAsStr, endTimeAsStr)
        val path = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")

        LogUtil.logInfo("[PPBeaconSightingSession][updateExistingSessionInfo] ファイルのビーコンセッション情報を更新.")
        // The session id is handed to updateFileRowData together with the new row, to target this
        // session's existing line in pp_session.txt.
        FileUtil.updateFileRowData("pp_session.txt", path, beaconSessionId, fileHeadder)
    }
}
