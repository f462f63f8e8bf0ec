/*
 * Sends GET or POST requests through OkHttp and returns the response body as a string. executeGet
 * and executePost both call one private execute method. It builds the request, runs it
 * synchronously and reads the body, unpacking gzip for .json.gz GET URLs. On success it records
 * the server Date header in the instance state read by getServerTime. A non-2xx response instead
 * becomes a small JSON string holding the status code and message, and every path logs the request
 * and closes the response in the finally block.
 */
package jp.evvetro.android.network

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.util.HttpUtil
import jp.evvetro.android.util.LogUtil
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/**
 * HTTP (Get, Post)リクエストを投げる
 *
 */
class RequestExecutorOkHttp {

    companion object

    // サーバから返されたDateヘッダの値を管理(Date.getTime())
    private var mHeaderServerTime: Long = 0

    /**
     * Returns the Date-header time kept by execute. It stays 0 until a successful response carries
     * a positive parsed date, and it keeps an older value when a later response has no date.
     */
    fun getServerTime(): Long {
        return mHeaderServerTime
    }

    /**
     * HTTP POSTリクエストを行う。
     *
     * @param bodyParams POST本体
     * @param requestUrl リクエストURL
     * @return JSONObjectの文字列
     */
    fun executePost(context: Context, bodyParams: ArrayList<String>, requestUrl: String): String? {
        LogUtil.logInfo("[PPRequestExecutorOkHttp][startExecutePost] HTTP POST execute(OkHttp)")

        // Passes no headers and no modifiedKey, so a POST never stores a Last-Modified time.
        return execute(context, null, bodyParams, requestUrl, "POST", null)
    }

    /**
     * HTTP GETリクエストを行う。
     *
     * @param httpRequestHeadders HTTPリクエストヘッダー
     * @param requestUrl リクエストURL
     * @param modifiedKey Last-Modifiedをセットする際のキー
     * @return JSONObjectの文字列
     */
    fun executeGet(context: Context, httpRequestHeadders: ArrayList<Pair<String, String>>?, requestUrl: String, modifiedKey: String?): String? {
        LogUtil.logInfo("[PPRequestExecutorOkHttp][startExecuteGet] HTTP GET execute(OkHttp)")

        // bodyData is null here; execute only reads it on the POST branch and in the final log.
        return execute(context, httpRequestHeadders, null, requestUrl, "GET", modifiedKey)
    }

