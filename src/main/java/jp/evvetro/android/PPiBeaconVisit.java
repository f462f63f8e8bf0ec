/*
 * Read-only record fixed at construction: the beacon, its signal strength, the session's start,
 * last update, dwell time and id, and which stage the record reports.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * One beacon visit (arrive, sighting or depart) as broadcast to the app. Written with Java getters:
 * the SDK's Kotlin code reads it both as getStartTime() and as startTime.
 */
public class PPiBeaconVisit implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Enum constants serialize by name, so renaming one stops older serialized visits from being
     * read; reordering only changes ordinals.
     */
    public enum PPiBeaconVisitStatus {
        PP_IBEACON_VISIT_STATUS_ARRIVE,
        PP_IBEACON_VISIT_STATUS_SIGHTING,
        PP_IBEACON_VISIT_STATUS_DEPART
    }

    private final PPiBeacon ppiBeacon;
    /**
     * rssi is kept exactly as passed; no range is checked here.
     */
    private final int rssi;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final long dwellTime;
    private final String beaconSessionID;
    private final PPiBeaconVisitStatus visitStatus;

    /**
     * The beacon and the Dates are held by reference, so later changes made to them through
     * another reference show up in this visit.
     */
    public PPiBeaconVisit(PPiBeacon ppiBeacon, int rssi, Date startTime, Date lastUpdateTime, long dwellTime,
                          String beaconSessionID, PPiBeaconVisitStatus visitStatus) {
        this.ppiBeacon = ppiBeacon;
        this.rssi = rssi;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconSessionID = beaconSessionID;
        this.visitStatus = visitStatus;
    }

    /**
     * Kotlin exposes this getter as pPiBeacon, the name PPiBeaconTag.element reads.
     */
    public PPiBeacon getPPiBeacon() {
        return ppiBeacon;
    }

    public int getRssi() {
        return rssi;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public long getDwellTime() {
        return dwellTime;
    }

    public String getBeaconSessionID() {
        return beaconSessionID;
    }

    public PPiBeaconVisitStatus getPPiBeaconVisitStatus() {
        return visitStatus;
    }
}
