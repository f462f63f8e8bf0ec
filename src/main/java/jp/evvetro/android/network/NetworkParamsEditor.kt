package jp.evvetro.android.network

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.aws.AuthorizationHeaderSigner
import jp.evvetro.android.request.BaseRequest
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

/**
 * Builds endpoint URLs and signs S3 GET requests for them.
 */
object NetworkParamsEditor {

    private const val TAG = "PPNetworkParamsEditor"
    private const val URL_HTTPS_SCHEMA = "https://"
    fun getLogUrl(context: Context): String {
        return AppMeta.getUrl(context, "PP_LOG_URL", "https://r.vendor.example/ppm2_log/")
    }

    /**
     * A server URL that the app's meta-data [key] sets, else the SDK's own [url]. Requests build
     * their URLs after BaseRequest keeps their context; before any request there is none.
     */
    private fun url(key: String, url: String): String {
        val context = runCatching { BaseRequest.sContext }.getOrNull() ?: return url
        return AppMeta.getUrl(context, key, url)
    }

    private fun s3Url(): String = url("PP_S3_URL", URL_HTTPS_SCHEMA + getS3Host() + ".s3.amazonaws.com/")

    fun getApiUrl(api: String): String {
        val sb = StringBuilder()
        sb.append(url("PP_API_URL", "https://api.vendor.example/api/"))
        sb.append(api)
        return sb.toString()
    }

    /**
     * S3からファイル取得するための認証情報を取得する
     *
     * @param endUrl
     * @param headers
     * @param accessKeyId
     * @param secretAccessKey
     * @param sessionToken
     * @param uuid
     */
    fun requestAWS4S3FileAuthorization(endUrl: String, headers: MutableMap<String, String>,
                                       accessKeyId: String, secretAccessKey: String, sessionToken: String, uuid: String): String {
        var result = ""
        LogUtil.logInfo("[$TAG][requestAWS4S3FileAuthorization] url: $endUrl")
        val requestParam: MutableMap<String, String> = HashMap()
        // Signs the uuid query parameter, matching the "?uuid=" that getS3FileUrl and
        // getInsidePushUrl append.
        requestParam["uuid"] = uuid // 署名用
        var url: URL? = null
        url = try {
            URL(endUrl)
        } catch (e: MalformedURLException) {
            LogUtil.logInfo("[$TAG][requestAWS4S3FileAuthorization] : " + e.message)
            // A malformed URL returns "" instead of throwing.
            return result
        }
        val signer = AuthorizationHeaderSigner(url,
                "GET", "s3", "ap-northeast-1")
        // 空のペイロードのSHA-256ハッシュ
        val authorization = signer.computeAuthorizationHeader(headers, requestParam,
                "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", accessKeyId, secretAccessKey, sessionToken)
        return authorization
    }

    /**
     * S3からファイル一覧情報を取得するための認証情報を取得する
     *
     * @param endUrl
     * @param headers
     * @param appAuthKey
     * @param accessKeyId
     * @param secretAccessKey
     * @param sessionToken
     * @param nextToken
     */
    fun requestAWS4S3ListAuthorization(endUrl: String, headers: MutableMap<String, String>,
                                       appAuthKey: String, accessKeyId: String, secretAccessKey: String,
                                       sessionToken: String, nextToken: String?): String? {
        var result: String? = ""
        LogUtil.logInfo("[$TAG][requestAWS4S3ListAuthorization] url: $endUrl")
        val requestParam: MutableMap<String, String> = HashMap()

        // S3リスト取得
        val prefix = "manager_v2/" + "app_key/" + appAuthKey + "/"
        requestParam["prefix"] = prefix
        requestParam["list-type"] = "2"

        // nextTokenがある場合リクエストに含む
        if (! TextUtils.isEmpty(nextToken)) {
            try {
                // The token is signed as it is: the signer URI-encodes each value itself, so a token
                // encoded here too would be signed encoded twice (getS3ListUrl encodes it once).
                requestParam["continuation-token"] = nextToken!!
            } catch (e: Exception) {
                LogUtil.logException("[$TAG][requestAWS4SeListSignature] : " + e.message, e)
            }
        }

        // 最大レスポンス数
        requestParam["max-keys"] = "1000"
        var url: URL? = null
        url = try {
            URL(endUrl)
        } catch (e: MalformedURLException) {
            LogUtil.logInfo("[$TAG][requestAWS4SeListSignature] : ${e.message}")
            // A malformed URL returns "", not null, even though the return type is nullable.
            return result
        }
        val signer = AuthorizationHeaderSigner(url,
                "GET", "s3", "ap-northeast-1")
        // 空のペイロードのSHA-256ハッシュ
        val authorization = signer.computeAuthorizationHeader(headers, requestParam,
                "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", accessKeyId, secretAccessKey, sessionToken)
        return authorization
    }

