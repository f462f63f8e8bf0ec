/*
 * Fetches the inside-push condition list for one inside-push ID over the network and turns it into
 * a RequestData. startApiRequest drives the flow: prepare builds the URL, then, unless app
 * metadata turns S3 auth off, a usable access key is ensured before setHeader signs the request.
 * The JSON reply is flattened into a string map, and only a status_code of 2000 leads to
 * parseInsidePushList. Every other outcome, including caught exceptions, yields null. setHeader
 * reads url, so prepare must run before it.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.model.RequestData
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.GeoAreaUtil
import jp.evvetro.android.util.LogUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * インサイドプッシュ一覧リクエストクラス
 *
 * @hide
 */
internal class InsidePushListRequest
/**
 * コンストラクタ
 *
 * @param context コンテキスト
 * @param mInsidePushId インサイドプッシュID
 */
(context: Context, private val mInsidePushId: String) : BaseRequest(context) {

    /**
     * インサイドプッシュ一覧取得APIリクエスト処理
     *
     * @return 取得結果([RequestData])
     */
    fun startApiRequest(): RequestData? {
        try {
            // 事前準備
            prepare()

            // インサイドプッシュS3リクエスト
            if (!AppMeta.isS3AuthDisuse(appContext)) {
                // When checkS3AccessKeyExpiration returns false, an AppAuthRequest is tried, and
                // if that also fails the method returns null before any network call.
                if (!checkS3AccessKeyExpiration() && !AppAuthRequest(appContext).isRequestSucceeded()) {
                    return null
                }
                LogUtil.logInfo("[PPInsidePushListRequest] S3認証する")
                // S3ヘッダ設定
                setHeader()
            } else {
                LogUtil.logInfo("[PPInsidePushListRequest] S3認証しない")
            }

            // Starts empty, so a null or empty response leaves status_code absent and the result
            // null.
            var responseMap = HashMap<String, String>()

            LogUtil.logDebug("[PPInsidePushListRequest] サーバ処理開始【インサイドプッシュ】")
            // If networkManager is null, the safe call gives a null response, which is handled
            // like an empty body.
            val response = networkManager
                ?.requestWithURL(headers, null, url, null)
            LogUtil.logDebug("[PPInsidePushListRequest] サーバ処理終了【インサイドプッシュ】: $response")

            // 成功時
            if (!TextUtils.isEmpty(response)) {
                val json = JSONObject(response!!)
                LogUtil.logDebug("[PPInsidePushListRequest] json:" + json.toString(2))
                // Later steps read the flattened keys status_code, tags, data and created from
                // this map.
                responseMap = JsonParser.flattenJsonObject(json)
                LogUtil.logDebug("[PPInsidePushListRequest] responseMap:$responseMap")
            }

            LogUtil.logDebug("[PPInsidePushListRequest] parseJson complete: " + responseMap.size + "件")
            // The default of 0 sends a missing or non-numeric status_code to the non-2000 branch;
            // for example "2000" parses and is accepted, while "20a0" logs a parse error, stays 0
            // and returns null.
            var errorCode = 0
            if (!TextUtils.isEmpty(responseMap["status_code"])) {
                try {
                    errorCode = Integer.parseInt(responseMap["status_code"]!!)
                } catch (e: NumberFormatException) {
                    LogUtil.logError(
                        "[PPInsidePushListRequest]startApiRequest can not parse status code.",
                        e
                    )
                }

            }

            // ステータスコードが2000の時はインサイドプッシュ一覧を解析
            return if (errorCode == 2000) {
                this.parseInsidePushList(responseMap)
            } else {
                LogUtil.logDebug("[PPInsidePushListRequest] ステータスコードが2000以外: $errorCode")
                null
            }
        } catch (e: ParseException) {
            LogUtil.logException("[PPInsidePushListRequest][startApiRequest] : " + e.message, e)
        } catch (e: JSONException) {
            LogUtil.logException("[PPInsidePushListRequest][startApiRequest] : " + e.message, e)
        } catch (e: NullPointerException) {
            // Unlike parse and JSON failures, which are only logged, this handler and the general
            // Exception handler also write an error log through LogCreateHandler.
            LogUtil.logException("[PPInsidePushListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.fromThrowable(e)
            )
        } catch (e: Exception) {
            LogUtil.logException("[PPInsidePushListRequest][startApiRequest] : " + e.message, e)
            LogCreateHandler.createErrorLog(
                appContext,
                ExceptionConverter.fromThrowable(e)
            )
        }

        return null
    }

    /**
     * 事前準備
     */
    override fun prepare() {
        // URL設定
        if (authKey == null) {
            // No URL is set here, and the request continues with whatever url returns.
            LogUtil.logInfo("[PPInsidePushListRequest][setUrl] auth key is null")
        } else {
            // The URL combines authKey, the inside-push ID, the list file path and appId, and is
            // built only when authKey is non-null.
            url = NetworkParamsEditor.getInsidePushUrl(
                authKey!!, mInsidePushId,
                INSIDE_PUSH_LIST_PATH, appId
            )
            LogUtil.logInfo("[PPInsidePushListRequest][setUrl] url: " + url)
        }
    }

    /**
     * 後処理
     */
    override fun cleanup() {
        // nothing
    }

    /**
     * ヘッダ設定
     */
    override fun setHeader() {
        LogUtil.logInfo("[PPInsidePushListRequest][setHeader] endpoint : " + url)
        // Signs with the current url, so if authKey was null the signature uses whatever url
        // already held.
        setAws4S3AccessToken(url, appId)
    }

    /**
     * インサイドプッシュ一覧の取得
     *
     * @param responseMap インサイドプッシュ一覧
     * @return インサイドプッシュ一覧の取得情報
     */
    private fun parseInsidePushList(responseMap: HashMap<String, String>): RequestData? {
        var requestData: RequestData? = null
        try {
            // インサイドプッシュタグ解析
            val tag = responseMap["tags"]
            var tagMap: HashMap<String, String>? = null
            if (tag != null) {
                tagMap = GeoAreaUtil.parseTagMap(tag)
            }

            // インサイドプッシュ一覧解析
            val data = responseMap["data"]
            var list: List<GeoAreaEntity>? = null
            // The list is parsed only when both tags and data are present; otherwise bodies stays
            // null, but a RequestData is still returned.
            if (data != null && tagMap != null) {
                list = GeoAreaUtil.parseGeoAreaList(data, tagMap)
            }
            LogUtil.logInfo("[PPInsidePushListRequest][getInsidePushListData] tagMap : $tagMap")

            // リクエストデータの設定
            requestData = RequestData()
            // endpoint carries the requested inside-push ID, and authKey carries the response's
            // created value.
            requestData.endpoint = mInsidePushId
            requestData.authKey = responseMap["created"]
            requestData.bodies = list
        } catch (e: Exception) {
            // An exception from the tag or list parsing is logged and leaves requestData null, so
            // the caller gets null.
            LogUtil.logException(
                "[PPInsidePushListRequest][getInsidePushListData] : " + e.message,
                e
            )
        }

        return requestData
    }

    // Holds the file name that getInsidePushUrl appends when building the request URL.
    companion object {

        /**
         * インサイドプッシュ一覧取得リクエストファイルパス
         */
        private const val INSIDE_PUSH_LIST_PATH = "inside_condition_list.json.gz"
    }

}
