/*
 * Builds and stores the arrival tag session, the state opened when a beacon tag is first detected.
 * createArriveTagVisit makes the in-memory PPiBeaconTagVisit for a brand-new session, and
 * addNewSessionInfo writes the matching first row to pp_t_session.txt. The two are independent
 * calls, so the caller must pass the same tag session id and start time to both if the stored row
 * is to match the visit object.
 */
package jp.evvetro.android.beacon.session

import android.content.Context

import java.util.ArrayList
import java.util.Date

import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil

/**
 * ビーコンタグセッション（出ずっぱり）関連    //　出ずっぱり = 到着セッション
 * ビーコンタグ検知状態のタグセッション操作クラス.
 */
internal object BeaconArriveSession : BeaconSession() {

    /** Callers reach the object as BeaconArriveSession.instance. */
    val instance get() = this

    /**
     * ビーコンタグセッション管理(到着セッション)情報作成（ビーコンタグ検知状態） PPiBeaconTagVisitオブジェクト生成
     *
     * @param visit [PPiBeaconVisit]
     * @param beaconTag  [PPiBeaconTag]
     * @return [PPiBeaconTagVisit]
     */
    fun createArriveTagVisit(
        visit: PPiBeaconVisit,
        beaconTag: PPiBeaconTag
    ): PPiBeaconTagVisit {
        // The new session starts with exactly one beacon visit, the one that triggered detection.
        val ppiBeaconList = ArrayList<PPiBeaconVisit>()
        ppiBeaconList.add(visit)
        // The same Date is used as both start and end, and the duration is passed as 0, so a new
        // arrival visit always has zero length and a freshly generated session id.
        val now = Date()
        val ppiBeaconTagVisit = createBeaconTagVisit(
            visit, ppiBeaconList, beaconTag, now,
            now, 0, BeaconSession.generateSessionId()
        )

        return ppiBeaconTagVisit
    }


    /**
     * ビーコンタグセッション（出ずっぱり）：ファイルへタグセッション情報保存(新規セッション作成時のみ)
     *
     * @param context [Context]
     * @param beaconTagId
     * @param beaconId
     * @param beaconTagSessionId
     * @param startDate
     */
    fun addNewSessionInfo(
        context: Context,
        beaconTagId: String,
        beaconId: String,
        beaconTagSessionId: String,
        startDate: Date
    ) {
        LogUtil.logInfo("[PPBeaconArriveSession][addNewSessionInfo] beaconId:$beaconId, beaconTagId:$beaconTagId, beaconTagSessionId:$beaconTagSessionId, startDate:$startDate")

        val startTime = DateUtil.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS")
        // The first row uses the start time as the end time too; later sighting updates rewrite
        // the end time for this session id.
        val endTime = startTime
        val fileHeadder =
            BeaconSession.createBeaconTagSessionData(beaconTagId, beaconId, beaconTagSessionId, startTime, endTime)

        // Tag sessions go to pp_t_session.txt in this directory, while plain beacon sessions use
        // pp_session.txt in the same directory.
        val path = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
        LogUtil.logInfo("[PPBeaconTagArriveSession][addNewTagSessionInfo] 新規ビーコンタグセッション情報をファイルに保存.")
        FileUtil.writeLineToFile(
            "pp_t_session.txt",
            path,
            fileHeadder,
            true
        )
    }
}
