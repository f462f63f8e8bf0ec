/*
 * Keeps one shared FcmManager that sends upstream FCM requests of three types (beacon auth, user
 * info, notice list), tracks each request until its response arrives, and also reacts to topic
 * pushes and geo inside pushes sent by the server. Each request method sends a RemoteMessage with
 * a fresh 32-character id, records it in sendMsgMap and starts a 3-second Timer. On each tick,
 * ResendTask resends any request that has had no reply for more than 9 seconds, under a new id,
 * and drops it after two resends. onMessageReceived rebuilds paged responses in divResponseMap,
 * takes the matching entry out of sendMsgMap and posts the handling to a worker thread. The
 * manager's own monitor guards sendMsgMap, divResponseMap and the timer fields, and the timer
 * thread takes that same monitor; notifiedMap keeps pushed notices with the same id from being
 * shown twice within a minute.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.constants.NotificationConstants
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.notification.fcm.FirebaseAppManager
import jp.evvetro.android.notification.task.TimeNotificationTask
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.StringUtil
import jp.evvetro.android.util.UserInputUtil
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.appconfig.NotificationPreferences
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import org.json.JSONObject
import java.io.IOException
import java.security.SecureRandom
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * FCMメッセージ送受信管理
 */
class FcmManager private constructor(mContext: Context) {

    /**
     * マネージャーの取得とメッセージIDの生成
     */
    companion object ManagerProvider {
        /**
         * FCMメッセージ送受信管理
         */
        private var instance: FcmManager? = null

        /**
         * FirebaseのSenderId
         */
        private val senderId = NotificationConstants.senderId + "@gcm.googleapis.com"

        /**
         * Firebase Topic Messaging TopicPrefix
         */
        private val topicPrefix = "/topics/" + NotificationConstants.senderId + "_"

        /**
         * 同期化用オブジェクト
         */
        private val lock = Any()

        /**
         * ユニークIDの作成
         * リクエストのメッセージIDに使用します.
         *
         * @param length 生成する文字列の長さ
         * @return 作成したユニークID文字列
         */
        private fun generateId(length: Int): String {
            // Builds the id one character at a time: each step draws an index in 0 until
            // characters.length from SecureRandom and appends the character at that index. A
            // length of 32 therefore yields 32 characters from this set, and a length of 0 or less
            // returns an empty string.
            val characters = "0123456789abcdefghizklmnopqrstuvwxyz"
            val resultBuilder = StringBuilder()
            for (i in 0 until length) {
                val pr = SecureRandom().nextInt(characters.length)
                val ch = characters.substring(pr, pr + 1)
                resultBuilder.append(ch)
            }
            return resultBuilder.toString()
        }

        /**
         * マネージャーの取得
         *
         * @return マネージャーインスタンス
         */
        @Synchronized
        fun getManager(context: Context): FcmManager {
            // 同期化
            synchronized(lock) {
                // Only the first call constructs the instance. Every later call keeps that
                // instance and replaces its context with the one passed in, so every later send
                // and handler uses the context of whichever caller came last.
                if (instance == null) {
                    // マネージャー生成
                    instance =
                        FcmManager(
                            context
                        )
                } else {
                    // コンテキスト更新
                    instance!!.context = context
                }
                return instance!!
            }
        }
    }

    /**
     * 送信要求情報再送タイミング確認タイマー
     */
    private var timer: Timer? = null

    /**
     * FcmManager#リトライ用タイマータスク
     */
    private var resendTask: ResendTask? = null

    /**
     * アプリケーションコンテキスト
     */
    private var context: Context = mContext

    /**
     * 送信済みメッセージ
     * <String, HashMap<String, Any>>
     * String       :   メッセージID
     * HashMap      :   送信情報
     *      "requestMessage"    RemoteMessage  FCMリクエストメッセージ
     *      "timestamp"         Date           送信時刻
     *      "sendCount"         Int            再送回数
     *      "rssi"              Int            RSSI(ビーコン認証時)
     *      "notificationList"  通知リスト(ユーザー情報取得時)
     *      "tagInfo"           タグデータ
     */
    private val sendMsgMap = HashMap<String, HashMap<String, Any>>()

    /**
     * FCMレスポンスメッセージ分割受信保存Map
     */
    private val divResponseMap = HashMap<String, HashMap<Int, String>>()

    /**
     * 通知済み情報保存用Map
     * 通知済み情報<監視キーID：通知受信時間>
     */
    private var notifiedMap: NotifiedMap<String, Long>? = null

    /**
     * 通知済みMap用クラス(最大100件)
     *
     * @param <K> key
     * @param <V> value
     */
    private class NotifiedMap<K, V> : LinkedHashMap<K, V>() {
        /**
         * These overrides only delegate to LinkedHashMap; the size limit comes from
         * removeEldestEntry below.
         */
        override val size: Int
            get() = super.size

        override val keys: MutableSet<K>
            get() = super.keys

        override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
            get() = super.entries

        override val values: MutableCollection<V>
            get() = super.values

