/*
 * Turns SDK events into stored logs. Each public create function picks a log entity class and a
 * send-log type and hands them to store, which checks the given switch, builds the entity's query
 * string and inserts it into send_log_data. Error logs take a separate path into error_log_data,
 * where a repeated message only raises a count. The entity is passed as a lambda and built only
 * after the switch check. store, createErrorLog and createToBeLocationHistoryLog catch exceptions
 * and only write them to the SDK log.
 */
package jp.evvetro.android.log

import android.content.Context
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.beacon.db.ErrorLogDataBaseOperator
import jp.evvetro.android.beacon.db.LocationDataOperator
import jp.evvetro.android.beacon.db.SendLogOperator
import jp.evvetro.android.data.entity.SendLogData
import jp.evvetro.android.tasks.TaskExecutor
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.error.exception.PpException
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.SdkInfo

/**
 * Builds the SDK's logs (log/\*Entity) and stores them until SendLogsTask sends them.
 */
object LogCreateHandler {

    /** Callers reach the handler as LogCreateHandler.instance. */
    val instance get() = this

    /** At most this many different error logs wait in error_log_data; the oldest goes first. */
    private const val MAX_ERROR_LOG_COUNT = 100

    /**
     * Stores an error log (type ppm2_error) unless app_config turned error logs off (or no
     * context is at hand). additionalMsg is added to the message on a line of its own. An error
     * whose message is already stored only raises that log's duplicate count.
     */
    fun createErrorLog(context: Context?, exception: PpException, additionalMsg: String? = null) {
        // The try covers reading app_config, building the log and every database call. Any failure
        // is only written to the SDK log, and the error itself is not stored.
        try {
            // A null context, or ppm2_error switched off, returns at once; nothing is counted or
            // stored.
            if (context == null || !AppConfigPreferences.isPpm2Error(context)) {
                return
            }
            // Only null takes the two-argument constructor; an empty additionalMsg still goes
            // through the three-argument one.
            val log = if (additionalMsg == null) ErrorLogEntity(context, exception)
                    else ErrorLogEntity(context, exception, additionalMsg)
            // The full name is needed because log.ErrorLogEntity in this package shares the simple
            // name. The log object supplies the values, and this row is what gets stored.
            val row = jp.evvetro.android.data.entity.ErrorLogEntity()
            row.sdkVersion = SdkInfo.getPlatformVersion()
            row.random = log.getRandomValue()
            row.appKey = log.getAppAuthKey()
            row.ppUuid = log.getCkpValue()
            row.packageName = log.appName
            row.logCreateTime = log.getTime()
            row.logCreateDate = log.getDate()
            row.sdkVersionCode = log.getCpId()
            row.locationState = log.getLocationPermission()
            row.sdkPushState = log.getPushPermission()
            row.bluetoothState = log.getBluetoothState()
            row.wifiState = log.getWifiState()
            row.networkState = log.getNetworkState()
            row.sdkStarted = log.getSdkStarted()
            row.beaconStarted = log.getBeaconStarted()
            row.geoStarted = log.getGeoAreaStarted()
            row.wifiStarted = log.getWifiStarted()
            row.totalStorage = log.getTotalStorage()
            row.freeStorage = log.getFreeStorage()
            // Stored as the getters return them. ErrorLogEntity.createLogData applies
            // LogBaseEntity.encodeValue to these four when the row is sent.
            row.stackTrace = log.getStackTrace()
            row.errorCode = log.getErrorCode()
            row.errorName = log.getErrorName()
            row.errorMessage = log.getErrorMessage()

            // Duplicates are matched on the message alone, so errors with different codes or stack
            // traces but the same message count as one. A null message is looked up as an empty
            // string, and -1 means no match.
            val sameId = ErrorLogDataBaseOperator.getSameErrorLogId(context, row.errorMessage ?: "")
            if (sameId != -1) {
                // Only the stored row's count changes; this newer log's time, stack trace and
                // other values are dropped.
                ErrorLogDataBaseOperator.updateErrorLogDataDuplicateCount(context, sameId)
                return
            }
            // Checked before the insert, so a full table stays at the cap. For example, with 100
            // stored, the oldest is deleted to leave 99, and the new row makes 100 again.
            if (ErrorLogDataBaseOperator.getErrorLogCount(context) >= MAX_ERROR_LOG_COUNT) {
                ErrorLogDataBaseOperator.deleteOldestErrorLog(context)
            }
            // Reached only after the duplicate check, so a repeated message never takes a second
            // row.
            ErrorLogDataBaseOperator.registerErrorLogData(context, row)
        } catch (e: Exception) {
            LogUtil.logException("[PPLogCreateHandler][createErrorLog] : " + e.message, e)
        }
    }

