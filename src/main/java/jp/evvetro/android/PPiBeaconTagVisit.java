/*
 * Read-only record filled once by its constructor. PPiBeaconTag.element reaches the detected
 * beacon through getPpiBeaconVisit, which Kotlin reads as ppiBeaconVisit.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One visit of a beacon tag: the nearest beacon's visit, the visits of the tag's other beacons in
 * the session, and the session's times. Java getters, read both ways by the Kotlin code.
 */
public class PPiBeaconTagVisit implements Serializable {

    /**
     * Fixed so serialized visits stay readable across compatible class changes. Serializing one
     * also writes the visit list, the beacons, and the tag with its own parent link.
     */
    private static final long serialVersionUID = 1L;

    private final PPiBeaconVisit ppiBeaconVisit;
    private final List<PPiBeaconVisit> ppiBeaconVisitList;
    private final PPiBeaconTag ppiBeaconTag;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final long dwellTime;
    private final String beaconTagSessionID;

    /**
     * No argument is checked or copied: nulls, the caller's list and the Date objects are kept as
     * they are.
     */
    public PPiBeaconTagVisit(PPiBeaconVisit ppiBeaconVisit, List<PPiBeaconVisit> ppiBeaconVisitList, PPiBeaconTag ppiBeaconTag,
                             Date startTime, Date lastUpdateTime, long dwellTime, String beaconTagSessionID) {
        this.ppiBeaconVisit = ppiBeaconVisit;
        this.ppiBeaconVisitList = ppiBeaconVisitList;
        this.ppiBeaconTag = ppiBeaconTag;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconTagSessionID = beaconTagSessionID;
    }

    public PPiBeaconVisit getPpiBeaconVisit() {
        return ppiBeaconVisit;
    }

    public List<PPiBeaconVisit> getPpiBeaconVisitList() {
        return ppiBeaconVisitList;
    }

    /**
     * Kotlin sees this getter as pPiBeaconTag, the same naming rule that gives PPiBeaconVisit's
     * getter the name pPiBeacon.
     */
    public PPiBeaconTag getPPiBeaconTag() {
        return ppiBeaconTag;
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

    public String getBeaconTagSessionID() {
        return beaconTagSessionID;
    }
}
