/*
 * Read-only notice value that can be serialized, with a toString that prints all four fields.
 */
package jp.evvetro.android

import java.io.Serializable

/**
 * A notice delivered to the app only (display mode APPDATA_ONLY): its id, the extra data and the
 * period it is published for.
 */
class PPNotification(val noticeId: String, val extraData: String?, val startDate: String?, val endDate: String?) : Serializable {

    override fun toString(): String {
        return "PPNotification(noticeId=$noticeId, extraData=$extraData, startDate=$startDate, endDate=$endDate)"
    }

    companion object {
        /**
         * A fixed value keeps stored or sent instances readable after compatible changes to the
         * class.
         */
        private const val serialVersionUID = 1L
    }
}
