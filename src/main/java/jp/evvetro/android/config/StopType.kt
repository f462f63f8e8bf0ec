/*
 * Since remote stops match constant names, renaming a constant changes which stop it answers.
 */
package jp.evvetro.android.config

/**
 * The features that a remote stop names (RemoteController.executeRemoteStop matches their names).
 */
enum class StopType {
    PPSDK_STOP, BEACON_STOP, GEOAREA_STOP, WIFI_STOP, TIME_NOTIFICATION_STOP, ERROR_LOG_STOP
}