        /**
         * Uses the default insertion order. Once a put makes the size 101, returning true evicts
         * the oldest inserted key, so the map never holds more than 100 monitor keys. Putting an
         * existing key again updates its time but does not move its position.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
            return this.size > 100
        }
    }

    /**
     * 送信要求情報再送タイミング確認タスク
     * FcmManager#startTimerメソッドで起動されるタイマータスククラスです。
     */
    private class ResendTask (private val owner: FcmManager) : TimerTask() {
        /**
         * サービス内で管理している取得中のリクエスト情報を取得して、
         * 一定時間（9秒超）待ってもレスポンスがないリクエストを再送するクラスです。
         * 2回再送要求をしても送信できなかった場合、そのリクエストは削除します。
         */
        override fun run() {
            // Runs on the Timer's daemon thread every 3 seconds. The whole check holds the owner's
            // monitor, which is the same lock taken by the manager's @Synchronized methods and
            // synchronized(this) blocks. So sends, responses and resends never change sendMsgMap
            // or divResponseMap at the same moment as this check.
            try {
                // 再送信チェック
                synchronized(owner) {
                if (owner.sendMsgMap.size > 0) {
                    // HashMapから現在とっているリクエストの一覧を取得する
                    val messageList: ArrayList<String> = ArrayList<String>(owner.sendMsgMap.keys)

                    // 送信リスト情報の再送、時間切れチェック
                    LogUtil.logInfo("[PPFcmManager]レスポンスを待ちmessageID数:" + messageList.size)
                    // Loops over a copy of the keys because the loop removes entries and
                    // resendRequest adds new ones. The containsKey check skips ids that are
                    // already gone.
                    for (messageId in messageList) {
                        // 送信済みリストの検索
                        if (owner.sendMsgMap.containsKey(messageId)) {
                            // 送信済みリストの取得
                            val hmSendMsg = owner.sendMsgMap[messageId]
                            // 現在のタイムスタンプを生成
                            val nowDate = Date()
                            // 送信タイムスタンプの取得
                            val orgDate = hmSendMsg!!["timestamp"] as Date?
                            // 現在時刻と, 要求時刻の差を計算
                            val orgTimeLong = orgDate?.time ?: 0L
                            val nowTimeLong = nowDate.time
                            // Integer division truncates to whole seconds: a request sent 9.9 s
                            // ago gives 9 and keeps waiting, while one sent 10.2 s ago gives 10
                            // and times out. With the 3-second period, a timeout is handled about
                            // 10 to 13 seconds after the send. A missing timestamp counts as time
                            // 0 and times out at once.
                            val secondDiff = (nowTimeLong - orgTimeLong) / 1000
                            LogUtil.logInfo(
                                "[PPFcmManager]messageId: " + messageId + ", " +
                                        "nowTimeLong: " + nowTimeLong + ", timestamp: " + orgDate +
                                        ", タイムスタンプ値と現在時刻のsecondDiff: " + secondDiff + " 秒"
                            )

                            // 9秒よりも時間がかかっている場合、タイムアウト処理を行う
                            if (9 < secondDiff) {
                                // 再送リクエスト回数を取得
                                var sendCount = hmSendMsg["sendCount"] as Int
                                // リストから削除
                                owner.sendMsgMap.remove(messageId)
                                // 分割データ削除
                                owner.divResponseMap.remove(messageId)

                                //再送リクエスト回数2回に到達したか判定
                                if (2 <= sendCount) {
                                    // sendCount starts at 0 and each resend stores one more. A
                                    // request is therefore resent at its first and second timeouts
                                    // and dropped at the third, for three sends in all. In both
                                    // branches, the old id's entry and any partial pages stored
                                    // under it have already been removed above.
                                    LogUtil.logWarning("[PPFcmManager]タイムアウトMessageID:" + messageId)
                                    // Only records the timeout. The handler of the dropped request
                                    // is never called, because its entry is already gone from
                                    // sendMsgMap.
                                    owner.removeStoredRequest(messageId)
                                    // When the dropped request was the last one, stopTimer cancels
                                    // this Timer and the task returns at once. A task may cancel
                                    // its own Timer; the current run simply finishes. stopTimer is
                                    // @Synchronized on the owner whose lock is already held here,
                                    // and the lock is reentrant, so the call proceeds.
                                    if (owner.sendMsgMap.size == 0) {
                                        owner.stopTimer()
                                        return
                                    }
                                } else {
                                    //  送信回数インクリメント
                                    sendCount++
                                    // リクエスト再送
                                    owner.resendRequest(hmSendMsg, sendCount, messageId)
                                }
                            }
                        }
                    }
                }
                }
            } catch (e: Exception) {
               // Exceptions are logged here rather than thrown, because an exception escaping a
               // TimerTask would end the Timer thread and stop all later checks.
               LogUtil.logException("[PPFcmManager][TimerTask] : " + e.message, e)
            }
        }
    }

