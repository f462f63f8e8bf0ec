/*
 * Holds the single error code used when memory runs out.
 */
package jp.evvetro.android.error

internal enum class MemoryErrorCode(val errorCode: Int) {
    OUT_OF_MEMORY_EXCEPTION(7300)
}
