/*
 * A PpException with code 7003 for internal data validation; the wrapping constructor adds the
 * cause's message to a fixed prefix.
 */
package jp.evvetro.android.error.exception

import jp.evvetro.android.error.DataValidateErrorCode

internal class PpInternalDataException : PpException {

    companion object {}

    constructor(): super("PPInternalDataException",
            DataValidateErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.errorCode)

    constructor(t: Throwable): super("PPInternalDataException: ${t.message}", t,
            DataValidateErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.errorCode) {
        this.className = t::class.java.name
    }
}
