/*
 * Obtains credentials from the gettoken API and stores them through AppAuthUtil.
 * isRequestSucceeded calls startApiRequest(true). That call first checks the stored S3 keys, and
 * if all three are present and expire at least 24 hours from now, it returns a locally built
 * status 2000 response with no network call. Otherwise it runs prepare to set the URL and cleanup
 * to append the JSON body to paramNames, then sends the request. A parsed status of 2000 or 9999
 * counts as success and triggers saving param.second.
 */
package jp.evvetro.android.request

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.util.AppAuthUtil
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * AppAuthRequest
 * AppConfigリクエスト用セッショントークンを発行する
 */
internal class AppAuthRequest(context: Context) : BaseRequest(context) {

    companion object {}

    /**
     * No headers are added for this request.
     */
    override fun setHeader() {}

    override fun prepare() {
        url = NetworkParamsEditor.getApiUrl("gettoken/")
    }

    /**
     * AppAuth APIを実行し、成功扱いの場合は認証情報を保存する
     * @return 成功扱いの場合true
     */
    fun isRequestSucceeded(): Boolean {
        // Passing true enables the expiry shortcut, so this can succeed without contacting the
        // server.
        val param = AppAuthUtil.parseResponse(startApiRequest(true))

        var result = false
        if (param != null) {
            val statusCode = param.first
            // Both comparisons require a non-null code. Any other code, or a null parse result,
            // leaves result false and saves nothing.
            if (statusCode != null && 2000 == statusCode || statusCode != null && 9999 == statusCode) {
                result = true
                AppAuthUtil.saveCredentials(appContext, param.second)
                LogUtil.logInfo("[PPAppAuthRequest][startApiRequest] statusCode:$statusCode, リクエスト成功扱い.")
            }
        }
        return result
    }

    /**
     * Returns true only when the access key id, secret and session token are all non-empty and the
     * expiration is at least 24 hours ahead.
     */
    private fun checkS3Expiration(): Boolean {
        var resultBool = false
        var logMessage = ""

        val sdkConfig = PPSDKConfig.getInstance(appContext)
        if (TextUtils.isEmpty(sdkConfig.getAccessKeyId())
            || TextUtils.isEmpty(sdkConfig.getSecretAccessKey())
            || TextUtils.isEmpty(sdkConfig.getSessionToken())
        ) {
            logMessage = "[PPAppAuthRequest] S3アクセスキーがnullのためリクエスト."
        } else {
            val expirationStr = sdkConfig.getExpiration()

            // If parsing fails, expirationTime stays 0 and diff is negative, so a new request
            // follows. If reading now fails, now stays 0 and diff becomes the raw expiration
            // value.
            var expirationTime = 0L
            var now = 0L

            try {
                expirationTime = DateUtil.parseUtcMillis(expirationStr, "yyyy-MM-dd'T'HH:mm:ss'Z'")
            } catch (e: Exception) {
                LogUtil.logException("[PPAppAuthRequest][checkS3Expiration] : ${e.message}", e)
            }

            try {
                now = DateUtil.getTimeZoneNowMillis("UTC")
            } catch (e: Exception) {
                LogUtil.logException("[PPAppAuthRequest][checkS3Expiration] : ${e.message}", e)
            }

            LogUtil.logDebug("[PPAppAuthRequest] S3認証 有効期限: ${DateUtil.formatMillis(expirationTime, "yyyy/MM/dd HH:mm:ss")}")
            LogUtil.logDebug("[PPAppAuthRequest] 現在時刻 : ${DateUtil.formatMillis(now, "yyyy/MM/dd HH:mm:ss")}")

            val diff = expirationTime - now
            LogUtil.logInfo("[PPAppAuthRequest] 差分: $diff ミリ秒")

            // 有効期限まで24時間以上残っていれば有効
            if (diff >= 86400000L) {
                resultBool = true
                logMessage = "[PPAppAuthRequest] S3認証キー有効."
            } else {
                logMessage = "[PPAppAuthRequest] S3認証キー有効期限が24時間切ってるため、再リクエスト."
            }
        }

        LogUtil.logInfo(logMessage)
        return resultBool
    }

    /**
     * Builds the request body rather than releasing anything. Each call appends another body to
     * paramNames, so two calls on one instance leave two entries.
     */
    override fun cleanup() {
        try {
            val os = "android"
            val json = JSONObject()
            json.put("os", os)
            json.put("app", PackageUtil.getAppPackageName(appContext))
            // authKey comes from BaseRequest; putting a null value removes the key instead of
            // storing null.
            json.put("app_key", authKey)
            json.put("uuid", PPSDKConfig.getInstance(appContext).getUuid())

            val body = json.toString()
            paramNames.add(body)

        } catch (e: JSONException) {
            LogUtil.logException("[PPAppAuthRequest][setBody] : ${e.message}", e)
        } catch (e: Exception) {
            LogUtil.logException("[PPAppAuthRequest][setBody] : ${e.message}", e)
        }
    }

    /**
     * @return APIから返却されたResponse
     */
    fun startApiRequest(isMustRequest: Boolean): String? {
        // S3接続キーの有効期限まで24時間以上ある場合はリクエストしない
        if (isMustRequest && checkS3Expiration()) {
            LogUtil.logInfo("[PPAppAuthRequest][startApiRequest] S3認証有効期限内.")
            return buildSuccessResponse()
        }

        var response: String? = null
        // prepare must run first so url is set; cleanup then fills paramNames, which is passed as
        // the body argument.
        prepare()
        cleanup()
        try {
            LogUtil.logInfo("[PPAppAuthRequest][executeApiRequest] サーバ処理開始【UserInput】")
            // Exceptions are logged and swallowed, and a null networkManager also leaves response
            // null, so the caller receives null.
            response = networkManager?.requestWithURL(null, paramNames, url, null)
            // レスポンスには認証情報が含まれるためログに出力しない
            LogUtil.logInfo("[PPAppAuthRequest][executeApiRequest] サーバ処理終了【UserInput】")
        } catch (e: Exception) {
            LogUtil.logException("[PPAppAuthRequest][executeApiRequest] : ${e.message}", e)
        }

        return response
    }

    /**
     * Returns the same shape as a server success, so callers go through the same parsing path.
     */
    private fun buildSuccessResponse(): String {
        val jsonObj = JSONObject()

        try {
            jsonObj.put("status_code", 2000)
        } catch (e: Exception) {
            LogUtil.logException("[PPAppAuthRequest][successResponse] : ${e.message}", e)
        }

        return jsonObj.toString()
    }
}
