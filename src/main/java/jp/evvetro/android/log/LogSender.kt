package jp.evvetro.android.log

import android.content.Context
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.beacon.db.ErrorLogDataBaseOperator
import jp.evvetro.android.beacon.db.SendLogOperator
import jp.evvetro.android.data.entity.SendLogData
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.HttpUtil
import jp.evvetro.android.util.LogUtil
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * ログデータの送信を行う
 */
object LogSender {
    /**
     * リクエストを生成し送信する
     *
     * @param logData ログデータ
     * @return 送信成否
     */
    private fun postData(context: Context, logData: String): Boolean {

        LogUtil.logInfo("[PPLogSender][postData] PPLog POST送信開始")
        var request: Request? = null
        var response: Response? = null
        try {
            val url = URL(NetworkParamsEditor.getLogUrl(context))
            LogUtil.logInfo("[PPLogSender][postData] log url : $url")

            // Connect and read each time out after 65 seconds. A new client is built on every
            // call.
            val client = OkHttpClient.Builder()
                .connectTimeout(
                    65000L,
                    TimeUnit.MILLISECONDS
                )
                .readTimeout(65000L, TimeUnit.MILLISECONDS)
                .build()
            val body = RequestBody.create(
                MediaType.parse("text/plain; charset=utf-8"), logData
            )
            val builder = Request.Builder()
            HttpUtil.setUserAgentHeader(context, builder)
            request = builder
                .url(url)
                .post(body)
                .build()
            response = client.newCall(request).execute()

            LogUtil.logInfo("[PPLogSender][postData] response isSuccessful: " + response.isSuccessful)
            LogUtil.logInfo("[PPLogSender][postData] response code: " + response.code())
            // True only for a 2xx status. Any thrown exception falls through to false.
            return response.isSuccessful
        } catch (e: UnknownHostException) {
            LogUtil.logException("[PPLogSender][postData] : " + e.message,e)
        } catch (e: IOException) {
            LogUtil.logException("[PPLogSender][postData] : " + e.message,e)
        } catch (e: Exception) {
            LogUtil.logException("[PPLogSender][postData] : " + e.message,e)
        } finally {
            // request is still null if building the URL or request threw. The response is closed
            // here on every path.
            try {
                LogUtil.logRequest(request, response, logData, null)
                if (null != response) response.close()
            } catch (e2: Exception) {
                LogUtil.logException("[PPLogSender][postData] : " + e2.message,e2)
            }
        }
        return false
    }

