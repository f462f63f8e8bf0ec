/*
 * Plain bean counting how often each notice was shown and opened. Each setter stores its argument
 * as given and each getter returns it, with no checks. Every field is an int or a String, so the
 * whole object serializes without extra handling.
 */
package jp.evvetro.android.data.entity;

import java.io.Serializable;

/**
 * How often one notice was shown and opened (table notification_data). A Java bean: the SDK's
 * Kotlin code uses it both through setNoticeId(...) and as noticeId. Serializable, as the
 * ERROR_CAUSE broadcast carries it.
 */
public class NotificationDataEntity implements Serializable {

    /**
     * A fixed value lets serialized instances deserialize across compatible field changes.
     * Changing it makes earlier serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String noticeId;
    /**
     * Counts start at 0; nothing here keeps them from going negative or wrapping past
     * Integer.MAX_VALUE.
     */
    private int notifiedCount;
    private String tagId;
    /**
     * notifiedTime and resetTime are plain strings; nothing here parses or orders them.
     */
    private String notifiedTime;
    private String resetTime;
    private int openedCount;
    private String created;
    private String modified;
    private int ngFlag;
    private String updateClass;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getNoticeId() { return noticeId; }
    public void setNoticeId(String noticeId) { this.noticeId = noticeId; }

    public int getNotifiedCount() { return notifiedCount; }
    public void setNotifiedCount(int notifiedCount) { this.notifiedCount = notifiedCount; }

    public String getTagId() { return tagId; }
    public void setTagId(String tagId) { this.tagId = tagId; }

    public String getNotifiedTime() { return notifiedTime; }
    public void setNotifiedTime(String notifiedTime) { this.notifiedTime = notifiedTime; }

    public String getResetTime() { return resetTime; }
    public void setResetTime(String resetTime) { this.resetTime = resetTime; }

    public int getOpenedCount() { return openedCount; }
    public void setOpenedCount(int openedCount) { this.openedCount = openedCount; }

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }

    public String getModified() { return modified; }
    public void setModified(String modified) { this.modified = modified; }

    public int getNgFlag() { return ngFlag; }
    public void setNgFlag(int ngFlag) { this.ngFlag = ngFlag; }

    public String getUpdateClass() { return updateClass; }
    public void setUpdateClass(String updateClass) { this.updateClass = updateClass; }
}
