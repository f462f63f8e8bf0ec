/*
 * A PpException with code 7002 for SDK input validation; the wrapping constructor adds the cause's
 * message to a fixed prefix.
 */
package jp.evvetro.android.error.exception

import jp.evvetro.android.error.DataValidateErrorCode

internal class PpSdkInputException: PpException {

    companion object {}

    constructor(): super("PPSDKInputException",
            DataValidateErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.errorCode)

    constructor(t: Throwable): super("PPSDKInputException: ${t.message}", t,
            DataValidateErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.errorCode) {
        this.className = t::class.java.name
    }
}
