/*
 * Downloads an S3-style object listing page by page, parses its XML and stores the entries in the
 * local S3 list table. fetchS3List signs the headers unless S3 auth is turned off, requests url
 * and passes the XML to setS3ListData. When a page is truncated, setS3ListData clears headers and
 * uses requestNextPage to point url and continuationToken at the next page. It then calls
 * fetchS3List again, so the pages are handled in one nested call chain. Only the first page
 * empties the table.
 */
package jp.evvetro.android.request

import android.content.Context
import android.text.TextUtils
import android.util.Xml
import java.io.StringReader
import jp.evvetro.android.beacon.db.S3ListDataBaseOperator
import jp.evvetro.android.data.entity.S3Content
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil
import org.xmlpull.v1.XmlPullParser

/**
 * S3リスト取得
 *
 */
class S3ListDataRequest(context: Context) :
    BaseRequest(context) {
    /**
     * Token of the page being requested. setHeader passes it to the signing call, so it must match
     * the token in url.
     */
    private var continuationToken: String? = null

    /**
     * [XMLデータからタグ値を取得する]
     */
    private fun getXmlTextValue(parser: XmlPullParser): String? {
        // Advances to the element's text, or to its end tag when the element is empty. In that
        // case the parser has no text and null is returned, and the caller's loop continues from
        // where this left the parser.
        try {
            var eventType: Int
            do {
                eventType = parser.next()
            } while (XmlPullParser.TEXT != eventType && XmlPullParser.END_TAG != eventType)
            return parser.text
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.logInfo("[PPS3ListDataRequest][getXmlTextValue] XmlPullParser エラー: " + e.localizedMessage)
        }
        return null
    }

    private fun setS3ListData(s: String, isFirst: Boolean): Boolean {

        LogUtil.logInfo("[PPS3ListDataRequest][setS3ListData] String: $s, isFirst: $isFirst")
        try {
            //XMLパーサ
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(s))

            val s3Contentlist: MutableList<S3Content> = mutableListOf()
            var s3Content: S3Content? = null

            // Only the last NextContinuationToken and IsTruncated found in the document are kept.
            var ContinuationToken: String? = null
            var IsTruncated: Boolean = false

            var eventType = parser.eventType
            while (XmlPullParser.END_DOCUMENT != eventType) {
                val name = parser.name
                when (eventType) {
                    // Contents opens a new entry. Key, LastModified and Size fill it only while
                    // one is open, so such values outside a Contents element are ignored.
                    XmlPullParser.START_TAG -> when (name) {
                        "NextContinuationToken" -> ContinuationToken = getXmlTextValue(parser)
                        "IsTruncated" -> IsTruncated = getXmlTextValue(parser)?.toBoolean() ?: false
                        "Contents" -> s3Content = S3Content()
                        "Key" -> getXmlTextValue(parser)?.let { text ->
                            s3Content?.let { s3c ->
                                s3c.s3Key = text
                            }
                        }
                        "LastModified" -> getXmlTextValue(parser)?.let { text ->
                            s3Content?.let { s3c ->
                                s3c.fileLastModified = text
                            }
                        }
                        "Size" -> getXmlTextValue(parser)?.let { text ->
                            s3Content?.let { s3c ->
                                s3c.fileSize = text
                            }
                        }
                    }
                    // An entry is kept only if it has a key without notice/ in it; either way the
                    // open entry is closed.
                    XmlPullParser.END_TAG -> if ("Contents" == name) {
                        // notice/ 配下のデータは保存しない
                        val key = s3Content?.s3Key
                        if (s3Content != null && key != null && !key.contains("notice/")) {
                            s3Contentlist.add(s3Content)
                            LogUtil.logInfo("[PPS3ListDataRequest][setS3ListData] s3Data key : " + s3Content.s3Key)
                            LogUtil.logInfo("[PPS3ListDataRequest][setS3ListData] s3Data LastModified : " + s3Content.fileLastModified)
                            LogUtil.logInfo("[PPS3ListDataRequest][setS3ListData] s3Data size : " + s3Content.fileSize)
                        } else {
                            LogUtil.logInfo("[PPS3ListDataRequest][setS3ListData] s3Data null. or noticeデータ")
                        }
                        s3Content = null
                    }
                }
                eventType = parser.next()
            }

            //S3List DB存在確認
            if (isFirst) {
                // Only the first page clears the table, so later pages add to the earlier rows. A
                // failed delete stops before anything is saved.
                if (S3ListDataBaseOperator.isTableExists(context)) {
                    if (!S3ListDataBaseOperator.deleteAll(context)) return false
                }
            }

            //S3List DB保存
            val result: Boolean = S3ListDataBaseOperator.registerData(context, s3Contentlist)
            LogUtil.logInfo("[PPS3ListDataRequest][setS3ListData] S3List DB保存 PPS3ListRequest end result:$result")
            // A failed save returns here, so no further pages are fetched.
            if (!result) {
                LogUtil.logInfo("[PPS3ListDataRequest][setS3ListData] S3List DB保存失敗")
                return false
            }

            //S3リスト取得　再帰処理
            if (IsTruncated) {
                LogUtil.logInfo("[PPS3ListDataRequest][setS3ListData] S3List取得 再帰処理")

                //S3リスト取得開始
                // 前の設定でAuthorizationがあるから初期化.
                headers = ArrayList()

                // headers was reset just above because it still held the previous page's
                // Authorization; fetchS3List signs again for the new url and token. The nested
                // call's result is not checked.
                requestNextPage(ContinuationToken)
                if (authKey != null) fetchS3List(false)
            }
        } catch (e: Exception) {
            //エラー処理
            LogUtil.logInfo("XmlPullParserSample catch")
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * [次ページ取得用のURL設定]
     */
    private fun requestNextPage(continuationToken: String?) {
        //値がないときにリクエストスキップ
        if (authKey == null) {
            LogUtil.logEvent(
                "PPS3ListDataRequest",
                "auth key is null",
                ""
            )
            return
        }
        url = NetworkParamsEditor.getS3ListUrl(authKey!!, continuationToken)
        this.continuationToken = continuationToken
    }

    /**
     * S3リスト取得
     *
     */
    fun fetchS3List(isFirst: Boolean): Boolean {

        LogUtil.logInfo("[PPS3ListDataRequest] S3リスト取得開始")
        // When S3 auth is in use, a valid access key is needed, or else AppAuthRequest must
        // succeed in getting one. Only then is Authorization added.
        if (!AppMeta.isS3AuthDisuse(context)) {
            if (!checkS3AccessKeyExpiration() && !AppAuthRequest(context).isRequestSucceeded()) {
                // S3AccessKeyが無効 且つ Api/AppAuthでもアクセスキーの取得に失敗した場合は処理を諦めてfalseで終了
                return false
            }
            LogUtil.logInfo("[PPS3ListDataRequest] S3認証する")
            setHeader() // Authorization設定
        }else{
            LogUtil.logInfo("[PPS3ListDataRequest] S3認証しない")
        }

        try {
            LogUtil.logDebug("[PPS3ListDataRequest] サーバ処理開始【S3 List】: $url")
            val response =
                networkManager?.requestWithURL(headers, null, url, null)
            LogUtil.logDebug("[PPS3ListDataRequest] サーバ処理終了【S3 List】: $response")

            // A null or empty response ends with false.
            if (TextUtils.isEmpty(response)) {
                return false
            }

            //データパース処理
            if (setS3ListData(response!!, isFirst)) {
                LogUtil.logInfo("[PPS3ListDataRequest] S3Listデータパース処理&DB保存終了")
            }else{
                LogUtil.logInfo("[PPS3ListDataRequest] S3Listデータパース処理 or DB保存失敗")
            }
            // A non-empty reply gives true even when parsing or saving failed; that outcome is
            // only logged.
            return true

        } catch (e: Exception) {
            // Exceptions from the network call or parsing create an error log and end in false.
            LogCreateHandler.createErrorLog(
                context,
                ExceptionConverter.fromThrowable(e)
            )
        }
        return false;
    }

    /**
     * Nothing to prepare: url is set through setS3ListUrl or requestNextPage instead.
     */
    override fun prepare() {}

    override fun cleanup() {}

    /**
     * [ヘッダーの設定]
     */
    override fun setHeader() {
        // Signs with the current url and continuationToken, so both must be updated before this
        // runs.
        setAws4S3ListAccessToken(url, continuationToken)
    }

    /**
     * set S3 List Url
     */
    fun setS3ListUrl(s3ListUrl: String) {
        url = s3ListUrl
    }
}
