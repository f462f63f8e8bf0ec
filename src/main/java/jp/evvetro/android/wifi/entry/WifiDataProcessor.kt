/*
 * Turns each Wi-Fi scan result into arrive, sighting and depart notifications and log records, for
 * single access points and for the tags that group them. `statusByWifiId` holds the last-seen
 * detail, timestamp and miss count for every tracked id, and `processWifis` is the entry point.
 * For each scan, `checkArrive` records the detections and feeds them to
 * `SessionManager.updateSessionStatus`, then `checkDepart` departs sessions not seen for long
 * enough. Each batch of session events is routed through `processSessionEvents` to the per-Wi-Fi
 * or per-tag handler, which broadcasts through `WifiBroadcaster` and writes a log through
 * `LogCreateHandler`.
 */
package jp.evvetro.android.wifi.entry

import android.content.Context
import android.text.TextUtils
import java.util.Date
import jp.evvetro.android.PPWifi
import jp.evvetro.android.PPWifiTag
import jp.evvetro.android.PPWifiTagVisit
import jp.evvetro.android.PPWifiVisit
import jp.evvetro.android.PPWifiVisit.PPWifiVisitStatus
import jp.evvetro.android.beacon.db.WifiDataRepository
import jp.evvetro.android.data.entity.TagRecord
import jp.evvetro.android.data.entity.WifiDataEntity
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.sender.WifiBroadcaster
import jp.evvetro.android.session.SessionAction
import jp.evvetro.android.session.SessionManager
import jp.evvetro.android.session.SessionManager.Session
import jp.evvetro.android.session.SessionType
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.wifi.PPWifiManager

/*
    仕様：
    1. 退場判定：一定回数以上アレイ表に現れない場合
 */

internal class WifiDataProcessor(context: Context) {

    /**
     * Keyed by Wi-Fi id and read by every event handler. An id must be present here when its
     * session events are processed, or those events are skipped or fail.
     */
    private val statusByWifiId = HashMap<String, WifiEntry>()

    /**
     * Rebuilds tracking from the WIFI sessions that `SessionManager` already holds. A session
     * whose id has no stored Wi-Fi data is departed at once. The returned events are not passed to
     * `processSessionEvents`, so no broadcast or log is produced for them.
     */
    init {
        val sessionMap = SessionManager.getInstance().getSessions(context, SessionType.WIFI)
        if (sessionMap != null && sessionMap.size > 0) {
            val wifiIds = ArrayList(sessionMap.keys)
            val dataMap = WifiDataRepository.instance.getWifiDataByWifiIdList(context, wifiIds) ?: HashMap()
            val staleSessions = ArrayList<Session>()
            for (w in wifiIds) {
                if (dataMap.containsKey(w)) {
                    statusByWifiId[w] = WifiEntry(w, dataMap[w], 0)
                } else {
                    sessionMap[w]?.let { staleSessions.add(it) }
                }
            }
            SessionManager.getInstance().departSessions(context, staleSessions)
        }
    }

    /**
     * A null or empty list gives an empty result. A record with a null tag id or tag name throws.
     */
    private fun toTags(raw: List<TagRecord>?): List<PPWifiTag> {
        val result = ArrayList<PPWifiTag>()
        if (raw != null && raw.isNotEmpty()) {
            for (rt in raw) {
                result.add(PPWifiTag(rt.tagId!!, rt.tagName!!))
            }
        }
        return result
    }

    /**
     * Requires `wifiId` to be tracked, since the `!!` throws otherwise. The cached tag records are
     * searched first and the repository only on a miss. An unknown name becomes an empty string.
     */
    private fun resolveTag(sContext: Context, wifiId: String?, tagId: String): PPWifiTag {

        val dataEntity = statusByWifiId[wifiId]!!.detail
        val raw = dataEntity?.tags

        if (dataEntity != null && raw != null) {
            for (rt in raw) {
                if (rt.tagId == tagId) {
                    return PPWifiTag(tagId, rt.tagName!!)
                }
            }
        }
        val tagName = WifiDataRepository.instance.getWifiTagName(sContext, tagId)
        return PPWifiTag(tagId, tagName ?: "")
    }

    /**
     * Any action other than the three listed maps to null, which callers then force with `!!`.
     */
    private fun toVisitStatus(action: SessionAction): PPWifiVisitStatus? {
        return when (action) {
            SessionAction.ARRIVE -> PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_ARRIVE
            SessionAction.SIGHT -> PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_SIGHTING
            SessionAction.DEPART -> PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_DEPART
            else -> null
        }
    }

