/*
 * Holds the single error code used when a DeadObjectException occurs.
 */
package jp.evvetro.android.error

internal enum class DeadObjectErrorCode(val errorCode: Int) {
    DEAD_OBJECT_EXCEPTION(7200)
}
