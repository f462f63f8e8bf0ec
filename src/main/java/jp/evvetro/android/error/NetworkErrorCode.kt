/*
 * Holds the single error code shared by socket, SSL and timeout failures.
 */
package jp.evvetro.android.error

internal enum class NetworkErrorCode(val errorCode: Int) {
    NETWORK_EXCEPTION(7400)
}
