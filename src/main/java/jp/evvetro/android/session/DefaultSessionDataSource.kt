/*
 * Converts between the in-memory Session objects that SessionManager uses and the SessionData
 * records that SessionOperator reads and writes. Loading turns each stored record back into a
 * Session and parses its timestamps with the "yyyy-MM-dd HH:mm:ss" pattern. Saving does the
 * reverse and hands the whole batch to SessionOperator in a single call. The Boolean in each save
 * pair is passed through unchanged, so every record keeps the flag its Session was queued with.
 */
package jp.evvetro.android.session

import android.content.Context
import android.util.Pair
import jp.evvetro.android.beacon.db.SessionOperator
import jp.evvetro.android.data.entity.SessionData
import jp.evvetro.android.session.SessionManager.Session
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil

class DefaultSessionDataSource : SessionDataSource {

    override fun loadSessions(context: Context): List<Session>? {
        // A null result from the store is returned as null rather than as an empty list, so
        // callers can tell "nothing loaded" apart from "no sessions".
        val sessionDataList = SessionOperator.getAllSessionData(context) ?: return null
        val sessionList = ArrayList<Session>()
        for (sessionData in sessionDataList) {
            // Records whose type code SessionType.fromCode does not know are logged and dropped,
            // so the returned list can be shorter than the stored one.
            val sessionType = SessionType.fromCode(sessionData.type)
            if (null == sessionType) {
                LogUtil.logInfo("PPSessionDefaultDataSource#can not get ppsession type.")
                continue
            }
            val session = Session(sessionType, sessionData.typeKey, sessionData.relatTypeKeyList)
            // If a timestamp fails to parse, arriveDate stays null but the session is still kept.
            try {
                session.arriveDate = DateUtil.parseDate(sessionData.startTime, "yyyy-MM-dd HH:mm:ss")
            } catch (e: Exception) {
                LogUtil.logException("[PPSessionDefaultDataSource][getAllSession] : " + e.message, e)
            }

            // The two timestamps are parsed separately, so one bad value does not stop the other
            // from being set.
            try {
                session.departDate =
                    DateUtil.parseDate(sessionData.lastUpdateTime, "yyyy-MM-dd HH:mm:ss")
            } catch (e: Exception) {
                LogUtil.logException(
                    "[PPSessionDefaultDataSource][getAllSession] : " + e.message,
                    e
                )
            }

            session.tag = sessionData.tagFlag
            session.sessionId = sessionData.sessionId
            sessionList.add(session)
        }

        return sessionList
    }

    override fun saveSessions(
        context: Context, willUpdateSessionList: ArrayList<Pair<Boolean, Session>>
    ) {
        val sessionDataList = ArrayList<Pair<Boolean, SessionData>>()
        for (pair in willUpdateSessionList) {
            val session = pair.second

            val sessionData = SessionData()
            // Both tag and type are force-unwrapped, so every session passed in must have them
            // set.
            sessionData.tagFlag = session.tag!!
            sessionData.type = session.type!!.code
            sessionData.typeKey = session.key
            sessionData.sessionId = session.sessionId
            session.arriveDate?.let {
                sessionData.startTime = DateUtil.formatDate(it, "yyyy-MM-dd HH:mm:ss")
            }
            session.departDate?.let {
                sessionData.lastUpdateTime = DateUtil.formatDate(it, "yyyy-MM-dd HH:mm:ss")
            }
            // Copying the tags means later edits to session.tags do not change the record being
            // saved.
            sessionData.relatTypeKeyList = ArrayList(session.tags)

            val willUpdate = pair.first
            sessionDataList.add(Pair(willUpdate, sessionData))
        }
        SessionOperator.updateSessionData(context, sessionDataList)
    }

}
