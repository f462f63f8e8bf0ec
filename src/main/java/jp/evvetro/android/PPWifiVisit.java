/*
 * Read-only value set once in the constructor, with one getter per field. The status tells which
 * stage of a Wi-Fi's presence this record reports.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * One Wi-Fi visit (arrive, sighting or depart) as broadcast to the app: the Wi-Fi, how often it
 * was seen, the session's times. Java getters, read both ways by the Kotlin code.
 */
public class PPWifiVisit implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Java serialization writes enum constants by name, so renaming one breaks reading earlier
     * serialized visits, while reordering doesn't.
     */
    public enum PPWifiVisitStatus {
        PP_WIFI_VISIT_STATUS_ARRIVE,
        PP_WIFI_VISIT_STATUS_SIGHTING,
        PP_WIFI_VISIT_STATUS_DEPART
    }

    private final PPWifi ppWifi;
    /**
     * count is stored as passed; nothing here checks it for zero or negative values.
     */
    private final int count;
    private final Date startTime;
    private final Date lastUpdateTime;
    private final long dwellTime;
    private final String wifiSessionID;
    private final PPWifiVisitStatus visitStatus;

    /**
     * The Date arguments are kept as the same objects, so later changes made to them through
     * another reference show up here.
     */
    public PPWifiVisit(PPWifi ppWifi, int count, Date startTime, Date lastUpdateTime, long dwellTime,
                       String wifiSessionID, PPWifiVisitStatus visitStatus) {
        this.ppWifi = ppWifi;
        this.count = count;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.wifiSessionID = wifiSessionID;
        this.visitStatus = visitStatus;
    }

    public PPWifi getPpWifi() {
        return ppWifi;
    }

    public int getCount() {
        return count;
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

    public String getWifiSessionID() {
        return wifiSessionID;
    }

    public PPWifiVisitStatus getPPWifiVisitStatus() {
        return visitStatus;
    }
}
