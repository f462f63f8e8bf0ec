/*
 * Sends every SDK log line through one Logcat tag, and writes only while a single enabled flag is
 * on. The flag starts from the build configuration. initialize turns it on, and logContext turns
 * it on when the host declares the develop flag. Nothing here turns it off again. logRequest
 * formats one HTTP exchange and passes the response text through maskCredentials first.
 */
package jp.evvetro.android.util

import android.content.Context
import android.util.Log
import jp.evvetro.android.BuildConfig
import okhttp3.Request
import okhttp3.Response

/**
 * The SDK's logger. Writes to Logcat only when BuildConfig.IS_LOGCAT_LOGGING is set, or once a
 * host built with meta-data PP_SDK_DEVELOP_FLAG has started the SDK (initialize / logContext).
 */
object LogUtil {

    private const val TAG = "PPSDK"

    /**
     * Volatile, because the SDK's threads read the flag while a receiver or service may be setting
     * it.
     */
    @Volatile
    private var enabled = BuildConfig.IS_LOGCAT_LOGGING

    /** Turns the output on; the SDK calls this on start when the develop flag is set. */
    fun initialize(context: Context) {
        // Once set, the flag stays on for the rest of the process.
        enabled = true
        Log.i(TAG, "[LogUtil] logging on for " + context.packageName)
    }

    /** Entry points (receivers, services) hand in their context: the develop flag turns the output on. */
    fun logContext(context: Context) {
        // The meta-data is read only while logging is still off, so later calls cost only the flag
        // check.
        if (!enabled && AppMeta.isSdkDevelop(context)) {
            initialize(context)
        }
    }

    fun logInfo(msg: String?) {
        // A null message is printed as the text "null" rather than being skipped.
        if (enabled) Log.i(TAG, msg.toString())
    }

    fun logDebug(msg: String?) {
        if (enabled) Log.d(TAG, msg.toString())
    }

    fun logWarning(msg: String?) {
        if (enabled) Log.w(TAG, msg.toString())
    }

    fun logError(msg: String?, t: Throwable? = null) {
        // t may be null, in which case only the message is written.
        if (enabled) Log.e(TAG, msg.toString(), t)
    }

    fun logException(msg: String?, t: Throwable?) {
        if (enabled) Log.e(TAG, msg.toString(), t)
    }

    fun logEvent(className: String, event: String, detail: String?) {
        if (enabled) Log.i(TAG, "[$className] $event $detail")
    }

    /** One line per HTTP exchange: method, URL, status, the body sent and the result kept. */
    fun logRequest(request: Request?, response: Response?, body: String?, result: String?) {
        if (!enabled) return
        // A null request or response prints as "null" in the line instead of failing.
        Log.i(TAG, "[HTTP] " + request?.method() + " " + request?.url() + " -> " + response?.code()
                + " body:" + body + " result:" + maskCredentials(result))
    }

    /** [text] with the values of gettoken's "secret_access_key" and "session_token" masked. */
    fun maskCredentials(text: String?): String? =
        text?.replace(Regex("(\"(?:secret_access_key|session_token)\"\\s*:\\s*\")[^\"]*"), "$1****")
}
