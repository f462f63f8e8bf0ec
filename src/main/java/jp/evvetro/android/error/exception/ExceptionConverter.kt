/*
 * Turns any throwable into a PpException that carries a numeric code taken from the error-code
 * enums. convert handles callers that also pass an expected exception class name, and wraps the
 * throwable in the matching validation subclass. fromThrowable handles callers that pass only a
 * throwable, and picks a code from its class. Neither method throws for a null throwable; both
 * return a PpException with code 7902 instead.
 */
package jp.evvetro.android.error.exception

import android.database.SQLException
import android.os.DeadObjectException
import android.text.TextUtils
import jp.evvetro.android.error.DeadObjectErrorCode
import jp.evvetro.android.error.FileErrorCode
import jp.evvetro.android.error.GeneralErrorCode
import jp.evvetro.android.error.MemoryErrorCode
import jp.evvetro.android.error.NetworkErrorCode
import jp.evvetro.android.error.SqlErrorCode
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException

internal object ExceptionConverter {

    /** Callers reach the converter as ExceptionConverter.instance. */
    val instance get() = this

    /**
     * Checks the arguments in a fixed order: a null throwable first, then an empty name, then a
     * match of errorName against the fully qualified names of the three validation subclasses.
     */
    fun convert(throwable: Throwable?, errorName: String): PpException {

        // The null check comes first, so a null throwable with an empty errorName still gets this
        // message rather than the one from fromThrowable.
        if (throwable == null) {
            val errorMessage = buildNullMessage(errorName)
            return PpException(errorMessage, GeneralErrorCode.EXCEPTION.errorCode)
        }

        // TextUtils.isEmpty treats both null and "" as empty, so an empty name falls back to
        // choosing a code by the throwable's class.
        if (TextUtils.isEmpty(errorName)) {
            return fromThrowable(throwable)
        }

        // errorName must be the full name, such as
        // jp.evvetro.android.error.exception.PpSdkInputException. A simple name like
        // "PpSdkInputException" does not match and falls to the mismatch branch.
        return if (errorName == PpInternalDataException::class.java.name) {
            PpInternalDataException(throwable)
        } else if (errorName == PpSdkInputException::class.java.name) {
            PpSdkInputException(throwable)
        } else if (errorName == PpServerApiException::class.java.name) {
            PpServerApiException(throwable)
        } else {
            // When the name matches none of the three classes, the throwable is still kept as the
            // cause, but the code is the generic 7902 and not one of the 7001–7003 validation
            // codes.
            val mismatchErrorMessage = buildMismatchMessage(errorName)
            PpException(mismatchErrorMessage, throwable, GeneralErrorCode.EXCEPTION.errorCode)
        }
    }

    @JvmStatic fun fromThrowable(throwable: Throwable?): PpException {

        if (throwable == null) {
            val errorMessage = "Exception is Null."
            return PpException(errorMessage, GeneralErrorCode.EXCEPTION.errorCode)
        }

        val throwableName = throwable.javaClass.name
        val errorCode: Int

        // Matching uses the exact runtime class name, not instanceof. For example, a
        // java.net.ConnectException (a SocketException subclass) has a different name, so it gets
        // 7902 and not 7400.
        if (throwableName == SQLException::class.java.name) {
            errorCode = SqlErrorCode.SQL_EXCEPTION.errorCode
        } else if (throwableName == java.lang.RuntimeException::class.java.name) {
            errorCode = GeneralErrorCode.RUNTIME_EXCEPTION.errorCode
        } else if (throwableName == DeadObjectException::class.java.name) {
            errorCode = DeadObjectErrorCode.DEAD_OBJECT_EXCEPTION.errorCode
        } else if (throwableName == SSLException::class.java.name
                || throwableName == SocketException::class.java.name
                || throwableName == SocketTimeoutException::class.java.name
                || throwableName == TimeoutException::class.java.name) {
            errorCode = NetworkErrorCode.NETWORK_EXCEPTION.errorCode
        } else if (throwableName == FileNotFoundException::class.java.name) {
            errorCode = FileErrorCode.FILE_EXCEPTION.errorCode
        } else if (throwableName == IOException::class.java.name) {
            errorCode = GeneralErrorCode.IO_EXCEPTION.errorCode
        } else if (throwableName == Exception::class.java.name) {
            errorCode = GeneralErrorCode.EXCEPTION.errorCode
        } else if (throwableName == OutOfMemoryError::class.java.name) {
            errorCode = MemoryErrorCode.OUT_OF_MEMORY_EXCEPTION.errorCode
        } else if (throwableName == Error::class.java.name) {
            errorCode = GeneralErrorCode.ERROR.errorCode
        } else {
            // Any class not listed above, including every custom throwable, gets 7902, the same
            // code as a plain Exception.
            errorCode = GeneralErrorCode.EXCEPTION.errorCode
        }

        var errorMessage = throwable.message

        // Both a null message and an empty message are replaced here, so the !! below never sees
        // null.
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "Error Message is Null or Empty."
        }

        return PpException(errorMessage!!, throwable, errorCode)
    }

    private fun buildNullMessage(errorName: String): String {
        return "Exception is Null(errorName:$errorName)."
    }

    private fun buildMismatchMessage(errorName: String): String {
        return "Error Name is different(errorName:$errorName)."
    }
}
