/*
 * Tracks presence in circular geo-areas through stored sessions and turns each transition into a
 * PPGeoAreaResult that is broadcast and recorded. handleAtGeoAreaCircle opens a session on first
 * detection, judgeInsideGeoAreaCircleSession reports INSIDE while that session exists, and
 * handleLeftGeoAreaCircle reports LEFT and removes it; judgeInsideGeoAreaCircle instead checks the
 * current location against the circle without touching sessions. All of them build their result
 * the same way: createGeoAreaCircle makes the circle, then createSessionResult adds session ID and
 * timing. State is shared through the circle session store keyed by geo-area ID and through
 * GeoAreaTask.GeoAreaResultStore, so the session-based calls do nothing until an AT call has saved
 * a session.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.location.Location
import java.util.Date
import jp.evvetro.android.PPGeoArea
import jp.evvetro.android.PPGeoAreaCircle
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.PPGeoAreaResult.PPGeoAreaResultStatus
import jp.evvetro.android.beacon.db.GeoAreaDataOperator
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.geoarea.GeoAreaSession
import jp.evvetro.android.geoarea.GeoAreaSessionOperator
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.sender.GeoAreaBroadcaster
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LocationUtil
import jp.evvetro.android.util.LogUtil

class GeoAreaCircleSessionTask {

    /**
     * Holds no state of its own; every call reads and writes the session and result stores, so the
     * functions are called as GeoAreaCircleSessionTask members without an instance.
     */
    companion object GeoAreaCircleSessionHandler {

        /**
         * Turns the string ID back into the integer key GeoAreaDataOperator.getGeoArea expects;
         * "42" gives 42, while "abc" or a number beyond Int range is logged and gives 0, so the
         * lookup still runs, with 0 as the key.
         */
        private fun parseGeoAreaId(geoAreaID: String): Int {
            return try {
                geoAreaID.toInt()
            } catch (e: NumberFormatException) {
                LogUtil.logError("[PPGeoAreaCircleSessionTask][getGeoAreaIdInt]", e)
                0
            }
        }

        /**
         * Returns null when the entity is null or yields no circle location, and that null makes
         * createSessionResult return null too, so callers then skip all broadcasting and storing.
         */
        private fun createGeoAreaCircle(
            geoAreaDataEntity: GeoAreaEntity?,
            status: PPGeoAreaResultStatus
        ): PPGeoAreaCircle? {
            var ppGeoAreaCircle: PPGeoAreaCircle? = null
            if (geoAreaDataEntity != null) {
                val geoAreaID = geoAreaDataEntity.geoAreaId.toString()
                val geoAreaName = geoAreaDataEntity.geoAreaName
                // Tags come from getTags with the given status, so the same area carries
                // status-specific tags in AT, INSIDE and LEFT results.
                val circleList = GeoAreaTask.GeoAreaResultStore.getCircleLocations(
                    geoAreaID, geoAreaDataEntity.dataList
                )
                if (circleList.isNotEmpty()) {
                    val circleLocation = circleList[0]
                    // The radius is read from the first raw data entry while the centre is the
                    // first computed location; both are assumed to describe the same circle.
                    val circleRadius = geoAreaDataEntity.dataList!![0].radius
                    ppGeoAreaCircle = PPGeoAreaCircle(
                        geoAreaID, geoAreaName,
                        GeoAreaTask.GeoAreaResultStore.getTags(geoAreaDataEntity, status),
                        circleLocation, circleRadius
                    )
                }
            }
            return ppGeoAreaCircle
        }

        /**
         * Returns null when there is no circle or when a stored session's start time cannot be
         * parsed; otherwise the result ends now and carries either a fresh session or the stored
         * one.
         */
        private fun createSessionResult(
            context: Context, session: GeoAreaSession?, ppGeoAreaCircle: PPGeoAreaCircle?,
            status: PPGeoAreaResultStatus
        ): PPGeoAreaResult? {
            var ppGeoAreaResult: PPGeoAreaResult? = null
            if (ppGeoAreaCircle != null) {
                val startTime: Date?
                val geoAreaSessionID: String
                val stayingTimeValue: Long
                // One timestamp serves as the end time and, for a new session, also as the start,
                // so a fresh result always has zero staying time.
                val endTime = Date()
                if (session == null) {
                    startTime = endTime
                    // A new ID is generated on every call without a session; it only lasts if the
                    // caller saves it as a session.
                    geoAreaSessionID = GeoAreaTask.GeoAreaResultStore.generateSessionId()
                    stayingTimeValue = 0
                } else {
                    // The stored start time must match this exact pattern; any parse failure is
                    // logged and leaves startTime null, which suppresses the result below.
                    startTime = try {
                        DateUtil.parseDate(
                            session.startTime,
                            "yyyy/MM/dd HH:mm:ss.SSS"
                        )
                    } catch (e: Exception) {
                        LogCreateHandler.createErrorLog(
                            context, ExceptionConverter.fromThrowable(e)
                        )
                        null
                    }
                    // Staying time is the seconds DateUtil reports between now and the session
                    // start, so repeated INSIDE reports show growing values for one session.
                    stayingTimeValue = DateUtil.getDiffSeconds(endTime, startTime)
                    geoAreaSessionID = session.geoAreaSessionID
                }
                if (startTime != null) {
                    // Passed as the base PPGeoArea type the result constructor takes.
                    val pPGeoAreaCircle: PPGeoArea = ppGeoAreaCircle
                    ppGeoAreaResult = PPGeoAreaResult(
                        geoAreaSessionID,
                        startTime,
                        endTime,
                        stayingTimeValue,
                        status,
                        pPGeoAreaCircle
                    )
                }

            }
            return ppGeoAreaResult
        }

        /**
         * 内在判定.
         * @param context       コンテキスト
         * @param geoAreaDataEntity ジオエリア情報
         * @param currentLocation 最新の位置情報
         */
        fun judgeInsideGeoAreaCircle(
            context: Context,
            geoAreaDataEntity: GeoAreaEntity,
            currentLocation: Location
        ) {
            LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircle]")
            val geoAreaID = geoAreaDataEntity.geoAreaId.toString()

            // サークル情報作成
            val ppGeoAreaCircle = createGeoAreaCircle(
                geoAreaDataEntity,
                PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE
            )

            // セッションなし区間の為、セッション情報はNull.
            val geoAreaResult = createSessionResult(
                context,
                null,
                ppGeoAreaCircle,
                PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE
            )

            // The result is built before the distance test, so its generated session ID is
            // discarded when the location is outside; this path never saves a session.
            if (geoAreaResult != null) {
                val circleList = geoAreaDataEntity.dataList!!
                // An empty data list ends the check here.
                if (circleList.isEmpty()) {
                    LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircle] 判定する位置情報が空のため処理終了.")
                    return
                }

                val circleData = geoAreaDataEntity.dataList!![0]
                // Inside means the current position lies within the first entry's radius of its
                // centre; only that first entry is tested.
                val isDetectGeoAreaCircle = LocationUtil.isWithinDistance(
                    currentLocation.latitude,
                    currentLocation.longitude,
                    circleData.latitude,
                    circleData.longitude,
                    circleData.radius
                )

                LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircle] " + "geoAreaID : " + geoAreaID + ",IN判定 : " + isDetectGeoAreaCircle)

                // ジオエリア内の為、イベントの更新処理を実施.
                if (isDetectGeoAreaCircle) {
                    // The stored result is updated before listeners hear of it, and nothing
                    // happens when the location is outside.
                    GeoAreaTask.GeoAreaResultStore.updateResult(context, geoAreaID, geoAreaResult)
                    GeoAreaBroadcaster.notifyGeoAreaInside(context, geoAreaResult)
                }
            }
        }

        /**
         * AT判定.
         * @param context          コンテキスト
         * @param geoAreaID        ジオエリアID
         * @return                 ジオエリアを検知したらtrue(INイベント処理を実行する).<br>
         *                         ジオエリアの検知数が上限値を超えている場合、falseを返却する.
         */
        fun handleAtGeoAreaCircle(context: Context, geoAreaID: String): Boolean {
            LogUtil.logInfo("[PPGeoAreaCircleSessionTask][atGeoAreaCircle] geoAreaID : $geoAreaID")
            // When isGeoAreaDetectable() returns true the log treats the detection count as over
            // its limit, and the call returns false before reading any session.
            if (PPAppConfigManager.getInstance(context).isGeoAreaDetectable()) {
                LogUtil.logInfo("[PPGeoAreaCircleSessionTask][atGeoAreaCircle] ジオ検知数が上限を超えているため、進入イベント処理を行わない")
                return false
            }
            var needInEvent = false
            // 既に、セッションが存在するかを確認する.
            val currentSession =
                GeoAreaSessionOperator.getCircleSession(context, geoAreaID)
            val geoAreaDataEntity =
                GeoAreaDataOperator.getGeoArea(context, parseGeoAreaId(geoAreaID))
            val ppGeoAreaCircle = createGeoAreaCircle(
                geoAreaDataEntity,
                PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT
            )
            val geoAreaResult = createSessionResult(
                context, currentSession, ppGeoAreaCircle, PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT
            )
            if (geoAreaResult != null) {
                // First detection: broadcast AT, store the result, then save the session with the
                // same ID and start time, so later calls for this area take the update branch and
                // AT is sent once per session.
                if (currentSession == null) {
                    GeoAreaBroadcaster.notifyGeoAreaAt(context, geoAreaResult)
                    GeoAreaTask.GeoAreaResultStore.saveResult(context, geoAreaID, geoAreaResult)
                    GeoAreaSessionOperator.saveCircleSession(
                        context, geoAreaID, geoAreaResult.geoAreaSessionID, geoAreaResult.startTime
                    )
                    needInEvent = true
                    // The detection count grows only on a new session, never on refreshes of an
                    // existing one.
                    PPAppConfigManager.getInstance(context).addGeoAreaDetectCount()
                    LogUtil.logInfo("[PPGeoAreaCircleSessionTask][atGeoAreaCircle] ジオ検知をカウント：Circle")
                } else {
                    // An existing session is only refreshed; no AT broadcast, no count change, and
                    // the method returns false.
                    GeoAreaSessionOperator.updateCircleSession(context, currentSession)
                }
            }
            // True only when a new session was opened, telling the caller to run INSIDE handling.
            return needInEvent
        }

        /**
         * セッション IN判定.
         * @param context            コンテキスト
         * @param geoAreaDataEntity  ジオエリア情報
         * @return                   ジオエリア内で動作した場合はこの関数でINをコールバックしたらtrue,INをコールバックしなかったfalse
         */
        fun judgeInsideGeoAreaCircleSession(
            context: Context, geoAreaDataEntity: GeoAreaEntity
        ): Boolean {
            val geoAreaID = geoAreaDataEntity.geoAreaId.toString()
            // 既に、セッションが存在するかを確認する.
            val currentSession =
                GeoAreaSessionOperator.getCircleSession(context, geoAreaID)
            // Without a session there is nothing to report, so areas never opened by
            // handleAtGeoAreaCircle always give false.
            if (currentSession != null) {
                // セッションが存在する場合.
                LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] セッションが存在. : $geoAreaID")
                LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] " + "------- セッション情報 -------")
                LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] " + "セッションID : " + currentSession.geoAreaSessionID)
                // Start and last update time must both be set on a stored session; a null here
                // throws before any result is built.
                LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] " + "セッション開始時間 : " + currentSession.startTime!!)
                LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] " + "セッション更新時間 : " + currentSession.lastUpdateTime!!)
                LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] ----------------------------")
                val ppGeoAreaCircle = createGeoAreaCircle(
                    geoAreaDataEntity,
                    PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE
                )
                // Reuses the stored session ID and start time, so staying time is measured from
                // the AT detection.
                val geoAreaResult: PPGeoAreaResult? = createSessionResult(
                    context,
                    currentSession,
                    ppGeoAreaCircle,
                    PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE
                )
                if (geoAreaResult != null) {
                    GeoAreaTask.GeoAreaResultStore.updateResult(context, geoAreaID, geoAreaResult)
                    GeoAreaBroadcaster.notifyGeoAreaInside(context, geoAreaResult)
                    // True only after an INSIDE broadcast; a missing circle or unparseable start
                    // time falls through to false.
                    return true
                }
            } else {
                // セッションが存在しない場合.
                LogUtil.logInfo("[PPGeoAreaCircleSessionTask][judgingInsideGeoAreaCircleSession] セッションが存在しない. : $geoAreaID")
            }
            return false
        }

        /**
         * セッション判定後のLEFT処理.
         * @param context  コンテキスト
         * @param geoAreaID ジオエリアID
         */
        fun handleLeftGeoAreaCircle(context: Context, geoAreaID: String) {
            LogUtil.logInfo("[PPGeoAreaCircleSessionTask][leftGeoAreaCircle] geoAreaID : $geoAreaID")

            // セッションを取得する (対象の geoAreaID のセッションが存在するかを判定).
            val currentSession =
                GeoAreaSessionOperator.getCircleSession(context, geoAreaID)
            // LEFT is only produced for an area with an open session; otherwise the call has no
            // effect.
            if (currentSession != null) {
                // 前回までセッションが存在した場合.

                // Leftイベント作成.
                val geoAreaDataEntity =
                    GeoAreaDataOperator.getGeoArea(context, parseGeoAreaId(geoAreaID))
                val ppGeoAreaCircle = createGeoAreaCircle(
                    geoAreaDataEntity, PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT
                )

                val geoAreaResult = createSessionResult(
                    context, currentSession, ppGeoAreaCircle, PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT
                )
                // If the result cannot be built, for example because the area data is gone or the
                // start time fails to parse, the session stays open.
                if (geoAreaResult != null) {
                    GeoAreaBroadcaster.notifyGeoAreaLeft(context, geoAreaResult)
                    GeoAreaTask.GeoAreaResultStore.deleteResult(context, geoAreaID, geoAreaResult)
                    LogUtil.logInfo("[PPGeoAreaCircleSessionTask][leftGeoAreaCircle] geoAreaID : " + geoAreaID + " LEFTログ作成終了.")

                    // セッションを削除する.
                    GeoAreaSessionOperator.deleteCircleSession(
                        context, currentSession.geoAreaSessionID
                    )
                }
            }
        }
    }
}