    /**
     * リクエスト再送
     *
     * @param hmSendMsg メッセージ再送情報
     * @param sendCount 送信回数
     * @param messageId 再送メッセージID
     */
    private fun resendRequest(hmSendMsg: HashMap<String, Any>, sendCount: Int, messageId: String) {
        // 送信時刻の生成
        val nowDate = Date()
        // Called from ResendTask with the owner's lock held. Firebase is initialized before each
        // send, as in the request methods.
        FirebaseAppManager.instanceOfActual.initialize(context)
        // FirebaseMessagingのインスタンスを取得
        val firebaseMessaging = FirebaseMessaging.getInstance()
        // ランダムなmessageIdを生成
        val newId = generateId(32)

        // 既に送信リストに登録されているRemoteMessageの情報を取得して新しくmessageIdを生成しなおし再送
        val oldMessage = hmSendMsg["requestMessage"] as RemoteMessage
        // Only request_params and request_type are copied into the new message. It gets a new
        // 32-character id and the same 10-second TTL.
        val oldRequestParams = oldMessage.data["request_params"]
        val oldRequestType = oldMessage.data["request_type"]
        val remoteMessage = RemoteMessage.Builder(senderId)
            .setMessageId(newId)
            .addData("request_params", oldRequestParams)
            .addData("request_type", oldRequestType)
            .setTtl(10)
            .build()
        // After the send, NotificationPreferences records the old and new ids together as a pair.
        firebaseMessaging.send(remoteMessage)
        // 再送リクエスト情報の保存
        NotificationPreferences.saveFcmRetryRequestInfo(context, messageId, newId)
        // 送信済みリストに登録
        // タイムスタンプ更新
        hmSendMsg["timestamp"] = nowDate
        hmSendMsg["sendCount"] = sendCount
        hmSendMsg["requestMessage"] = remoteMessage
        // The same map object moves to the new id, so rssi, notificationList and tagInfo still
        // reach the response handler. The caller has already removed the old id, so a pending
        // request sits under one id at a time.
        sendMsgMap[newId] = hmSendMsg
        LogUtil.logInfo(
            "############ [PPFcmManager] " + oldRequestType +
                    "再送信 ########### : " + newId
        )
    }

    /**
     * 通知をすべきかチェックする
     *
     * @param keyId        監視キーID
     * @param receivedTime 通知受信時間
     * @return true：通知する / false：通知不要
     */
    private fun shouldNotify(keyId: String, receivedTime: Long): Boolean {
        // ログ出力
        LogUtil.logInfo(
            "[PPFcmManager][judgeNotifiedNotification] notifiedKey : " + keyId +
                    ", 通知受信時間 : " + DateUtil.formatMillis(receivedTime, "yyyy/MM/dd HH:mm:ss.SSS")
        )
        // A key is suppressed only when its last stored time T satisfies T <= receivedTime < T +
        // 60000. Example with T = 1,000,000 ms: a message at 1,030,000 returns false, one at
        // 1,060,000 returns true, and one with a clock reading earlier than T also returns true.
        if (notifiedMap != null && notifiedMap!!.containsKey(keyId)) {
            // 保存されている通知時間と比較
            val notifiedTime = notifiedMap!![keyId]!!
            // ログ出力
            LogUtil.logInfo(
                "[PPFcmManager][judgeNotifiedNotification] 前回通知時間 : " +
                        DateUtil.formatMillis(notifiedTime, "yyyy/MM/dd HH:mm:ss.SSS")
            )
            // 重複通知しないチェック(監視キーIDごとに1分以内)
            return !(receivedTime < notifiedTime + 60000 &&
                    receivedTime >= notifiedTime)
        } else { // 保存情報が存在しない場合はまだ通知していない情報とみなす
            LogUtil.logInfo("[PPFcmManager][judgeNotifiedNotification] 保存情報がメモリに存在しない or 未通知.")
            // A map that has not been created yet, or a key evicted after 100 newer entries, both
            // count as never notified.
            return true
        }
    }

    /**
     * リクエストタイムアウト時の情報を保存する
     *
     * @param messageId タイムアウトしたリクエストメッセージID
     */
    private fun removeStoredRequest(messageId: String?) {
        // リクエストタイムアウト時にログ情報保存
        NotificationPreferences.saveFcmTimeout(context, messageId ?: return)
    }

    /**
     * 通知済みMapに情報を追加する
     *
     * @param notifiedKey  追加監視キーID
     * @param receivedTime 通知受信時間
     */
    private fun addNotifiedEntry(notifiedKey: String, receivedTime: Long) {
        LogUtil.logInfo(
            "[PPFcmManager][addNotifiedMapList] notifiedKey : " + notifiedKey +
                    ", 通知受信時間 : " + DateUtil.formatMillis(receivedTime, "yyyy/MM/dd HH:mm:ss.SSS")
        )
        // The map is created lazily on the first notified push and lives only in memory in this
        // instance. The one-minute filter therefore starts empty after the process restarts.
        if (notifiedMap == null) {
            // 新規マップ生成
            LogUtil.logInfo("[PPFcmManager][addNotifiedMapList] 通知済み情報Map新規生成.")
            notifiedMap = NotifiedMap()
        }

        // マップへの格納
        notifiedMap!![notifiedKey] = receivedTime
        LogUtil.logInfo("[PPFcmManager][addNotifiedMapList] 通知済み情報  : $notifiedMap")
    }