    /**
     * Returns null only when the id is untracked. Otherwise every field and both dates must be
     * present, or a `!!` throws. Duration is depart minus arrive in milliseconds: for example,
     * arrive 1000 and depart 61000 give 60000.
     */
    private fun buildVisit(wifiId: String?, arriveDate: Date?, departDate: Date?, sessionId: String, action: SessionAction?): PPWifiVisit? {
        val entry = statusByWifiId[wifiId]?: return null
        val dataEntity = entry?.detail
        val tags = toTags(dataEntity?.tags)
        val ssid = dataEntity?.ssid
        val bssid = dataEntity?.bssid
        val description = dataEntity?.wifiName
        val wifi = PPWifi(wifiId!!, ssid!!, bssid!!, description!!, tags)
        var duration: Long? = null
        if (arriveDate != null && departDate != null) {
            duration = departDate.time - arriveDate.time
        }
        return PPWifiVisit(wifi, entry.count, arriveDate!!, departDate!!, duration!!, sessionId, toVisitStatus(action!!)!!)
    }

    /**
     * Events whose session is not a tag session go to the single Wi-Fi handler, and they are
     * dropped when their id is not tracked or has no detail. Tag sessions go to the tag handler. A
     * null `tag` flag throws.
     */
    private fun processSessionEvents(sContext: Context, events: List<SessionManager.SessionEvent>?) {
        if (events == null) return
        PPWifiManager.getInstance().getState(sContext)

        for (event in events) {
            if (!event.session!!.tag!!) {
                val wifiId = event.session!!.key
                val dataHolder = statusByWifiId[wifiId]
                if (dataHolder == null) {
                    LogUtil.logInfo("PPWifiDataProcessor#processSessionEventList dataHolder=null")
                    continue
                }
                val dataEntity = dataHolder.detail
                val count = dataHolder.count
                dataEntity?.let { processWifiEvent(sContext, event, it, count) }
            } else {
                processWifiTagEvent(sContext, event)
            }
        }
    }

    /**
     * Here `session` is the tag session and `actorSession` is the Wi-Fi session whose change
     * produced the event. If the actor Wi-Fi is untracked, the event is dropped before anything is
     * sent.
     */
    private fun processWifiTagEvent(sContext: Context, event: SessionManager.SessionEvent) {
        if (event.session == null || event.session!!.key == null) return

        LogUtil.logInfo(
            "PPWifiDataProcessor#processWifiTagEvent wifiId:" + event.actorSession!!.key +
                    " tagId:" + event.session!!.key
        )

        val tagId = event.session!!.key!!
        val wifiId = event.actorSession!!.key
        LogUtil.logInfo(
            "PPWifiDataProcessor#processWifiTagEvent actionSession:" + event.actorSession +
                    " sessionTypeKeyHash:" + SessionManager.getInstance().getSessions(sContext, event.session!!.type!!)
        )
        val actorArrive = event.actorSession!!.arriveDate
        val actorDepart = event.actorSession!!.departDate
        val actorSessionId = event.actorSession!!.sessionId!!
        val actorVisit = buildVisit(wifiId, actorArrive, actorDepart, actorSessionId, event.actorAction) ?: return

        val tagSession = event.session!!
        val visitList = ArrayList<PPWifiVisit>()
        // Iterates a copy of the tag's member ids. The actor's own visit is reused with its real
        // action, and every other member gets a visit with SIGHT status built from its current
        // session. Members without a session or tracking entry are left out.
        for (tagWifi in ArrayList(tagSession.tags!!)) {
            if (tagWifi == null) {
                LogUtil.logInfo("PPWifiDataProcessor#processWifiTagEvent wifiId is null")
                continue
            }
            if (tagWifi == wifiId) {
                visitList.add(actorVisit)
            } else {
                val wifiSession = SessionManager.getInstance().getSession(sContext, SessionType.WIFI, tagWifi)
                if (wifiSession != null) {
                    val arriveDate = wifiSession.arriveDate
                    val departDate = wifiSession.departDate
                    val sessionId = wifiSession.sessionId!!
                    val tagVisit = buildVisit(tagWifi, arriveDate, departDate, sessionId, SessionAction.SIGHT)
                    if (tagVisit != null) visitList.add(tagVisit)
                }
            }
        }
        val tag = resolveTag(sContext, wifiId, tagId)

        // Millisecond strings for the log, or empty strings when a date is missing.
        val s = if (event.session!!.arriveDate != null) DateUtil.toMillis(event.session!!.arriveDate).toString() else ""
        val e = if (event.session!!.departDate != null) DateUtil.toMillis(event.session!!.departDate).toString() else ""
        var sEnterExit: Long? = null
        var sEnterExit2 = ""
        val arrive = event.session!!.arriveDate
        val depart = event.session!!.departDate
        if (arrive != null && depart != null) {
            sEnterExit = depart.time - arrive.time
            sEnterExit2 = sEnterExit.toString()
        }

        // Both tag session dates must be set here, since `sEnterExit!!` and the date `!!`s throw
        // before any broadcast when either is null.
        val tagVisitSummary = PPWifiTagVisit(actorVisit, visitList, tag, event.session!!.arriveDate!!, event.session!!.departDate!!, sEnterExit!!, event.session!!.sessionId!!)
        // An action outside ARRIVE, SIGHT and DEPART matches no branch, so nothing is broadcast or
        // logged.
        when (event.action!!) {
            SessionAction.ARRIVE -> {
                LogUtil.logInfo(
                    "PPwifiDataProcessor#processWifiTagEvent ARRIVE onWifiTagArriveCallback"
                )
                WifiBroadcaster.instance.notifyWifiTagArrive(sContext, tagVisitSummary)
                LogCreateHandler.instance.createWifiArriveTagLog(sContext, tagId, event.session!!.sessionId!!, s, e, sEnterExit2)

            }
            SessionAction.SIGHT -> {
                LogUtil.logInfo("PPwifiDataProcessor#processWifiTagEvent SIGHT onWifiTagSightingCallback")
                WifiBroadcaster.instance.notifyWifiTagVisit(sContext, tagVisitSummary)
                LogCreateHandler.instance.createWifiVisitTagLog(sContext, tagId, event.session!!.sessionId!!, s, e, sEnterExit2)
            }
            SessionAction.DEPART -> {
                LogUtil.logInfo("PPwifiDataProcessor#processWifiTagEvent DEPART onWifiTagDepartCallback")
                WifiBroadcaster.instance.notifyWifiTagDepart(sContext, tagVisitSummary)
                LogCreateHandler.instance.createWifiDepartTagLog(sContext, tagId, event.session!!.sessionId!!, s, e, sEnterExit2)
            }
        }
    }

