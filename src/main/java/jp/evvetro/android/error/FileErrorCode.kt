/*
 * Holds the single error code used for file errors, such as a missing file.
 */
package jp.evvetro.android.error

internal enum class FileErrorCode(val errorCode: Int) {
    FILE_EXCEPTION(7500)
}
