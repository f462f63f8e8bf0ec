package jp.evvetro.android

import java.io.Serializable

/**
 * The type Pp wi fi tag.
 */
class PPWifiTag
/**
 * Instantiates a new Pp wi fi tag.
 *
 * @param tagId the wi fi tag id
 * @param tagName the wi fi tag name
 */
(override val tagId: String,
 /**
  * Gets the wifi tag name.
  *
  * @return the wifi tag name
  */
 val tagName: String) : Serializable, PPTagInf {

    // Not set by the constructor; stays null until setParentWifiTagVisit is called.
    private var parentWifiTagVisit: PPWifiTagVisit? = null

    /**
     * {@inheritDoc}
     */
    override val element: PPElementInf? get() {
        // Returns null until a parent visit is attached; afterwards the element is the Wi-Fi of
        // that visit.
        return if (parentWifiTagVisit != null) parentWifiTagVisit!!.ppWifiVisit.ppWifi else null
    }

    /**
     * {@inheritDoc}
     */
    override val event: String? get() {
        // Wi-Fi tags never carry an event, so this is always null.
        return null
    }

    /**
     * {@inheritDoc}
     */
    override val targetTagDir: String get() {
        return "wifi_tag_id"
    }

    /**
     * Sets the parent PPWifiTagVisit.
     *
     * @param parentWifiTagVisit the parent PPWifiTagVisit
     */
    fun setParentWifiTagVisit(parentWifiTagVisit: PPWifiTagVisit) {
        this.parentWifiTagVisit = parentWifiTagVisit
    }

    companion object {

        private val serialVersionUID = 1L
    }
}