    /**
     * Builds one visit from the cached entity and the session dates, with the same requirements as
     * the tag path: SSID, BSSID, name, both dates and a mapped status must all be present. The log
     * records are keyed by BSSID, not by Wi-Fi id.
     */
    private fun processWifiEvent(sContext: Context, event: SessionManager.SessionEvent, dataEntity: WifiDataEntity, count: Int,) {
        val wifiId = event.session!!.key!!
        val bssid = dataEntity.bssid
        val tags = toTags(dataEntity.tags)
        val name = dataEntity.ssid
        val description = dataEntity.wifiName
        val wifi = PPWifi(wifiId, name!!, bssid!!, description!!, tags)
        val visitStatus = toVisitStatus(event.action!!)!!
        val arrive = event.session!!.arriveDate
        val s = if (arrive != null) DateUtil.toMillis(arrive).toString() else ""
        val depart = event.session!!.departDate
        val e = if (depart != null) DateUtil.toMillis(depart).toString() else ""
        var sEnterExit: Long? = null
        var sEnterExit2 = ""
        val arrive2 = event.session!!.arriveDate
        val depart2 = event.session!!.departDate
        if (arrive2 != null && depart2 != null) {
            sEnterExit = depart2.time - arrive2.time
            sEnterExit2 = sEnterExit.toString()
        }
        // The count is passed both to the visit and, as text, to the log.
        val sCount = count.toString()
        val wifiVisit = PPWifiVisit(wifi, count, event.session!!.arriveDate!!, event.session!!.departDate!!, sEnterExit!!, event.session!!.sessionId!!, visitStatus)
        when (event.action!!) {
            SessionAction.ARRIVE -> {
                LogUtil.logInfo("PPwifiDataProcessor#processWifiEvent arrive onWifiArriveCallback")
                WifiBroadcaster.instance.notifyWifiArrive(sContext, wifiVisit)
                LogCreateHandler.instance.createWifiArriveLog(sContext, dataEntity.bssid, sCount, event.session!!.sessionId!!, s, e, sEnterExit2)
            }
            SessionAction.SIGHT -> {
                LogUtil.logInfo("PPwifiDataProcessor#processWifiEvent SIGHT onWifiSightingCallback")
                WifiBroadcaster.instance.notifyWifiVisit(sContext, wifiVisit)
                LogCreateHandler.instance.createWifiVisitLog(sContext, dataEntity.bssid, sCount, event.session!!.sessionId!!, s, e, sEnterExit2)
            }
            SessionAction.DEPART -> {
                LogUtil.logInfo("PPwifiDataProcessor#processWifiEvent DEPART onWifiDepartCallback")
                WifiBroadcaster.instance.notifyWifiDepart(sContext, wifiVisit)
                LogCreateHandler.instance.createWifiDepartLog(sContext, dataEntity.bssid, sCount, event.session!!.sessionId!!, s, e, sEnterExit2)
            }
        }
    }