    /**
     * 送信チェックタイマーを停止します
     */
    @Synchronized
    private fun stopTimer() {
        // タイマー停止
        LogUtil.logInfo("[PPFcmManager][stopTimer] 送信チェックタイマーを停止")
        LogUtil.logInfo("[PPFcmManager][stopTimer] mSendMsgMap size:" + sendMsgMap.size)
        // Cancelling and clearing both fields lets the next startTimer create a fresh Timer. A
        // cancelled Timer cannot schedule tasks again.
        if (timer != null) {
            // 送信チェックタイマー停止します
            timer!!.cancel()
            timer = null
            resendTask = null
        }
    }

    /**
     * 送信チェックタイマーを開始 リクエストの再送処理を行うタイマー処理を行います.
     */
    @Synchronized
    private fun startTimer() {
        // リクエスト管理用のタイマーが既に作成している場合は何もしないが、未作成の場合はタイマーの生成
        if (timer == null) {
            // Does nothing while a Timer already exists, so each request method can call it every
            // time.
            LogUtil.logInfo("[PPFcmManager][startTimer] 送信チェックタイマーを起動")
            // 送信チェックタイマー(3000ミリ秒間隔)を起動
            resendTask = ResendTask(this)
            // Timer(true) runs on a daemon thread. A delay of 0 makes the first check run at once,
            // and later checks follow every 3000 ms.
            timer = Timer(true)
            // 一定時間ごとに送信時刻とレスポンスの有無のチェックを行ってリクエストを管理をする
            timer!!.schedule(resendTask, 0, 3000L)
        }
    }

    /**
     * 登録IDを削除する
     */
    fun stopFcmService() {
        // Deletes the FCM token for the sender id under the messaging scope, using the Firebase
        // app from FirebaseAppManager, then clears the stored registration id. If deletion throws
        // an IOException, it is logged and the stored id is left as it was.
        try {
            val appId = NotificationConstants.senderId
            val instanceID =
                FirebaseInstanceId.getInstance(FirebaseAppManager.instanceOfActual.getFirebaseApp(context))
            instanceID.deleteToken(appId, FirebaseMessaging.INSTANCE_ID_SCOPE)
            CommonSharedPreferences.setFcmRegistrationId(context, null)
        } catch (e: IOException) {
            LogUtil.logException("[PPFcmManager][stopFcmService] : " + e.message, e)
        }
    }

