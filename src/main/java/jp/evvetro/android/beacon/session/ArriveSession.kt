/*
 * Builds the visit for a beacon that has just been seen and records the matching session.
 * createArriveVisit opens a fresh session with a new id. saveArriveSession writes a JSON line to
 * pp_session.txt, using the timestamp pattern that DepartSession later parses back.
 */
package jp.evvetro.android.beacon.session

import android.content.Context
import android.text.TextUtils
import java.util.Date
import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil

object ArriveSession : BeaconSession() {

    fun createArriveVisit(ppiBeacon: PPiBeacon, rssi: Int): PPiBeaconVisit? {
        // Start and last-update time share one Date and the stay interval is 0, because the
        // session begins at this moment; each call draws a new random session id.
        val now = Date()
        val beaconSessionId = BeaconSession.generateSessionId()
        return BeaconSession.createBeaconVisit(ppiBeacon, now, now, beaconSessionId, 0, rssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_ARRIVE)
    }

    /**
     * 同行セッション情報を保存
     */
    fun saveArriveSession(context: Context, beaconId: String, beaconSessionId: String, startDate: Date) {
        LogUtil.logInfo("[PPBeaconArriveSession][addNewSessionInfo] beaconId:" + beaconId +
                ", beaconSessionId:" + beaconSessionId +
                ", startDate:" + startDate)

        val startTime = DateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS")
        // If formatting yields an empty string, the call returns and nothing is written to the
        // session file.
        if (TextUtils.isEmpty(startTime)) {
            LogUtil.logInfo("[PPBeaconArriveSession][addNewSessionInfo] startTime is empty.")
            return
        }

        val cvsSession = BeaconSession.createBeaconSessionData(beaconId, beaconSessionId, startTime, startTime)
        val sessionDirectoryPath = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
        FileUtil.writeLineToFile("pp_session.txt", sessionDirectoryPath, cvsSession, true)
    }
}
