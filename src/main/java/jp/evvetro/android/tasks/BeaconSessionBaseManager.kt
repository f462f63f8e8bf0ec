package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.beacon.BeaconTagState
import jp.evvetro.android.beacon.SessionState
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Base for reading the saved Beacon and tag sessions
 */
open class BeaconSessionBaseManager {

    companion object {
        /**
         * Retrieve session information saved by BeaconId
         *
         * @param context Context
         * @param beaconId Scanned BeaconId
         * @return Session Information
         */
        fun getSessionInfo(context: Context, beaconId: String): String? {
            // Both session files live in this directory; this method reads pp_session.txt.
            val filePath = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
            return FileUtil.grepWordFromFile("pp_session.txt", filePath, beaconId)
        }

        /**
         * Acquire search session information
         *
         * @param allBeaconSessionInfoList List of session information for the entire store
         * @param beaconId Search BeaconID
         * @return Beacon Session Information
         */
        fun findSessionInfo(allBeaconSessionInfoList: List<String>, beaconId: String): String? {
            for (beaconSessionInfo in allBeaconSessionInfoList) {
                // Plain substring test: the first line containing beaconId anywhere wins, so an id
                // inside a longer id or another field also matches.
                if (beaconSessionInfo.contains(beaconId)) {
                    return beaconSessionInfo
                }
            }
            // null for an empty list or when no line matches.
            return null
        }

        /**
         * Read all session information in /files/ppsdk2/session/pp_session.txt
         *
         * @param context Application Context
         * @return Session information list
         */
        fun loadSessionInfos(context: Context): List<String> {
            val filePath = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
            return FileUtil.loadAllFileData("pp_session.txt", filePath) ?: emptyList()
        }

        /**
         * Parse Session Information
         *
         * @param sessionInfo Session information
         * @return Session Information
         */
        fun parseBeaconSession(sessionInfo: String): SessionState {
            val sessionState = SessionState()
            try {
                // getString throws on a missing key. Fields read before the failure stay set, the
                // rest keep their SessionState defaults, and no error reaches the caller.
                val jsonObject = JSONObject(sessionInfo)
                val beaconSessionId = jsonObject.getString("beacon_session_id")
                sessionState.beaconSessionId = beaconSessionId
                val lastupdateTime = jsonObject.getString("beacon_last_update_time")
                sessionState.lastUpdateSessionTime = lastupdateTime
                val beaconId = jsonObject.getString("beacon_id")
                sessionState.sessionBeaconId = beaconId
                val startTagSessionTime = jsonObject.getString("beacon_start_time")
                sessionState.startSessionTime = startTagSessionTime
            } catch (e: JSONException) {
                LogUtil.logException(
                    "[PPBeaconSessionBaseManager][getBeaconSession] : " + e.message,
                    e
                )
            }

            return sessionState
        }

        /**
         * Acquire search tag session information
         *
         * @param allBeaconTagSessionInfoList List of session information for the entire store
         * @param beaconTagId Search tag ID
         * @return Tag Session Information
         */
        fun findBeaconTagSessionInfo(allBeaconTagSessionInfoList: List<String>, beaconTagId: String): String? {
            for (beaconTagSessionInfo in allBeaconTagSessionInfoList) {
                // Matches the exact JSON text beacon_tag_id":"<id>". The closing quote stops
                // prefix matches, but the line must have no spaces around the colon.
                if (beaconTagSessionInfo.contains("beacon_tag_id\":\"$beaconTagId\"")) {
                    return beaconTagSessionInfo
                }
            }
            return null
        }


        /**
         * Read all tag session information in /files/ppsdk2/session/pp_t_session.txt
         *
         * @param context Application Context
         * @return BeaconTagSession List
         */
        fun loadBeaconTagSessions(context: Context): List<String> {
            val filePath = FileUtil.getAppDataPath(context, "/files/ppsdk2/session/")
            return FileUtil.loadAllFileData("pp_t_session.txt", filePath) ?: emptyList()
        }

        /**
         * Parse tag session information
         *
         * @param tagSessionInfo Tag Session Information
         * @return Session Information
         */
        fun parseBeaconTagSession(tagSessionInfo: String): BeaconTagState {
            val sessionState = BeaconTagState()
            try {
                // Same partial-fill rule as parseBeaconSession: a missing key stops reading and
                // the partly filled state is returned.
                val jsonObject = JSONObject(tagSessionInfo)
                val tagId = jsonObject.getString("beacon_tag_id")
                sessionState.beaconTagId = tagId
                val beaconTagSessionId = jsonObject.getString("beacon_tag_session_id")
                sessionState.beaconTagSessionId = beaconTagSessionId
                val lastupdateTime = jsonObject.getString("beacon_tag_last_update_time")
                sessionState.tagSessionEndTime = lastupdateTime
                // session_beacon_ids is stored as a single string.
                val tagSessionBeaconIdList = jsonObject.getString("session_beacon_ids")
                sessionState.sessionBeaconIds = tagSessionBeaconIdList
                val startTagSessionTime = jsonObject.getString("beacon_tag_start_time")
                sessionState.startTagSessionTime = startTagSessionTime
            } catch (e: JSONException) {
                LogUtil.logException("[PPBeaconSessionBaseManager][getBeaconTagSession] : " + e.message, e)
            }

            return sessionState
        }

        /**
         * Split a BeaconId at "_"; null unless it has exactly 3 parts
         */
        fun splitBeaconId(beaconId: String): Array<String>? {
            // Only trailing empty parts are dropped. "a_b_c_" gives 3 parts and is accepted,
            // "a__c" keeps its empty middle and also gives 3, and "a_b" returns null.
            val sessionBeaconIds = beaconId.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return if (3 != sessionBeaconIds.size) {
                null
            } else sessionBeaconIds
        }
    }
}