    /**
     * ログリストの取得と取得したログを送信する.
     *
     * @param logType ログ種別
     * @return 送信したログのログIDリスト, 送信しなかったログIDリスト
     */
    fun sendLogList(context: Context, logList: List<SendLogData>, logType: String?): SendResult? {
        // An empty list returns null rather than an empty SendResult.
        if (logList.isEmpty()) {
            return null
        }
        LogUtil.logInfo("[PPLogSender][sendLogList] logType : $logType")

        // 分割POST処理準備
        var sendLogStringBuilder = StringBuilder()
        val idArrayList: MutableList<List<Long>> =
            ArrayList()
        var dataList: MutableList<String> = ArrayList()
        var logIdList = ArrayList<Long>()
        var tmpLogData: String?
        for (logDt in logList) {
            // The id is added even when url is empty, so such entries are deleted along with their
            // chunk without ever being sent.
            logIdList.add(logDt.id.toLong())
            tmpLogData = logDt.sendLog
            LogUtil.logInfo("[PPLogSender][sendLogList] id: " + logDt.id + ", url: " + tmpLogData)
            if (!tmpLogData.isNullOrEmpty()) {
                // 1文字目は"?"のため、先頭を削除して追加
                sendLogStringBuilder.append(tmpLogData.substring(1)).append("\n")
            }
            // A chunk closes only after it exceeds 102400 characters, so it can overshoot by one
            // entry. Example: three entries each adding 60000 characters reach 120000 after two,
            // so ids 1 and 2 form a chunk and id 3 goes into the final one.
            if (sendLogStringBuilder.length > 102400) {
                dataList.add(sendLogStringBuilder.toString())
                idArrayList.add(logIdList)
                logIdList = ArrayList()
                sendLogStringBuilder = StringBuilder()
            }
        }
        // 最後のログデータ追加
        if (sendLogStringBuilder.isNotEmpty() && 0 < logIdList.size) {
            dataList.add(sendLogStringBuilder.toString())

            idArrayList.add(logIdList)
        }
        LogUtil.logInfo("[PPLogSender][sendLogList] idArrayList size: " + idArrayList.size + ", dataList size: " + dataList.size)
        val sendSuccessList = ArrayList<Long>()
        val sendFailureList = ArrayList<Long>()
        var isSendResult = false
        var sendSize = 0
        for (i in dataList.indices) {
            // ログデータ
            val dat = dataList[i]
            LogUtil.logInfo("[PPLogSender][sendLogList] SEND_LOG_DATA[ $i ] : $dat")
            LogUtil.logInfo("[PPLogSender][sendLogList] SEND_LOG_DATA[ $i ] size: " + dat.length)
            // ログ送信
            isSendResult = postData(context, dat)
            LogUtil.logInfo("[PPLogSender][sendLogList] isSendResult:$isSendResult")
            // Sending stops at the first failed chunk. Its ids go to the failure list, while later
            // chunks' ids are in neither list and stay in the database.
            if (!isSendResult) {
                // 送信失敗時は以降のログ送信処理対象外とする
                sendFailureList.addAll(idArrayList[i])
                break
            }
            val idList = idArrayList[i]
            sendSuccessList.addAll(idList)

            sendSize += dat.length
            // Ids are deleted right after their own chunk succeeds, so a later failure leaves
            // earlier chunks already removed.
            if ("ppm2_error" == logType) {
                // エラーログDBから削除
                LogUtil.logInfo("[PPLogSender][sendLogList] エラーログDBから削除: " + idList.size)
                for (id in idList) {
                    ErrorLogDataBaseOperator.deleteErrorLogDataWithId(context, id)
                }
            } else {
                LogUtil.logInfo("[PPLogSender][sendLogList] 送信ログDBから削除: " + idList.size)
                for (id in idList) {
                    SendLogOperator.deleteSendLogDataById(context, id)
                }
            }
            // テスト用ログ送信結果の記録
            if (AppMeta.isDebugSendLogHistory(context) && 1 < dataList.size) {
                LogUtil.logInfo("[PPLogSender][sendLogList] 分割送信成功サイズ: " + dat.length)
                LogsSharedPreferences
                    .setSendLogSizeHistory(
                        context,
                        dat.length,
                        0,
                        logType,
                        !isSendResult,
                        false,
                        true
                    )
            }
        }

        LogUtil.logInfo("[PPLogSender][sendLogList] 送信サイズ: $sendSize")
        LogUtil.logInfo("[PPLogSender][sendLogList] 送信成功ログ数: " + sendSuccessList.size)
        LogUtil.logInfo("[PPLogSender][sendLogList] 送信失敗ログ数: " + sendFailureList.size)
        // テスト用ログ送信結果の記録
        if (AppMeta.isDebugSendLogHistory(context)) {
            var totalSize = 0
            for (dat in dataList) {
                totalSize += dat.length
            }
            // Example: chunks of 102500 and 3000 characters where the first fails give sendSize 0
            // and unsentSize 105500.
            val unsentSize = totalSize - sendSize
            LogUtil.logInfo("[PPLogSender][sendLogList] 未送信サイズ: $unsentSize")

            LogsSharedPreferences
                .setSendLogSizeHistory(
                    context,
                    sendSize,
                    unsentSize,
                    logType,
                    !isSendResult,
                    false,
                    false
                )
        }
        // "true" only if the last attempted chunk succeeded. It is also "false" when no chunk was
        // built.
        return SendResult(
            sendSuccessList,
            sendFailureList,
            if (isSendResult) "true" else "false"
        )
    }
}