    /**
     * FCMのMessageを受信時のメソッド
     *
     * @param remoteMessage 受信メッセージ(RemoteMessage)
     */
    fun onMessageReceived(remoteMessage: RemoteMessage) {
        // senderIdの取得
        val senderId = remoteMessage.from
        // The local senderId hides the companion property. Here it is the sender of the incoming
        // message, and it is compared below against the bare NotificationConstants.senderId or the
        // topic prefix.
        LogUtil.logInfo("[PPFcmManager][onMessageReceived] -----------------------------------------------")
        LogUtil.logInfo("[PPFcmManager][onMessageReceived] senderId: $senderId")

        // 受信メッセージ情報の保存
        NotificationPreferences.saveFcmResponseInfo(context, remoteMessage)

        // The response was saved above before any check, so it is recorded even when the SDK is
        // stopped or the sender is foreign.
        LogUtil.logInfo(
            "[PPFcmManager][onMessageReceived] リモート全停止フラグ : " +
                    PermissionPreferences.isRemoteStopPpsdk(context)
        )
        LogUtil.logInfo(
            "[PPFcmManager][onMessageReceived] PPSDK起動フラグ : " +
                    PermissionPreferences.isServiceStarted(context)
        )
        // Nothing beyond that save happens while remote stop is set or the service has not been
        // started.
        if (PermissionPreferences.isRemoteStopPpsdk(context) ||
            !PermissionPreferences.isServiceStarted(context)) {
            // 起動状態がfalse、または、リモート停止状態の場合
            // 何も処理しない
            LogUtil.logInfo("[PPFcmManager][onMessageReceived] PPSDK IS NOT START. or Remote All Stop.")
            return
        }

        // A sender is accepted only if it is non-empty and either equals the configured sender id
        // or begins with topicPrefix. Because && binds tighter than ||, the startsWith test runs
        // only when the id did not match.
        if (TextUtils.isEmpty(senderId) ||
            senderId != NotificationConstants.senderId && senderId?.startsWith(topicPrefix) != true) {
            // 自アプリのsenderId以外の場合は処理しない
            LogUtil.logInfo("[PPFcmManager][onMessageReceived] ppsdk senderId is null.")
            return
        }

        //---------------------------
        // 送信種別チェック
        //---------------------------
        val blResultFlags =
            arrayOf(
                "noticeList",
                "beaconAuth",
                "userInfo"
            )
        // A message with no data payload skips every branch and reaches the final log line.
        if (remoteMessage.data.isNotEmpty()) {
            // データからrequest種別とmessageIdを取得
            val messages = remoteMessage.data
            val requestType = messages["request_type"]
            val messageId = messages["message_id"]
            LogUtil.logInfo("[PPFcmManager][onMessageReceived] data: $messages")
            LogUtil.logInfo("[PPFcmManager][onMessageReceived] request_type: $requestType")
            LogUtil.logInfo("[PPFcmManager][onMessageReceived] messageId: $messageId")
            // Response branch: message_id and request_type must both be present, and the type must
            // be one of the three request types this class sends. The serverPush and insidePush
            // checks below run only when this test fails.
            if (messageId != null && requestType != null && blResultFlags.contains(requestType)) {
                // 分割がない場合は普通に処理
                // あり、かつ次回分がある場合は保存のみ
                // あり、かつ次回が無い場合は以降の処理を行う
                //---------------------------
                // response_page分割判断
                // response_page形式[分割数]-[ページ数]
                // 例：3-1, 3-2, 3-3
                //---------------------------
                // レスポンスデータを取得
                val response = messages["response_data"]
                val response_page = messages["response_page"]
                // 分割情報の取り出し
                val page = StringUtil.splitString(
                    response_page,
                    "-"
                )
                LogUtil.logInfo("[PPFcmManager][onMessageReceived] response_page: $response_page")
                var paramDiv = 0
                var paramPageNo = 0
                // response_page must split into exactly two parts, the page total and the page
                // number. A missing or malformed value, or a part that is not an integer, ends
                // processing without touching sendMsgMap. The request then stays pending and may
                // be resent by the timer.
                if (page != null && 2 == page.size) {
                    // 分割変数型宣言処理
                    val params: Int
                    val pageNo: Int
                    try {
                        // Example: "3-2" gives paramDiv 3 and paramPageNo 2.
                        params = page[0].toInt()
                        pageNo = page[1].toInt()
                        LogUtil.logInfo("[PPFcmManager][onMessageReceived] 分割数: " + params + ", ページ数:" + pageNo)
                    } catch (e: NumberFormatException) {
                        LogUtil.logInfo("[PPFcmManager][onMessageReceived] 分割情報パースエラー.")
                        return
                    }
                    // 分割情報取り出し処理
                    paramDiv = params
                    paramPageNo = pageNo
                } else {
                    LogUtil.logInfo("[PPFcmManager][onMessageReceived] 分割情報がないため以降の処理をしない.")
                    return
                }
                LogUtil.logInfo("[PPFcmManager][onMessageReceived] response_data: $response")
                // 連結用文字列定義
                var responseStr: StringBuilder? = StringBuilder()
                // Only "1-1" skips reassembly. Every other pair goes through divResponseMap,
                // including a total of 1 with a different page number.
                if (1 == paramDiv && 1 == paramPageNo) {
                    // 分割なしの場合
                    responseStr!!.append(response)
                    LogUtil.logInfo("[PPFcmManager][onMessageReceived] 分割なし: $responseStr")
                } else {
                    // 合計ページ数分、キー：ページ数、値：分割Json文字列でマップに追加
                    // ------------------
                    // 同一messageIdキーのマップがあるかの確認
                    // ある場合は取り出してから削除
                    // 無い場合はHashMapインスタンスを生成する
                    // ------------------
                    synchronized(this) {
                    // Locked on the manager because ResendTask removes divResponseMap entries for
                    // timed-out ids from the timer thread. The partial map is taken out, updated,
                    // and put back only while incomplete, so a completed message leaves no entry
                    // behind.
                    val hmDivResponseTask: HashMap<Int, String>
                    if (!divResponseMap.containsKey(messageId)) {
                        hmDivResponseTask = HashMap()
                    } else {
                        hmDivResponseTask = divResponseMap[messageId]!!
                        divResponseMap.remove(messageId)
                    }
                    // マップへの追加とマップ一覧を出力
                    hmDivResponseTask[paramPageNo] = response!!
                    LogUtil.logInfo(
                        "[PPFcmManager][onMessageReceived] messageId:" + messageId +
                                ", divResponseMap:" + hmDivResponseTask
                    )
                    // 分割数とマップサイズを比較して処理の継続か判断
                    val isNext = paramDiv != hmDivResponseTask.size
                    // Completeness is judged by the count of distinct page numbers, so a repeated
                    // page overwrites its slot and does not bring the message closer to complete.
                    // Example with total 3: pages arriving as 2, 1, 3 give sizes 1, 2 and 3, and
                    // only the third call goes on.
                    LogUtil.logInfo("[PPFcmManager][onMessageReceived] isNext:$isNext")
                    if (isNext) {
                        // 次有りの場合はレスポンスデータを保存のみにとどめて以降の処理は継続しない
                        divResponseMap[messageId] = hmDivResponseTask
                        LogUtil.logInfo("[PPFcmManager][onMessageReceived] データに続きがあるので以降の処理をしない. : $messageId")
                        return
                    } else {
                        // 次無しの場合はマップをJson文字列化
                        for (i in 0 until hmDivResponseTask.size) {
                            // Pages are joined by key from 1 up to size, so arrival order does not
                            // matter; the example above yields page 1, page 2, page 3. A key
                            // missing from that range, or an empty page, is skipped.
                            val json = hmDivResponseTask[i + 1]
                            // NULLチェック
                            if (TextUtils.isEmpty(json)) {
                                continue
                            }
                            // レスポンスデータ（分割したものを統合）
                            responseStr!!.append(json)
                        }
                        LogUtil.logInfo(
                            "[PPFcmManager][onMessageReceived] 結合Json文字列 messageId:" + messageId +
                                    ", responseStr:" + responseStr
                        )
                    }
                    }
                }
                // ------------------
                // レスポンスのmessageIdに一致する登録済みリクエストをsendMsgMapから取り出す
                // 無い場合はnullとなり、処理を行わない
                // ------------------
                val hashMap = removeSendMsg(messageId)
                // removeSendMsg is keyed by the message_id in the response data. When no pending
                // request matches, such as one already dropped after timing out, hashMap is null
                // and the posted task does nothing.
                LogUtil.logInfo("[PPFcmManager][onMessageReceived] hashMap: $hashMap")
                // スレッドで処理
                val runnableTask = Runnable {
                    try {
                        // 読み込み処理を指定
                        if (hashMap != null) {
                            val noticeListTask = TagNotificationTask()
                            val beaconWithServerTask = BeaconSessionTask()
                            // The pending map passed to the handler carries the extra entries
                            // stored by the matching request method, such as rssi or tagInfo.
                            when (requestType) {
                                "userInfo" ->
                                    // ユーザー情報を通知
                                    noticeListTask.handleReceivedUserInfo(
                                        context, responseStr.toString(), hashMap
                                    )

                                "noticeList" ->
                                    // ローカル通知リスト取得結果を通知
                                    noticeListTask.handleReceivedNoticelist(
                                        context, responseStr.toString(), hashMap
                                    )

                                "beaconAuth" ->
                                    // ビーコン認証結果を通知
                                    beaconWithServerTask.handleReceivedBeaconAuth(
                                        context, responseStr.toString(), hashMap as HashMap<String?, Any?>
                                    )
                            }
                        }
                    } catch (e: Exception) {
                        LogUtil.logException("[PPFcmManager][onMessageReceived] : " + e.message, e)
                    }
                }
                // beaconAuth responses run on the beacon thread and the other two types on the
                // notification thread. In both cases the handler runs later, after this method has
                // returned.
                if ("beaconAuth" == requestType) {
                    // ビーコンサーバ用のスレッドにPush
                    PPMainHandlerThreadTask.getInstance(context).postToBeaconThread(runnableTask)
                } else {
                    // 通知スレッドにPush
                    PPMainHandlerThreadTask.getInstance(context)
                        .postToNotificationThread(runnableTask)
                }
                return
            } else if ("serverPush" == requestType) {
                //----------------------------------------------------
                // 時間通知Topic配信
                //----------------------------------------------------
                LogUtil.logInfo("[PPFcmManager][onMessageReceived] Topic配信")

                // 受信時刻の取得
                val receivedTime = System.currentTimeMillis()
                // Dedup key for time pushes. Inside pushes use a different prefix, so the two
                // kinds never suppress each other in notifiedMap.
                val pushNoticeIdKey =
                    "pp2_asns_notice_id_" + messages["pp2_asns_notice_id"]
                // 通知済みかどうかをチェック
                if (!shouldNotify(pushNoticeIdKey, receivedTime)) {
                    // 通知済みの場合は処理終了
                    LogUtil.logInfo(
                        "[PPFcmManager][onMessageReceived][Topic配信] 既に通知済みのIDのため処理終了. : " +
                                messages["pp2_asns_notice_id"]
                    )
                    return
                }

                val noticeListTask = TimeNotificationTask()
                // The entry is recorded only after the handler returns. If handleTimeRemoteMessage
                // throws, nothing is recorded and the exception leaves this method.
                noticeListTask.handleTimeRemoteMessage(context, messages)

                // 通知済み情報に追加
                addNotifiedEntry(pushNoticeIdKey, receivedTime)
                return
            } else if ("insidePush" == requestType) {
                //----------------------------------------------------
                // ジオインサイドプッシュ
                //----------------------------------------------------
                LogUtil.logInfo("[PPFcmManager][onMessageReceived] インサイドプッシュ")

                // 現在時刻取得
                val receivedTime = System.currentTimeMillis()

                // ジオ機能が有効か判断
                LogUtil.logInfo(
                    "[PPFcmManager][onMessageReceived] ジオリモート停止フラグ : " +
                            PermissionPreferences.isRemoteStopGeoarea(context)
                )
                LogUtil.logInfo(
                    "[PPFcmManager][onMessageReceived] ジオ起動フラグ : " +
                            PermissionPreferences.isGeoareaStarted(context)
                )
                // An inside push needs the geo feature started and not remotely stopped. It then
                // also needs notifications active and time push not remotely stopped. Failing any
                // of these ends processing without touching notifiedMap.
                if (!PermissionPreferences.isGeoareaStarted(context) ||
                    PermissionPreferences.isRemoteStopGeoarea(context)) {
                    // ジオ機能OFFの場合は処理終了.
                    LogUtil.logInfo("[PPFcmManager][onMessageReceived][InsidePush] ジオ機能OFFのため、処理終了.")
                    return
                }

                // 通知機能が有効か判断
                LogUtil.logInfo(
                    "[PPFcmManager][onMessageReceived] 時間通知リモート停止フラグ : " +
                            PermissionPreferences.isRemoteStopTimePush(context)
                )
                LogUtil.logInfo(
                    "[PPFcmManager][onMessageReceived] PPSDK通知フラグ : " +
                            PPSettingsSharedPreferences.isActiveNotification(context)
                )
                if (!PPSettingsSharedPreferences.isActiveNotification(context) ||
                    PermissionPreferences.isRemoteStopTimePush(context)) {
                    // 通知機能OFFの場合は処理終了.
                    LogUtil.logInfo("[PPFcmManager][onMessageReceived][InsidePush] 通知機能OFFのため、処理終了.")
                    return
                }

                // インサイドプッシュIDが空かチェック
                // 空:処理終了
                val id = messages["pp2_asns_inside_push_id"]
                // An empty id ends processing. After this check id is non-null, which the id!!
                // inside the task depends on.
                if (TextUtils.isEmpty(id)) {
                    LogUtil.logInfo("[PPFcmManager][onMessageReceived][InsidePush] インサイドプッシュIDが空のため、処理終了.")
                    return
                }

                // 通知済みかどうかをチェック
                val geoNoticeIdKey =
                    "pp2_asns_inside_push_id_" + id
                if (!shouldNotify(geoNoticeIdKey, receivedTime)) {
                    // 通知済みの場合は処理終了
                    LogUtil.logInfo(
                        "[PPFcmManager][onMessageReceived][InsidePush] 既に通知済みのIDのため処理終了. : $id"
                    )
                    return
                }

                // インサイドプッシュ処理をスレッドで実行
                val runnableTask = Runnable {
                    try {
                        // インサイドプッシュ
                        GeoAreaTask.geoInsidePushFCM(context, id!!)
                    } catch (ex: Exception) {
                        LogUtil.logInfo("[PPFcmManager][onMessageReceived][InsidePush] error : " + ex.message)
                    }
                }
                // Unlike the time push, the entry is added right after posting, before the geo
                // task has run. A repeat within a minute is therefore suppressed even if the task
                // later fails.
                PPMainHandlerThreadTask.getInstance(context).postToGeoAreaThread(runnableTask)
                // 通知済み情報に追加
                addNotifiedEntry(geoNoticeIdKey, receivedTime)

                return
            } else {
                // Any other type that has a data payload is only logged.
                LogUtil.logInfo("[onMessageReceived] その他")
                return
            }
        }
        LogUtil.logInfo("[onMessageReceived] remote data is null. ")
    }