    /**
     * Creates the entry if it is missing. Each detection resets the miss level to 0 and moves the
     * timestamp to `now`, and that timestamp is what `checkDepart` measures against.
     */
    private fun recordDetection(wifiId: String, dataEntity: WifiDataEntity?, now: Long, count: Int) {
        val entry = statusByWifiId[wifiId] ?: WifiEntry(wifiId).also { statusByWifiId[wifiId] = it }
        entry.timestamp = now
        entry.level = 0
        entry.detail = dataEntity
        entry.count = count
    }

    /**
     * Each detected id becomes a WIFI session key carrying its tag ids, so `SessionManager` can
     * derive tag sessions from it. A detail with null tags throws.
     */
    private fun checkArrive(sContext: Context, wifiIdList: HashMap<String, WifiEntry>, now: Long) {
        LogUtil.logInfo("PPWifiDataProcessor#checkArrive wifiId.set:${wifiIdList.keys}")
        val keyList = ArrayList<Session>()
        for ((wifiId, dataHolder) in wifiIdList) {
            val dataEntity = dataHolder.detail
            val raw = dataEntity?.tags
            val tagIds = ArrayList<String>()
            for (rt in raw!!) {
                tagIds.add(rt.tagId!!)
            }
            keyList.add(Session(SessionType.WIFI, wifiId, tagIds))
            // Recording before `updateSessionStatus` ensures newly seen ids are already in
            // `statusByWifiId` when their events are processed.
            recordDetection(wifiId, dataEntity, now, dataHolder.count)
        }
        val events = SessionManager.getInstance().updateSessionStatus(sContext, keyList)
        processSessionEvents(sContext, events)
    }

    /**
     * Only sessions with a tracking entry are considered, and a null session map throws.
     */
    private fun checkDepart(sContext: Context, wifiIdList: HashMap<String, WifiEntry>, now: Long) {
        LogUtil.logInfo("PPWifiDataProcessor#checkDepart ")
        val map = SessionManager.getInstance().getSessions(sContext, SessionType.WIFI)
        val sessionKeyList = ArrayList<Session>()
        val removeKeyList = ArrayList<String>()
        val state = PPWifiManager.getInstance().getState(sContext)
        for ((wifiId, session) in map!!) {
            val wifiHolder = statusByWifiId[wifiId] ?: continue
            // An id missing from this scan has its level increased. Departure, however, depends
            // only on the time since it was last detected.
            if (!wifiIdList.containsKey(wifiId)) {
                wifiHolder.level = wifiHolder.level + 1
                val passed = now - wifiHolder.timestamp
                // The threshold is three scan intervals in milliseconds. With `scanInterval` 60,
                // an id is departed once 180000 ms or more have passed since its last detection.
                if (passed >= 3 * state!!.scanInterval * 1000) {
                    LogUtil.logInfo("PPWifiDataProcessor#checkDepart wifiId:$wifiId")
                    sessionKeyList.add(session)
                    removeKeyList.add(wifiId)
                }
            }
        }
        // Entries are removed only after their depart events are processed, because building the
        // visits reads them from `statusByWifiId`.
        val events = SessionManager.getInstance().departSessions(sContext, sessionKeyList)
        processSessionEvents(sContext, events)
        for (wifiId in removeKeyList) {
            statusByWifiId.remove(wifiId)
        }
    }

    /**
     * A null scan counts as an empty one, so no arrivals are recorded and every tracked session
     * goes through the depart check. The method works on a shallow copy of the caller's map.
     * Arrival runs before departure, so ids seen in this scan have fresh timestamps and are never
     * departed in the same call.
     */
    fun processWifis(sContext: Context, wifiIdList2: HashMap<String, WifiEntry>?, now: Long) {
        LogUtil.logInfo("PPwifiDataProcessor#processWifis wifiIdList:${if (wifiIdList2 != null) TextUtils.join(",", wifiIdList2.keys) else "null"}")
        val wifiIdList = if (wifiIdList2 != null) HashMap(wifiIdList2) else HashMap<String, WifiEntry>()
        checkArrive(sContext, wifiIdList, now)
        checkDepart(sContext, wifiIdList, now)
    }
}
