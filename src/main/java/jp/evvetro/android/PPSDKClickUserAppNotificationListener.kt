/*
 * Only failures are reported through it; a recorded tap produces no call.
 */
package jp.evvetro.android

/**
 * Told when PPSDKManager.didClickUserAppNotification can't record the tap (1007 stopped, 1008
 * remote stop).
 */
interface PPSDKClickUserAppNotificationListener {
    fun onFailure(errorCode: Int)
}