    /**
     * レスポンスのメッセージIDに対応するFCMリクエスト再送リスト情報を破棄します
     *
     * @param messageId メッセージID
     * @return FCM再送リスト情報
     */
    @Synchronized
    private fun removeSendMsg(messageId: String): HashMap<String, Any>? {
        // Being @Synchronized, this shares the owner's monitor with ResendTask, so a response and
        // a timeout cannot both claim the same entry. Removing the last pending entry stops the
        // timer, and a later request starts a new one.
        val hashMap: HashMap<String, Any>?
        if (sendMsgMap.containsKey(messageId)) {
            // マップから要求元のインスタンスの削除
            hashMap = sendMsgMap[messageId]
            sendMsgMap.remove(messageId)
            // 送信中のリクエストがなくなった場合はリクエスト管理用のタイマーも停止させる
            if (sendMsgMap.size == 0) {
                stopTimer()
            }
        } else {
            hashMap = null
        }
        return hashMap
    }

    /**
     * ビーコンサーバーへの通知要求をおこなうメソッド
     * (ビーコン認証API)
     *
     * @param json パラメータ情報をまとめたJSON
     * @param rssi rssi
     */
    fun requestBeaconAuth(json: JSONObject, rssi: Int) {
        //送信時刻生成
        val nowDate = Date()

        // Firebase初期化
        FirebaseAppManager.instanceOfActual.initialize(context)
        // FirebaseMessagingのインスタンスを取得
        val firebaseMessaging = FirebaseMessaging.getInstance()
        // ランダムなmessageIdを生成
        val messageId = generateId(32)

        // 新規リクエストIDでRemoteMessageを生成して送信
        val remoteMessage = RemoteMessage.Builder(senderId)
            .setMessageId(messageId)
            .addData("request_params", json.toString())
            .addData("request_type", "beaconAuth")
            .setTtl(10)
            .build()
        // Each call initializes Firebase and generates a new 32-character id; the TTL of 10 is in
        // seconds.
        firebaseMessaging.send(remoteMessage)
        // 送信済みリクエストの保存
        NotificationPreferences.saveFcmRequestInfo(
            context, messageId,
            json, "beaconAuth", senderId
        )
        // リクエストキューに追加
        // 再送リクエストに必要な情報をtimestampと共に追加する
        val hmSendMsg = HashMap<String, Any>()
        // rssi is kept only for the beaconAuth handler. sendCount 0 means no resend has happened
        // yet, and the timestamp taken before the send starts the 9-second window.
        hmSendMsg["rssi"] = rssi
        hmSendMsg["timestamp"] = nowDate
        hmSendMsg["requestMessage"] = remoteMessage
        hmSendMsg["sendCount"] = 0
        // Only the map insert is locked; the send and the preference save above run outside the
        // lock.
        synchronized(this) { sendMsgMap[messageId] = hmSendMsg }
        LogUtil.logInfo("#########ビーコン認証API処理リクエスト##########: $messageId")
        // リクエストを管理するタイマーの起動（すでに起動していたら起動しない）
        startTimer()
    }

