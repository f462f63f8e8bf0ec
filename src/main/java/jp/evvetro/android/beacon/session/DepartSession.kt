/*
 * Builds departure visits from a stored session and removes session rows from pp_session.txt. Both
 * visit builders parse the session's start time with the pattern ArriveSession writes and compute
 * the stay length up to now. They keep the original session id so the departure pairs with its
 * arrival, and they differ only in whether an rssi is supplied. The two delete methods remove rows
 * either by matching session id text or by line position.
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

object DepartSession : BeaconSession() {

    fun createDepartVisitWithSession(ppiBeacon: PPiBeacon, rssi: Int, existingBeaconSession: SessionState): PPiBeaconVisit? {
        LogUtil.logInfo("[PPBeaconDepartSession][createDepartSessionInfoWithSessionData] 離脱判定ビーコンセッション情報: " + existingBeaconSession + ", rssi: " + rssi)

        val now = Date()

        // 滞在時間を計算するために同行開始日時を変換
        var startDate: Date? = null
        try {
            // A parse failure is logged and swallowed here, leaving startDate null, so the check
            // below returns no visit.
            startDate = DateUtil.parseDate(existingBeaconSession.startSessionTime, "yyyy/MM/dd HH:mm:ss.SSS")
        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconDepartSession][createDepartSessionInfoWithSessionData] : " + e.message, e)
        }
        if (startDate == null) return null

        // The stay length between startDate and now, passed on as the visit's interval.
        val interval = DateUtil.getDiffSeconds(now, startDate)

        val beaconSessionId = existingBeaconSession.beaconSessionId

        return BeaconSession.createBeaconVisit(ppiBeacon, startDate, now, beaconSessionId, interval, rssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART)
    }

    fun createDepartVisit(ppiBeacon: PPiBeacon, existingBeaconSession: SessionState): PPiBeaconVisit? {
        LogUtil.logInfo("[PPBeaconDepartSession][createDepartSessionInfo] 離脱判定ビーコンセッション情報: " + existingBeaconSession)

        val now = Date()

        // 滞在時間を計算するために同行開始日時を変換
        var startDate: Date? = null
        try {
            startDate = DateUtil.parseDate(existingBeaconSession.startSessionTime, "yyyy/MM/dd HH:mm:ss.SSS")
        } catch (e: Exception) {
            LogUtil.logException("[PPBeaconDepartSession][createDepartSessionInfo] : " + e.message, e)
        }
        if (startDate == null) return null

        val interval = DateUtil.getDiffSeconds(now, startDate)

        val beaconSessionId = existingBeaconSession.beaconSessionId

        // Same steps as createDepartVisitWithSession, except that rssi is fixed at 0 here.
        return BeaconSession.createBeaconVisit(ppiBeacon, startDate, now, beaconSessionId, interval, 0, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART)
    }

    /**
     * 同行セッション情報を削除
     */
    fun deleteSessionInfo(context: Context, beaconSessionId: String) {
        // 該当のビーコンセッションを削除
        val sessionDirectoryPath = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
        // Every row that contains beaconSessionId anywhere in its text is removed, not only the
        // row whose session id field equals it.
        FileUtil.deleteFileRowsContaining("pp_session.txt", sessionDirectoryPath, beaconSessionId)
    }

    /**
     * 離脱判定セッションを削除
     */
    fun deleteDepartSessions(context: Context, deleteLineList: List<Int>) {
        LogUtil.logInfo("[PPBeaconDepartSession][deleteDepartSessionWithLineList] 削除セッションリスト:$deleteLineList")

        // 該当の離脱判定セッションを削除
        val sessionDirectoryPath = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
        // Rows are picked by position, so deleteLineList must come from the file's current
        // contents; a write in between could shift the rows it names.
        FileUtil.deleteFileRowsByLineNumber("pp_session.txt", sessionDirectoryPath, deleteLineList)
    }
}
