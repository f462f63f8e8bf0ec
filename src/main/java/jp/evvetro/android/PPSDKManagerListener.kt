/*
 * Reports a service start as a success call, or as a failure call carrying its code.
 */
package jp.evvetro.android

/**
 * The result of PPSDKManager.serviceStartWithAppId; errorCode is one of the 1001-1006 codes.
 */
interface PPSDKManagerListener {
    fun onSuccessServiceStart()
    fun onFailureServiceStart(errorCode: Int)
}