    /**
     * ユーザー情報取得APIを呼び出します.
     *
     * @param json             パラメータ情報をまとめたJSON
     * @param notificationList 通知リスト
     * @param ppTagInf         タグデータ
     */
    fun requestUserInfo(json: JSONObject, notificationList: List<NotificationData>, ppTagInf: PPTagInf) {
        //送信時刻生成
        val nowDate = Date()

        // Firebase初期化
        FirebaseAppManager.instanceOfActual.initialize(context)
        // FirebaseMessagingのインスタンスを取得
        val firebaseMessaging = FirebaseMessaging.getInstance()
        // ランダムなmessageIdを生成
        val messageId = generateId(32)

        // 新規リクエストIDでRemoteMessageを生成して送信
        val remoteMessage = RemoteMessage.Builder(senderId)
            .setMessageId(messageId)
            .addData("request_params", json.toString())
            .addData("request_type", "userInfo")
            .setTtl(10)
            .build()
        // Same send-and-track flow as requestBeaconAuth, with request_type userInfo.
        firebaseMessaging.send(remoteMessage)
        // 送信済みリクエストの保存
        NotificationPreferences.saveFcmRequestInfo(
            context, messageId,
            json, "userInfo", senderId
        )
        // リクエストキューに追加
        // 再送リクエストに必要な情報をtimestampと共に追加する
        val hmSendMsg = HashMap<String, Any>()
        // notificationList and tagInfo travel with the pending entry, through any resend, to
        // handleReceivedUserInfo.
        hmSendMsg["notificationList"] = notificationList
        hmSendMsg["tagInfo"] = ppTagInf
        hmSendMsg["timestamp"] = nowDate
        hmSendMsg["requestMessage"] = remoteMessage
        hmSendMsg["sendCount"] = 0
        synchronized(this) { sendMsgMap[messageId] = hmSendMsg }
        LogUtil.logInfo("#########ユーザー情報リクエスト##########: $messageId")
        // リクエストを管理するタイマーの起動（すでに起動していたら起動しない）
        startTimer()
    }

