/*
 * Carries one PP beacon row as a plain bean. Each setter stores its argument as given and each
 * getter returns the field unchanged, with no checks or conversion, so any null or range rule
 * belongs to the code that fills it.
 */
package jp.evvetro.android.data.entity;

import java.util.List;

/**
 * One PP beacon of the PP beacon list (table pp_beacon_data) with its tags. A Java bean: the SDK's
 * Kotlin code uses it both through setProductNo(...) and as productNo.
 */
public class BeaconDataEntity {

    /**
     * The int and double fields read 0 until set, while every String and the tag list read null.
     */
    private int id;
    private String productNo;
    private String name;
    private double latitude;
    private double longitude;
    private String property;
    /**
     * beaconKey and hashKey are held as plain strings, like the other text fields.
     */
    private String beaconKey;
    private String hashKey;
    /**
     * beaconDate and serverDate stay strings; nothing here parses or checks their format.
     */
    private String beaconDate;
    private String serverDate;
    private List<BeaconTag> tags;
    private String created;
    private String modified;
    /**
     * Kept as an int with default 0; no range is enforced.
     */
    private int ngFlag;
    private String updateClass;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getProductNo() { return productNo; }
    public void setProductNo(String productNo) { this.productNo = productNo; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public String getProperty() { return property; }
    public void setProperty(String property) { this.property = property; }

    public String getBeaconKey() { return beaconKey; }
    public void setBeaconKey(String beaconKey) { this.beaconKey = beaconKey; }

    public String getHashKey() { return hashKey; }
    public void setHashKey(String hashKey) { this.hashKey = hashKey; }

    public String getBeaconDate() { return beaconDate; }
    public void setBeaconDate(String beaconDate) { this.beaconDate = beaconDate; }

    public String getServerDate() { return serverDate; }
    public void setServerDate(String serverDate) { this.serverDate = serverDate; }

    /**
     * Returns the very list that setTags stored, so changes made through either reference show in
     * this bean.
     */
    public List<BeaconTag> getTags() { return tags; }
    /**
     * Keeps the caller's reference without copying; passing null clears the tags.
     */
    public void setTags(List<BeaconTag> tags) { this.tags = tags; }

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }

    public String getModified() { return modified; }
    public void setModified(String modified) { this.modified = modified; }

    public int getNgFlag() { return ngFlag; }
    public void setNgFlag(int ngFlag) { this.ngFlag = ngFlag; }

    public String getUpdateClass() { return updateClass; }
    public void setUpdateClass(String updateClass) { this.updateClass = updateClass; }
}
