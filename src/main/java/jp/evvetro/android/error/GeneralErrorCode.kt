/*
 * Error codes for general input/output, runtime, exception and error failures.
 */
package jp.evvetro.android.error

internal enum class GeneralErrorCode(val errorCode: Int) {
    IO_EXCEPTION(7900),
    RUNTIME_EXCEPTION(7901),
    EXCEPTION(7902),
    ERROR(7903)
}
