/*
 * A PpException with code 7001 for server data validation; the wrapping constructor adds the
 * cause's message to a fixed prefix.
 */
package jp.evvetro.android.error.exception

import jp.evvetro.android.error.DataValidateErrorCode

internal class PpServerApiException: PpException {

    companion object {}

    constructor(): super("PPServerAPIException",
            DataValidateErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.errorCode)

    constructor(t: Throwable): super("PPServerAPIException: ${t.message}", t,
            DataValidateErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.errorCode) {
        this.className = t::class.java.name
    }
}
