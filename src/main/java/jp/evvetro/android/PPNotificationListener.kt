/*
 * Implemented by the app. A refusal arrives as a bare error code, and success as one list of
 * app-only notices.
 */
package jp.evvetro.android

/**
 * The result of PPSDKManager.sendTagNotification: a refusal code (1007-1012, 1002-1004), or the
 * notices meant for the app only.
 */
interface PPNotificationListener {
    fun onFailureNotice(errorCode: Int)
    fun didReceiveExtraDataNotifications(notifications: List<PPNotification>)
}
