/*
 * Read-only holder filled once by the constructor and never changed afterwards; its getters return
 * the stored references themselves.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One visit of a Wi-Fi tag: the visit that changed the tag session, the visits of the tag's
 * Wi-Fis, and the session's times. Java getters, read both ways by the Kotlin code.
 */
public class PPWifiTagVisit implements Serializable {

    /**
     * Kept fixed so serialized visits stay readable while the class changes only in compatible
     * ways.
     */
    private static final long serialVersionUID = 1L;

    private final PPWifiVisit ppWifiVisit;
    private final List<PPWifiVisit> ppWifiVisitList;
    private final PPWifiTag ppWifiTag;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final long dwellTime;
    private final String wifiTagSessionID;

    /**
     * References are stored as given, and the list and Date objects aren't copied, so later
     * changes made through the caller's own references show up in this visit. Serializing a visit
     * also serializes the list, the visits in it and the tag, so each of those must be
     * serializable too.
     */
    public PPWifiTagVisit(PPWifiVisit ppWifiVisit, List<PPWifiVisit> ppWifiVisitList, PPWifiTag ppWifiTag,
                          Date startTime, Date lastUpdateTime, long dwellTime, String wifiTagSessionID) {
        this.ppWifiVisit = ppWifiVisit;
        this.ppWifiVisitList = ppWifiVisitList;
        this.ppWifiTag = ppWifiTag;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.wifiTagSessionID = wifiTagSessionID;
    }

    public PPWifiVisit getPpWifiVisit() {
        return ppWifiVisit;
    }

    public List<PPWifiVisit> getPpWifiVisitList() {
        return ppWifiVisitList;
    }

    public PPWifiTag getPpWifiTag() {
        return ppWifiTag;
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

    public String getWifiTagSessionID() {
        return wifiTagSessionID;
    }
}