    /**
     * Stores a log in send_log_data under sendLogType (the type SendLogsTask sends by), when its
     * app_config switch is on.
     */
    private fun store(context: Context, enabled: Boolean, log: () -> LogBaseEntity, sendLogType: String) {
        // The try covers building the entity and the insert, so one failure loses only this log.
        try {
            // The switch is checked before log() runs, so a disabled type never constructs its
            // entity.
            if (!enabled) return
            val row = SendLogData()
            row.sendLog = log().buildUrl()
            // For an iBeacon arrive this is arrive_ibeacon_proximity. Wi-Fi visits end only in
            // _wifi, Wi-Fi tags end in _wifi_tag, and geo-area logs use the bare action type.
            row.sendLogType = sendLogType
            SendLogOperator.registerSendLogData(context, row)
        } catch (e: Exception) {
            LogUtil.logException("[PPLogCreateHandler][store] $sendLogType : " + e.message, e)
        }
    }

    // iBeacon visits (ibeacon_proximity)
    private fun iBeaconLog(context: Context, beaconId: String?, sessionId: String?, rssi: String?, start: String?, update: String?, dwell: String?, proximity: String) =
        store(context, AppConfigPreferences.isPpm2IbeaconVisit(context), { IbeaconProximityLogEntity(context, beaconId.orEmpty(), sessionId.orEmpty(), rssi.orEmpty(), start.orEmpty(), update.orEmpty(), dwell.orEmpty(), proximity) }, "${proximity}_ibeacon_proximity")

    /**
     * Null ids, RSSI and times become empty strings through orEmpty in iBeaconLog, so the entity
     * never gets null for them; proximity is passed as is.
     */
    fun createArriveLog(context: Context, beaconId: String?, sessionId: String?, rssi: String?, start: String?, update: String?, dwell: String?) =
        iBeaconLog(context, beaconId, sessionId, rssi, start, update, dwell, "arrive")

    fun createProximityVisitLog(context: Context, beaconId: String?, sessionId: String?, rssi: String?, start: String?, update: String?, dwell: String?) =
        iBeaconLog(context, beaconId, sessionId, rssi, start, update, dwell, "visit")

    /**
     * Departures pass no RSSI, which reaches the entity as an empty string.
     */
    fun createDepartLog(context: Context, beaconId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        iBeaconLog(context, beaconId, sessionId, null, start, update, dwell, "depart")

    // PP beacon visits (ppbeacon_proximity)
    private fun ppBeaconLog(context: Context, beaconId: String?, sessionId: String?, rssi: String?, start: String?, update: String?, dwell: String?, battery: String?, proximity: String) =
        store(context, AppConfigPreferences.isPpm2PpbeaconVisit(context), { BeaconProximityEntity(context, beaconId.orEmpty(), sessionId.orEmpty(), rssi.orEmpty(), start.orEmpty(), update.orEmpty(), dwell.orEmpty(), proximity, battery.orEmpty()) }, "${proximity}_ppbeacon_proximity")

    /**
     * Same as the iBeacon path, but gated by isPpm2PpbeaconVisit and carrying battery, which is
     * also emptied when null. BeaconProximityEntity takes proximity before battery.
     */
    fun createPPBeaconArriveLog(context: Context, beaconId: String?, sessionId: String?, rssi: String?, start: String?, update: String?, dwell: String?, battery: String?) =
        ppBeaconLog(context, beaconId, sessionId, rssi, start, update, dwell, battery, "arrive")

    fun createProximityPPBeaconVisitLog(context: Context, beaconId: String?, sessionId: String?, rssi: String?, start: String?, update: String?, dwell: String?, battery: String?) =
        ppBeaconLog(context, beaconId, sessionId, rssi, start, update, dwell, battery, "visit")

    fun createPPBeaconDepartLog(context: Context, beaconId: String?, sessionId: String?, start: String?, update: String?, dwell: String?, battery: String?) =
        ppBeaconLog(context, beaconId, sessionId, null, start, update, dwell, battery, "depart")

    // Beacon tag visits (ibeacon_tag_proximity, ppbeacon_tag_proximity)
    private fun iBeaconTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?, proximity: String) =
        store(context, AppConfigPreferences.isPpm2IbeaconTagVisit(context), { IbeaconTagProximityLogEntity(context, tagId.orEmpty(), sessionId.orEmpty(), start.orEmpty(), update.orEmpty(), dwell.orEmpty(), proximity) }, "${proximity}_ibeacon_tag_proximity")

