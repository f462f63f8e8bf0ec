/*
 * Error codes in the 7000 range for data validation failures, one per data source.
 */
package jp.evvetro.android.error

internal enum class DataValidateErrorCode(val errorCode: Int) {
    SERVER_DATA_VALIDATE_EXCEPTION(7001),
    SDK_INPUT_DATA_VALIDATE_EXCEPTION(7002),
    INTERNAL_DATA_VALIDATE_EXCEPTION(7003)
}
