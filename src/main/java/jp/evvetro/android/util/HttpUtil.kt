/*
 * Adds the JVM's "http.agent" system property as the User-Agent header of an OkHttp request
 * builder and leaves the header unset when the property is null or empty. Any exception is logged
 * and recorded through LogCreateHandler instead of being thrown to the caller.
 */
package jp.evvetro.android.util

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import okhttp3.Request

object HttpUtil {
    /**
     * リクエストヘッダーにユーザーエージェントを設定する.
     * @param context : アプリのContextを受け取る。
     * @param requestBuilder : ヘッダーを設定するリクエストビルダー。
     */
    fun setUserAgentHeader(context: Context, requestBuilder: Request.Builder) {
        try {
            val userAgent: String? = System.getProperty("http.agent")
            LogUtil.logInfo("[PPHttpUtil][setUserAgentHeader] Default UserAgent : $userAgent")
            if (!TextUtils.isEmpty(userAgent)) {
                // TextUtils.isEmpty is true for null, so userAgent is already non-null when this
                // line runs.
                requestBuilder.addHeader("User-Agent", userAgent ?: throw NullPointerException())
            } else {
                LogUtil.logInfo("[PPHttpUtil][setUserAgentHeader] UserAgent is null.")
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPHttpUtil][setUserAgentHeader] : " + e.message, e)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        }
    }
}