    private fun execute(context: Context, httpRequestHeaders: ArrayList<Pair<String, String>>?, bodyData: ArrayList<String>?, requestUrl: String, method: String, modifiedKey: String?): String? {
        // Starts as an empty string, so when an UnknownHostException or a non-IO exception is
        // caught, the caller gets "" rather than null.
        var result: String? = ""

        var response: Response? = null
        var request: Request? = null

        try {
            LogUtil.logInfo("[PPRequestExecutorOkHttp][startExecute] requestUrl(OkHttp):$requestUrl")

            val connectionUrl = URL(requestUrl)

            // Builds a new client on every call, with 60-second connect and read timeouts. Because
            // the call runs synchronously, the calling thread can wait that long.
            val client = OkHttpClient.Builder()
                    .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                    .readTimeout(60000L, TimeUnit.MILLISECONDS)
                    .build()

            var requestBuilder: Request.Builder? = null

            // Any method other than GET, compared case-insensitively, takes the POST branch.
            if (method.equals("GET", ignoreCase = true)) {
                // GET リクエスト処理

                LogUtil.logInfo("[PPRequestExecutorOkHttp][startExecute] GET 接続開始(OkHttp)")

                requestBuilder = Request.Builder()

                // headerSettings
                if (httpRequestHeaders != null) {
                    for (i in httpRequestHeaders.indices) {
                        val pair = httpRequestHeaders[i] as Pair<String, String>
                        val headerName = pair.first
                        val headerValue = pair.second
                        // The trim with it <= ' ' strips leading and trailing spaces and control
                        // characters from each value. Names are added as given, and addHeader
                        // keeps duplicates rather than replacing them.
                        requestBuilder.addHeader(headerName, headerValue.trim { it <= ' ' })
                    }
                }
                // Called after the caller's headers have been added to the builder.
                HttpUtil.setUserAgentHeader(context, requestBuilder)

                request = requestBuilder.url(connectionUrl).build()

            } else {
                // POST リクエスト処理

                LogUtil.logInfo("[PPRequestExecutorOkHttp][startExecute] POST 接続開始(OkHttp)")

                val JSON = MediaType.parse("application/json; charset=utf-8")
                var body: RequestBody? = null

                if (bodyData != null) {
                    for (postData in bodyData) {
                        // Each entry replaces the previous body, so with ["a","b"] only "b" is
                        // sent, as UTF-8 JSON.
                        body = RequestBody.create(JSON, postData)
                    }
                }

                requestBuilder = Request.Builder()
                HttpUtil.setUserAgentHeader(context, requestBuilder)
                request = requestBuilder.url(connectionUrl).post(body!!).build()
            }

            response = client.newCall(request!!).execute()

            LogUtil.logInfo("[PPRequestExecutorOkHttp][startExecute] GET/POST statusCode(OkHttp): " + response!!.code())

            // isSuccessful is true for codes 200 to 299; any other code goes to the JSON error
            // branch.
            if (response!!.isSuccessful) {
                var response_headers = response!!.headers()

                // Date.parse gives epoch milliseconds. A missing header yields 0, which the check
                // below does not store.
                val serverTime = response_headers["date"]?.let { Date.parse(it) } ?: 0L
                LogUtil.logInfo("[PPRequestExecutorOkHttp][startExecute] mHeaderServerTime(OkHttp):$serverTime")
                if (0 < serverTime) {
                    mHeaderServerTime = serverTime
                }

                var inputStream = response!!.body()!!.byteStream()

                // GETで.json.gzを取得した場合はGZIPを展開して読み込む
                if (request.method().equals("GET", ignoreCase = true) && requestUrl.contains(".json.gz")) {
                    // The check uses the built request's method and a plain substring test, so a
                    // GET to a URL containing data.json.gz?v=2 is unzipped too.
                    val gis = GZIPInputStream(inputStream)
                    inputStream = gis
                }

                val bf = BufferedReader(InputStreamReader(inputStream, "utf-8"))

                // readLine drops line terminators, so a multi-line body is joined with no
                // separator.
                val strBuilder = StringBuffer()
                var line: String? = null

                // 1行ごとの読み込み
                while ((bf.readLine()).also { line = it } != null) {
                    // StringBufferオブジェクトに追加
                    strBuilder.append(line)
                }

                // 戻り値をStringに変換
                result = strBuilder.toString()
                LogUtil.logInfo("[PPRequestExecutorOkHttp][startExecute] result(OkHttp) : ${LogUtil.maskCredentials(result)}")

                // Last-Modifiedを保持する（リクエスト登録時）
                if (TextUtils.isEmpty(modifiedKey).not()) {
                    // Runs only on success with a non-empty key: the Last-Modified header is
                    // parsed to epoch milliseconds and saved under that key.
                    val modifiedTime = Date.parse(response_headers["last-modified"])
                    LogsSharedPreferences.setModifiedTime(context, modifiedKey!!, modifiedTime)
                }

            } else {
                var errormsg = ""

                // Error Message Get
                errormsg = response!!.message() ?: ""
                val jsonObject = JSONObject()
                jsonObject.put("status_code", response!!.code())
                jsonObject.put("message", errormsg)
                // For example, a 404 with message "Not Found" returns
                // {"status_code":404,"message":"Not Found"}.
                result = jsonObject.toString()
            }

        } catch (e: UnknownHostException) {
            // UnknownHostException extends IOException, so this clause must come before the next
            // one. The exception is logged and swallowed, leaving result empty.
            LogUtil.logException("[PPRequestExecutorOkHttp][startExecute] : " + e.message, e)
        } catch (e: IOException) {
            LogUtil.logException("[PPRequestExecutorOkHttp][startExecute] : " + e.message, e)
            // Other I/O failures propagate to the caller after the finally block has logged and
            // closed the response.
            throw e
        } catch (e: Exception) {
            LogUtil.logException("[PPRequestExecutorOkHttp][startExecute] : " + e.message, e)
        } finally {
            // リクエストのログを出力し、レスポンスを閉じる
            LogUtil.logRequest(request, response, bodyData?.let { TextUtils.join(",", bodyData) }, result)

            // Close failures are only logged, so they do not replace the result or the exception
            // already in flight.
            if (response != null) {
                try {
                    response!!.close()
                } catch (e: Exception) {
                    LogUtil.logException("[PPRequestExecutorOkHttp][startExecute] : " + e.message, e)
                }
            }
        }
        return result
    }
}
