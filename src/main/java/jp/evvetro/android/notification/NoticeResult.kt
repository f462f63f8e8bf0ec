package jp.evvetro.android.notification

/**
 * A parsed notice list (PPNoticeListRequest.parseResponse): element 0 of notificationList carries
 * only the app's frequency config, the notices follow. A list with condition notices needs the
 * user's info (getuserinfo) before its notices are checked.
 */
class NoticeResult {
    var notificationList: MutableList<NotificationData>? = null
        private set

    var isConditionNotice: Boolean = false

    val isUserInfoRequired: Boolean
        get() = isConditionNotice

    fun setNotices(notices: MutableList<NotificationData>?) {
        notificationList = notices
    }
}
