/*
 * Handles the departure tag session, the state once a tag is no longer detected.
 * createDepartTagVisit closes the stored session into a final PPiBeaconTagVisit whose end time is
 * the current moment. removeSessionInfo then drops that session's rows from pp_t_session.txt.
 * Callers are expected to build the visit before removing the row, because the visit is made from
 * the BeaconTagState that was read from that row.
 */
package jp.evvetro.android.beacon.session

import android.content.Context

import java.util.Date

import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.beacon.BeaconTagState
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil

/**
 * ビーコンタグセッション（出発セッション）関連
 * ビーコンタグ未検知状態のタグセッション操作クラス.
 */
internal object BeaconTagDepartSession : BeaconSession() {

    /** Callers reach the object as BeaconTagDepartSession.instance. */
    val instance get() = this

    /**
     * ビーコンタグセッション管理（出発セッション）：
     * 既存タグセッション情報からPPiBeaconTagVisitを作成.
     *
     * @param ppiBeaconTag [PPiBeaconTag]
     * @param visit        [PPiBeaconVisit]
     * @param ppiBeaconList [List<PPiBeaconVisit>]
     * @param existingTagSession [BeaconTagState]
     * @return [PPiBeaconTagVisit] 開始日時が取得できない場合はnull
     */
    fun createDepartTagVisit(
        ppiBeaconTag: PPiBeaconTag,
        visit: PPiBeaconVisit?,
        ppiBeaconList: List<PPiBeaconVisit>?,
        existingTagSession: BeaconTagState
    ): PPiBeaconTagVisit? {
        // The departure is stamped with the current time, so the duration covers everything from
        // the stored start until now.
        val endTime = Date()
        var startTime: Date? = null
        try {
            startTime = DateUtil.parseDate(
                existingTagSession.startTagSessionTime,
                "yyyy/MM/dd HH:mm:ss.SSS"
            )
        } catch (e: Exception) {
            // A start string that fails to parse is logged and swallowed; the null check then ends
            // the method.
            LogUtil.logException("[PPBeaconTagDepartSession][createDepartPPiBeaconVisit] : " + e.message, e)
        }

        if (startTime == null) {
            return null
        }

        val diffSeconds = DateUtil.getDiffSeconds(endTime, startTime)
        // The visit and its list are nullable here and are passed on unchanged, unlike the
        // sighting case where both are required.
        return createBeaconTagVisit(
            visit,
            ppiBeaconList,
            ppiBeaconTag,
            startTime,
            endTime,
            diffSeconds,
            existingTagSession.beaconTagSessionId
        )
    }

    /**
     * ビーコンタグセッション（出発セッション）管理： セッション情報をファイルから削除.
     *
     * @param context            [Context]
     * @param beaconTagSessionId [String]
     */
    fun removeSessionInfo(context: Context, beaconTagSessionId: String) {
        val path = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
        // Rows are matched on the tag session id alone, so every row the FileUtil match finds for
        // this id is removed.
        FileUtil.deleteFileRowsContaining(
            "pp_t_session.txt",
            path,
            beaconTagSessionId
        )
    }
}
