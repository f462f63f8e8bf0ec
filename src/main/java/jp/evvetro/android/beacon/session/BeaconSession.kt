/*
 * Static factory helpers shared by the arrive and depart sessions, which subclass BeaconSession
 * but call these helpers through its companion. They draw session ids and build the JSON strings
 * stored as session rows. They also wrap raw beacon fields and scan results into the PPi model
 * objects.
 */
package jp.evvetro.android.beacon.session

import java.util.Date
import java.util.HashMap
import java.util.UUID
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPiBeacon
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.data.entity.BeaconTag
import jp.evvetro.android.util.StringUtil

open class BeaconSession {

    companion object Factory {
        /**
         * A random UUID string, so ids from separate calls do not repeat in practice and can be
         * found as text when session rows are deleted.
         */
        fun generateSessionId(): String {
            return UUID.randomUUID().toString()
        }

        fun createBeaconSessionData(beaconId: String, beaconSessionId: String, startTime: String, lastUpdateTime: String): String {
            // These keys are the field names stored in each session row; the start and last-update
            // times arrive as already formatted strings and are stored as given.
            val dataMap = HashMap<String, String>()
            dataMap["beacon_id"] = beaconId
            dataMap["beacon_session_id"] = beaconSessionId
            dataMap["beacon_start_time"] = startTime
            dataMap["beacon_last_update_time"] = lastUpdateTime
            return StringUtil.mapToJson(dataMap)
        }

        fun createBeaconTagSessionData(beaconTagId: String, sessionBeaconIds: String, beaconTagSessionId: String, startTime: String, lastUpdateTime: String): String {
            // Tag counterpart of createBeaconSessionData; sessionBeaconIds is stored as one string
            // value, so any list of ids must already be joined by the caller.
            val dataMap = HashMap<String, String>()
            dataMap["beacon_tag_id"] = beaconTagId
            dataMap["session_beacon_ids"] = sessionBeaconIds
            dataMap["beacon_tag_session_id"] = beaconTagSessionId
            dataMap["beacon_tag_start_time"] = startTime
            dataMap["beacon_tag_last_update_time"] = lastUpdateTime
            return StringUtil.mapToJson(dataMap)
        }

        fun createBeaconTags(tagList: List<BeaconTag>?): List<PPiBeaconTag> {
            val ppiBeaconTags = arrayListOf<PPiBeaconTag>()

            // A null or empty tagList yields an empty list, never null, so callers can iterate the
            // result directly.
            if (tagList != null && tagList.isNotEmpty()) {
                for (beaconTag in tagList)
                    ppiBeaconTags.add(PPiBeaconTag(beaconTag.beaconTagId, beaconTag.beaconTagName, beaconTag.beaconKind))
            }

            return ppiBeaconTags
        }

        fun createBeacon(name: String, tags: List<PPiBeaconTag>, uuid: String, major: Int, minor: Int): PPiBeacon {
            // The argument order differs from the constructor, where name moves from first to
            // fourth place, after uuid, major and minor.
            return PPAppleiBeacon(uuid, major, minor, name, tags)
        }

        fun createBeaconTagVisit(nearestBeacon: PPiBeaconVisit?,
                                 coveredBeacons: List<PPiBeaconVisit>?,
                                 ppiBeaconTag: PPiBeaconTag, startTime: Date, lastUpdateTime: Date, interval: Long, beaconTagSessionID: String): PPiBeaconTagVisit {
            val beaconTagVisit = PPiBeaconTagVisit(nearestBeacon, coveredBeacons, ppiBeaconTag, startTime, lastUpdateTime, interval, beaconTagSessionID)
            return beaconTagVisit
        }

        fun createBeaconVisit(ppiBeacon: PPiBeacon, startTime: Date, lastUpdateTime: Date, beaconSessionId: String,
                              interval: Long, rssi: Int, visitStatus: PPiBeaconVisit.PPiBeaconVisitStatus): PPiBeaconVisit {
            // Pass-through, except that rssi moves to second place in the PPiBeaconVisit
            // constructor.
            val beaconVisit = PPiBeaconVisit(ppiBeacon, rssi, startTime, lastUpdateTime, interval, beaconSessionId, visitStatus)
            return beaconVisit
        }
    }
}