    /**
     * ローカル通知APIを呼び出します.
     *
     * @param json     パラメータ情報をまとめたJSON
     * @param ppTagInf タグデータ
     */
    fun requestNoticeList(json: JSONObject, ppTagInf: PPTagInf) {
        //送信時刻生成
        val nowDate = Date()

        // Firebase初期化
        FirebaseAppManager.instanceOfActual.initialize(context)
        // FirebaseMessagingのインスタンスを取得
        val firebaseMessaging = FirebaseMessaging.getInstance()
        // ランダムなmessageIdを生成
        val messageId = generateId(32)

        // 新規リクエストIDでRemoteMessageを生成して送信
        val remoteMessage = RemoteMessage.Builder(senderId)
            .setMessageId(messageId)
            .addData("request_params", json.toString())
            .addData("request_type", "noticeList")
            .setTtl(10)
            .build()
        // Same flow with request_type noticeList.
        firebaseMessaging.send(remoteMessage)
        // 送信済みリクエストの保存
        NotificationPreferences.saveFcmRequestInfo(
            context, messageId, json,
            "noticeList", senderId
        )
        // リクエストキューに追加
        // 再送リクエストに必要な情報をtimestampと共に追加する
        val hmSendMsg = HashMap<String, Any>()
        // Only tagInfo is kept here; it reaches handleReceivedNoticelist along with the response
        // string.
        hmSendMsg["tagInfo"] = ppTagInf
        hmSendMsg["timestamp"] = nowDate
        hmSendMsg["requestMessage"] = remoteMessage
        hmSendMsg["sendCount"] = 0
        synchronized(this) { sendMsgMap[messageId] = hmSendMsg }
        LogUtil.logInfo("#########ローカル通知用リスト取得リクエスト########## : $messageId")
        // リクエストを管理するタイマーの起動（すでに起動していたら起動しない）
        startTimer()
    }

    /**
     * トークン更新時に呼ばれます.
     */
    fun onTokenRefresh() {
        LogUtil.logInfo("[onTokenRefresh]")
        // Only delegates to UserInputUtil with the current context; nothing is stored by this
        // class.
        UserInputUtil.requestUserInputForToken(context)
    }
}
