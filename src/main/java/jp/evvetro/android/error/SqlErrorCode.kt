/*
 * Holds the single error code used for SQL exceptions.
 */
package jp.evvetro.android.error

internal enum class SqlErrorCode(val errorCode: Int) {
    SQL_EXCEPTION(7100)
}