    fun getAsnsInputUrl(): String {
        val urlBuilder = StringBuilder()
        urlBuilder.append(url("PP_ASNS_URL", "https://asns.vendor.example/asns/"))
        urlBuilder.append("user/input")
        return urlBuilder.toString()
    }

    /**
     * インサイドプッシュ用ファイル取得
     * @param appAuthKey
     * @param insidePushId
     * @param fileName
     * @param ppuuid
     * @return ファイル取得URL
     */
    fun getInsidePushUrl(appAuthKey: String, insidePushId: String, fileName: String, ppuuid: String): String {
        return (s3Url() + "manager_v2_push/" + "app_key" + "/" + appAuthKey + "/" + "inside_push" + "/" + insidePushId + "/"
                + fileName
                + "?uuid="
                + ppuuid)
    }

    /**
     * S3ファイル取得
     *
     * @param appAuthKey
     * @param imagePath
     * @param ppuuid
     */
    fun getS3FileUrl(appAuthKey: String, imagePath: String?, fileName: String, ppuuid: String): String {
        val url = StringBuilder(s3Url())
        url.append("manager_v2/")
        url.append("app_key")
        url.append("/")
        url.append(appAuthKey)
        url.append("/")
        // A null imagePath adds no path segment, so the file sits directly under the app key
        // folder.
        if (imagePath != null) {
            url.append(imagePath)
            url.append("/")
        }
        url.append(fileName)
                .append("?uuid=")
                .append(ppuuid)
        return url.toString()
    }

    /**
     * S3Managerのお知らせ一覧取得
     * @return url string.
     */
    fun getS3NoticeUrl(appAuthKey: String, tagDir: String,
                       tagId: String, pushId: String?, ppuuid: String): String {
        // Joins the S3 host to the relative path from getNoticeListUrl.
        return s3Url() + getNoticeListUrl(appAuthKey, tagDir, tagId, pushId, ppuuid)
    }

    /**
     * お知らせ一覧取得用のリクエストURLを取得する
     * @param appAuthKey
     * @param tagDir
     * @param tagId
     * @param ppuuid
     * @return リクエストURL
     */
    fun getNoticeListUrl(appAuthKey: String, tagDir: String,
                         tagId: String, pushId: String?, ppuuid: String?): String {
        val url = StringBuilder()
        // A non-empty pushId switches to the manager_v2_push root and adds a pushId folder. For
        // example, K, t, 1, P, U gives
        // "manager_v2_push/app_key/K/notice/t/1/P/notice_list.json.gz?uuid=U".
        if (!TextUtils.isEmpty(pushId)) {
            url.append("manager_v2_push/")
        } else {
            url.append("manager_v2/")
        }
        url.append("app_key")
        url.append("/")
        url.append(appAuthKey)
        url.append("/")
        url.append("notice")
        url.append("/")
        url.append(tagDir)
        url.append("/")
        url.append(tagId)
        url.append("/")
        if (!TextUtils.isEmpty(pushId)) {
            url.append(pushId)
            url.append("/")
        }
        url.append("notice_list.json.gz")
        // An empty or null ppuuid leaves the URL with no query string.
        if (!TextUtils.isEmpty(ppuuid)) {
            url.append("?uuid=")
            url.append(ppuuid)
        }
        return url.toString()
    }

    fun getS3ListUrl(appAuthKey: String, nextToken: String?): String {
        val url = StringBuilder(s3Url())
        // Only the continuation token is URL-encoded. The prefix is appended as is.
        url.append("?prefix=")
        url.append("manager_v2/")
        url.append("app_key")
        url.append("/")
        url.append(appAuthKey)
        url.append("/")
        url.append("&list-type=")
        url.append("2")
        // Here an emptiness check decides whether the token is added, as on the signing side.
        if (!TextUtils.isEmpty(nextToken)) {
            url.append("&continuation-token=")
            try {
                url.append(URLEncoder.encode(nextToken, "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                // UTF-8 is always available
                e.printStackTrace()
            }
        }
        url.append("&max-keys=")
        url.append("1000")
        return url.toString()
    }

    /**
     * S3のホストを取得
     * @return s3 host
     */
    fun getS3Host(): String {
        // Bucket name; s3Url adds the ".s3.amazonaws.com" suffix unless meta-data PP_S3_URL sets the URL.
        return "manager-v2-s3"
    }
}
