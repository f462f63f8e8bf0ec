/*
 * Gathers the logging entry points as no-op functions: every body is empty, so calls return at
 * once, though callers still evaluate their arguments, string concatenation included.
 */
package jp.evvetro.android.logger.logging

import android.content.Context

import okhttp3.Request
import okhttp3.Response

internal object DebugLogger {

    /** Callers reach the logger as DebugLogger.instance. */
    val instance get() = this

    ///////////////////////////////////////////////////////////////////////////////////
    ///
    ///  Log wrappers (no output is produced)
    ///
    ///////////////////////////////////////////////////////////////////////////////////

    @Suppress("UNUSED_PARAMETER")
    fun logDebug(message: String?) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun logWithContext(context: Context, tag: String, message: String) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun log(message: String) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun logTagged(tag: String, message: String) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun logTaggedError(tag: String, message: String, e: Throwable) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun logError(message: String?, e: Throwable) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun logHttp(okRequest: Request?, okResponse: Response?, errorMsg: String?, tag: String?) {
    }

}