    /**
     * Tag logs carry no RSSI. The tag id stands where the beacon id would, and this log is stored
     * as arrive_ibeacon_tag_proximity.
     */
    fun createProximityArriveTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        iBeaconTagLog(context, tagId, sessionId, start, update, dwell, "arrive")

    fun createProximityVisitTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        iBeaconTagLog(context, tagId, sessionId, start, update, dwell, "visit")

    fun createProximityDepartTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        iBeaconTagLog(context, tagId, sessionId, start, update, dwell, "depart")

    /**
     * Same shape as iBeaconTagLog, but gated by isPpm2PpbeaconTagVisit, built as
     * TagProximityEntity and stored as, say, visit_ppbeacon_tag_proximity.
     */
    private fun ppBeaconTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?, proximity: String) =
        store(context, AppConfigPreferences.isPpm2PpbeaconTagVisit(context), { TagProximityEntity(context, tagId.orEmpty(), sessionId.orEmpty(), start.orEmpty(), update.orEmpty(), dwell.orEmpty(), proximity) }, "${proximity}_ppbeacon_tag_proximity")

    fun createPPBeaconArriveTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        ppBeaconTagLog(context, tagId, sessionId, start, update, dwell, "arrive")

    fun createPPBeaconVisitTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        ppBeaconTagLog(context, tagId, sessionId, start, update, dwell, "visit")

    fun createPPBeaconDepartTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        ppBeaconTagLog(context, tagId, sessionId, start, update, dwell, "depart")

    // Wi-Fi visits (wifi_proximity, wifi_tag_proximity); the visit's count goes as cp_rssi
    private fun wifiLog(context: Context, bssid: String?, count: String?, sessionId: String?, start: String?, update: String?, dwell: String?, proximity: String) =
        store(context, AppConfigPreferences.isPpm2WifiVisit(context), { WifiProximityLogEntity(context, bssid.orEmpty(), count.orEmpty(), sessionId.orEmpty(), start.orEmpty(), update.orEmpty(), dwell.orEmpty(), proximity) }, "${proximity}_wifi")

    /**
     * The BSSID stands in the beacon-id position, and the log is stored as arrive_wifi, without a
     * proximity suffix.
     */
    fun createWifiArriveLog(context: Context, bssid: String?, count: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        wifiLog(context, bssid, count, sessionId, start, update, dwell, "arrive")

    fun createWifiVisitLog(context: Context, bssid: String?, count: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        wifiLog(context, bssid, count, sessionId, start, update, dwell, "visit")

    /**
     * Unlike beacon departures, a Wi-Fi departure still passes count.
     */
    fun createWifiDepartLog(context: Context, bssid: String?, count: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        wifiLog(context, bssid, count, sessionId, start, update, dwell, "depart")

    /**
     * Gated by isPpm2WifiTagVisit, a switch separate from Wi-Fi visits, and stored as, say,
     * depart_wifi_tag.
     */
    private fun wifiTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?, proximity: String) =
        store(context, AppConfigPreferences.isPpm2WifiTagVisit(context), { WifiTagProximityLogEntity(context, tagId.orEmpty(), sessionId.orEmpty(), start.orEmpty(), update.orEmpty(), dwell.orEmpty(), proximity) }, "${proximity}_wifi_tag")

    fun createWifiArriveTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        wifiTagLog(context, tagId, sessionId, start, update, dwell, "arrive")

    fun createWifiVisitTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        wifiTagLog(context, tagId, sessionId, start, update, dwell, "visit")

    fun createWifiDepartTagLog(context: Context, tagId: String?, sessionId: String?, start: String?, update: String?, dwell: String?) =
        wifiTagLog(context, tagId, sessionId, start, update, dwell, "depart")

    /** A geo-area event (geoarea), stored under its action type ("at", "left"). */
    fun createGeoAreaLog(context: Context, geoId: String?, geoName: String, geoTagId: String, dwell: String, sessionId: String, actionType: String) =
        store(context, true, { GeoAreaLogEntity(context, geoId, geoName, geoTagId, dwell, sessionId, actionType) }, actionType)

    // Service start logs of the beacon, geo-area and Wi-Fi features
    fun createProximityStartLog(context: Context) =
        store(context, true, { IBeaconProximityEntity(context) }, "servicestart")

    /**
     * Start logs pass true for enabled, so no app_config switch stops them. The three features use
     * servicestart, servicestart_geo and servicestart_wifi.
     */
    fun createGeoAreaStartLog(context: Context) =
        store(context, true, { GeoProximityLogEntity(context) }, "servicestart_geo")

    fun createWifiStartLog(context: Context) =
        store(context, true, { ServiceStartWifiLogEntity(context) }, "servicestart_wifi")

    // Notification logs: impression (IMP), click; the with-visit impression is the SDK's own call
    fun createImpressionLog(context: Context, noticeId: String?, title: String?, message: String?, pushType: String?, detectKind: String?, detectTagId: String?, detectId: String?) =
        store(context, true, { ActionLogEntity(context, noticeId.orEmpty(), title, message, "IMP", false, pushType, detectKind, detectTagId, detectId) }, "IMP")

    /**
     * Differs from createImpressionLog only by the true flag given to ActionLogEntity. Both go
     * under IMP, so the send-log type does not tell them apart.
     */
    fun createImpressionWithVisitLog(context: Context, noticeId: String?, title: String?, message: String?, pushType: String?, detectKind: String?, detectTagId: String?, detectId: String?) =
        store(context, true, { ActionLogEntity(context, noticeId.orEmpty(), title, message, "IMP", true, pushType, detectKind, detectTagId, detectId) }, "IMP")

    /**
     * Local clicks use ActionLogEntity with pushType "local" and no detection data, while
     * createClickLog uses ClickAppLogEntity; both share the CLICK type.
     */
    fun createLocalClickLog(context: Context, noticeId: String?, title: String?, message: String?) =
        store(context, true, { ActionLogEntity(context, noticeId.orEmpty(), title, message, "CLICK", false, "local", null, null, null) }, "CLICK")

    fun createClickLog(context: Context, noticeId: String?) =
        store(context, true, { ClickAppLogEntity(context, noticeId.orEmpty()) }, "CLICK")

    /**
     * The user statistics log (ibeacon_act, cp_act USER), at most once a calendar day.
     */
    fun createUserStatisticsLog(context: Context) {
        // Milliseconds of the last run; 0 means never, which the check below treats as not today.
        val last = LogsSharedPreferences.getUserStatisticsLogStarted(context)
        // Days are compared as yyyyMMdd text, not as 24 hours, so a log at 23:59 allows the next
        // one at 00:01.
        val today = DateUtil.formatNow("yyyyMMdd")
        if (last != 0L && DateUtil.formatMillis(last, "yyyyMMdd") == today) return
        // Saved before store runs and outside any try. The day therefore counts as done even if
        // storing the log fails, and an exception from the preferences calls reaches the caller.
        LogsSharedPreferences.setUserStatisticsLogStarted(context, System.currentTimeMillis())
        store(context, true, { IbeaconActLogEntity(context) }, "USER")
    }

    /** createUserStatisticsLog off the caller's thread. */
    fun createUserStatisticsLogDelay(context: Context) {
        TaskExecutor().execute(Runnable { createUserStatisticsLog(context) })
    }

    /**
     * The to-be location log: the stored location records (loc, their time zone) and the detail
     * history (point); the records are deleted once logged.
     */
    fun createToBeLocationHistoryLog(context: Context) {
        try {
            // 1000 is passed as the count to read. Only the rows returned are deleted below, so
            // any others stay for a later call.
            val rows = LocationDataOperator.getLocationDataList(context, 1000).orEmpty()
            val detail = LogsSharedPreferences.popDetailToBeLocationHistory(context).orEmpty()
            // With no records and no detail, nothing is stored and the app_config switch is not
            // read.
            if (rows.isEmpty() && detail.isEmpty()) return
            // Records join with "|" in list order, and a null locData adds an empty item: A, null,
            // B gives "A||B".
            val mesh = rows.joinToString("|") { it.locData.orEmpty() }
            // The last record's time zone is used; when only detail history exists,
            // PackageUtil.timeZoneOffset fills in.
            val timeZone = rows.lastOrNull()?.timezone ?: PackageUtil.timeZoneOffset
            // Gated by isToBeLocation, and run before the deletion below.
            store(context, AppConfigPreferences.isToBeLocation(context), { ToBeLocationLogEntity(context, mesh, detail, timeZone) }, "to_be_location")
            // Runs whether or not store logged anything, since store catches its own failures.
            // With the switch off, the records are deleted without a log.
            if (rows.isNotEmpty()) LocationDataOperator.deleteLocationData(context, ArrayList(rows.map { it.id }))
        } catch (e: Exception) {
            LogUtil.logException("[PPLogCreateHandler][createToBeLocationHistoryLog] : " + e.message, e)
        }
    }
}
