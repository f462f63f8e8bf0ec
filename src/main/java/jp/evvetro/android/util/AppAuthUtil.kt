/*
 * Turns an authentication response body into a status code plus a flat string map, then stores the
 * temporary credentials from that map in PPSDKConfig. parseResponse runs first, and its map is
 * what saveCredentials expects; the two share no state. Secret key and session token values appear
 * only as **** in the log lines both methods write.
 */
package jp.evvetro.android.util

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.json.JsonParser
import org.json.JSONObject

internal object AppAuthUtil {

    /**
     * Returns null only when something throws, such as a non-empty body that is not valid JSON; a
     * null or empty body yields Pair(0, empty map).
     */
    fun parseResponse(responseBody: String?): Pair<Int, HashMap<String, String>>? {
        var retPair: Pair<Int, HashMap<String, String>>? = null

        try {
            // レスポンス解析
            var responseMap = HashMap<String, String>()
            if (!TextUtils.isEmpty(responseBody)) {
                val responseJson = JSONObject(responseBody!!)
                responseMap = JsonParser.flattenJsonObject(responseJson)
            }

            // ステータスコード取得
            var status_code: Int
            // A missing, empty or non-numeric status_code becomes 0, so callers cannot tell those
            // cases from a real 0; e.g. "200" gives 200, "abc" gives 0.
            if (!TextUtils.isEmpty(responseMap["status_code"])) {
                try {
                    status_code = responseMap["status_code"]!!.toInt()
                } catch (e: NumberFormatException) {
                    LogUtil.logException("startApiRequest can not parse status code.", e)
                    status_code = 0
                }
            } else {
                status_code = 0
            }

            LogUtil.logInfo("[PPAppAuthUtil][checkResponse] Status Code:$status_code")
            LogUtil.logInfo("[PPAppAuthUtil][checkResponse] responseMap:${responseMap.mapValues { if (it.key == "secret_access_key" || it.key == "session_token") "****" else it.value }}")

            retPair = Pair(status_code, responseMap)
        } catch (e: Exception) {
            LogUtil.logException("[PPAppAuthUtil][checkResponse] : " + e.message, e)
        }

        return retPair
    }

    /**
     * 認証情報保存
     *
     * @param context 呼び出し先コンテキスト
     * @param responseMap 応答結果
     */
    fun saveCredentials(context: Context, responseMap: HashMap<String, String>?) {

        // Credentials are saved only when all four keys are present; otherwise the method just
        // logs why and changes nothing.
        val reason: String = if (responseMap == null) {
            "[PPAppAuthUtil][executeAppAuthSuccess] context or responseMap is null."
        } else if (!(responseMap.containsKey("access_key_id") &&
                        responseMap.containsKey("secret_access_key") &&
                        responseMap.containsKey("session_token") &&
                        responseMap.containsKey("expiration"))) {
            "[PPAppAuthUtil][executeAppAuthSuccess] 有効期限内で新規認証情報が存在しないため、処理終了."
        } else {
            val accessKeyId = responseMap["access_key_id"]
            val secretAccessKey = responseMap["secret_access_key"]
            val sessionToken = responseMap["session_token"]
            val expiration = responseMap["expiration"]

            PPSDKConfig.getInstance(context).setCredentials(accessKeyId!!, secretAccessKey!!, sessionToken!!, expiration!!)
            "[PPAppAuthRequest]正常終了:$accessKeyId, ****," +
                    "****, $expiration"
        }
        LogUtil.logInfo(reason)
    }
}
