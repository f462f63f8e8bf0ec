/*
 * Decides which fetched notices may be shown for a detected tag, then issues them as notifications
 * or queues them as app data. noticeWithTag checks the device notification setting and the locally
 * stored frequency config, stores sdkCall, and gets the notice list directly or over FCM.
 * checkNotification, reached directly or through handleReceivedNoticelist, fetches user info when
 * needed. callNotification then takes the first list entry as the per-user config and runs
 * sendTagNotification on each remaining notice. Shared state lives in NotificationPreferences
 * (daily count, DB error count, global and per-ID last dates and counts), in SharedPrefsAccessor
 * (sdkCall) and in the service DB. Results go back as doFailCallback codes and
 * ErrorCauseBroadcaster broadcasts.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.evvetro.android.PPElementInf
import jp.evvetro.android.PPErrorCause
import jp.evvetro.android.PPSettingsManager
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.request.PPNoticeListRequest
import jp.evvetro.android.request.PPUserInfoRequest
import jp.evvetro.android.control.PPNotificationController
import jp.evvetro.android.sender.ErrorCauseBroadcaster
import jp.evvetro.android.sender.NotificationListenerSender
import jp.evvetro.android.sender.SdkManagerListenerSender
import jp.evvetro.android.beacon.db.NotificationDataOperator
import jp.evvetro.android.data.entity.NotificationDataEntity
import jp.evvetro.android.notification.NoticeResult
import jp.evvetro.android.notification.NotificationCreator
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.notification.frequency.FrequencyChecker
import jp.evvetro.android.notification.frequency.FrequencyConfig
import jp.evvetro.android.notification.frequency.FrequencyConfigController
import jp.evvetro.android.notification.poi.PoiConfig
import jp.evvetro.android.notification.condition.ConditionMap
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PhoneNumberUtil
import jp.evvetro.android.appconfig.NotificationPreferences
import jp.evvetro.android.appconfig.SharedPrefsAccessor
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.util.NetworkUtil
import jp.evvetro.android.util.NotificationUtil

/**
 * Holds no fields, because every counter and flag it uses is kept in preferences or the service
 * DB, so separate instances see the same state.
 */
class TagNotificationTask {

    /**
     * 通知1件分の通知制御処理
     * - ユーザー条件とフリークエンシーをチェックし、通知不可ならエラーとして処理する。
     */
    private fun sendTagNotification(
        context: Context,
        tagInf: PPTagInf,
        notice: NotificationData,
        userInfo: HashMap<String, Array<String>>?,
        notificationList: MutableList<NotificationData>,
        noticeCountDaily: Int,
        notificationFrequencyConfigDaily: FrequencyConfig?
    ): Int {
        // Returns 0 when the notice is issued or queued, 1012 when a frequency rule refuses it,
        // and 1004 when user conditions or displayMode reject it. callNotification folds these
        // codes into one final callback.
        LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification]")
        // 通知IDを取得する
        val noticeId   = notice.noticeId
        LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification]noticeID:$noticeId")

        // 通知最終日時を、通知IDをキーに取得する
        var lastNoticeDateStr = NotificationPreferences.getLastNoticedDateOf(context, noticeId)
        // A per-ID last date that is missing, unparsable or not today resets the per-ID count
        // through resetNoticeCount, so per-ID daily limits restart each day.
        LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification]lastNoticeDateOfNoticeID:$lastNoticeDateStr")

        // 最終通知日時 nullチェック
        if (!isDayTime(lastNoticeDateStr)) {
            // 最終通知日時がnull or 当日でない場合、通知IDの通知回数をリセットする
            removeLastNoticeDate(context, noticeId)
        }

        // セグメント、POI、会員IDの条件を満たす場合
        if (isEnableNotificationWithUserInfo(context, notice, userInfo)) {

            // Reached only when the segment, POI and group conditions all pass; otherwise the
            // method returns 1004 without any broadcast.
            val element: PPElementInf? = tagInf.element
            val detectKind: String? = element?.kind
            val detectTagId: String? = tagInf.tagId
            val detectId: String? = element?.id

            var noticeKind: FrequencyConfig?

            // DBエラーの上限値に到達している場合
            var errorCountDaily = getDbErrorCount(context)
            // From ten stored DB errors upward the DB is not read and noticeOnDbErrorLimit decides
            // from preferences alone. For example, nine errors plus one failed save below stores
            // ten, so the next notice takes that path until noticeWithTag's daily reset sets the
            // count back to zero.
            if (isDbErrorLimitReached(errorCountDaily)) {
                LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification]DB接続失敗回数が上限に達している :$noticeId")
                return noticeOnDbErrorLimit(context, notice, noticeCountDaily, errorCountDaily, lastNoticeDateStr, userInfo, detectKind, detectTagId, detectId)
            }

            /*
             * 次のフローで、通知を行うかの判断をする.
             * ---------   フローはここから ---------
             */
            // ①通知IDで指定する通知のプッシュ頻度フラグを取得する
            noticeKind = notice.kind

            // ②既に通知済みか判断するためにサービスDBから通知IDで対応する通知データを取得する
            var ndEntity = NotificationDataOperator.getNotificationData(context, noticeId)
            // When there is no DB record or no per-ID last date, steps ② to ④ are skipped and a
            // first-time notice goes straight to the NG-time check.
            LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification]ndEntity :$ndEntity")
            LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification]noticeFrequencyConfig :$noticeKind")

            // 通知済みデータがDBに存在し、最終通知日時がある場合
            if (ndEntity != null && !TextUtils.isEmpty(lastNoticeDateStr)) {
                // Inside this branch a null per-user config or a null last date throws instead of
                // returning a code. The per-user config from the list head is applied to this
                // notice's record before the notice's own config.
                if (notificationFrequencyConfigDaily == null) {
                    throw NullPointerException()
                }
                if (lastNoticeDateStr == null) {
                    throw NullPointerException()
                }
                //1ユーザーあたりの通知頻度チェック(2) or(3)
                if (!isNoticeAllowed(notificationFrequencyConfigDaily, ndEntity, lastNoticeDateStr)) {
                    LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification] 1ユーザーあたりのフリークエンシーチェック(2) or (3) 通知不可 通知ID: $noticeId")
                    // Set only so the broadcast below reports the per-user config that refused the
                    // notice.
                    noticeKind = notificationFrequencyConfigDaily
                    // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                    ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(
                        context, PPErrorCause(
                            PPErrorCause.ErrorKind.NOTIFICATION,
                            PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION
                        ), ndEntity, noticeKind, null, lastNoticeDateStr, noticeId
                    )
                    return 1012
                }

                // ③通知頻度フラグで通知可能かチェックする
                if (noticeKind != null) {
                    //③-1 開封済み通知数のリセット判定を行った通知データを取得
                    ndEntity = FrequencyChecker.instance.resetNoticeCountIfNeeded(context, ndEntity, noticeKind)

                    //③-2 開封済み通知数チェック(1) ユーザあたりに通知可能な開封済み回数上限を超えていないか
                    if (!isUnderOpenLimit(noticeKind, ndEntity)) {
                        // resetNoticeCountIfNeeded above may return a replacement record, and that
                        // replacement feeds this open-count check and the DB save at the end.
                        LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification] 開封済み通知が上限 通知ID: $noticeId")
                        // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                        ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                            PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_OPENED_COUNT),
                            ndEntity, noticeKind, null, null, noticeId
                        )
                        return 1012
                    }

                    // 通知日時を最新にする
                    lastNoticeDateStr = NotificationPreferences.getLastNoticedDateOf(context, noticeId)

                    //③-3 プッシュ頻度フラグ(2)(3)でチェック
                    if (lastNoticeDateStr != null && !isNoticeAllowed(noticeKind, ndEntity, lastNoticeDateStr)) {
                        // The last date was re-read just above, so ③-3 and ④-1 use the value
                        // stored now. A null value skips ③-3 and the interval part of ④-1.
                        LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification] 1通知あたりのフリークエンシーチェック(2) or (3) 通知不可 通知ID: $noticeId")
                        ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(
                            context,
                            PPErrorCause(
                                PPErrorCause.ErrorKind.NOTIFICATION,
                                PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION
                            ), ndEntity, noticeKind, null, lastNoticeDateStr, noticeId
                        )
                        return 1012
                    }

                    //④ コンフィグフラグで通知可能かチェック
                    val noticeCountById = getDailyNoticeCountById(context, noticeId)
                    //④-1 1日あたりのフリークエンシーチェック(1) ユーザに通知可能な1日の上限を超えていないか
                    if (!isWithinFrequencyLimit(noticeKind, noticeCountById, lastNoticeDateStr)) {
                        // The count checked here comes from preferences, not from the DB record,
                        // and was cleared at the top when the per-ID date was not today.
                        LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification] 1通知あたりのフリークエンシーチェック(1) 通知不可 通知ID: $noticeId")
                        // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                        ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                            PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_PER_DAY),
                            null, noticeKind, noticeCountById, lastNoticeDateStr, noticeId
                        )
                        return 1012
                    }
                }
            }

            // 通知可能時間のチェック (ngStartTime, ngEndTimeともが設定されている場合のみ判定する)
            if (noticeKind == null || isWithinNoticeTime(noticeKind)) {
                /*
                 * 最後に、通知を発行する. (DBの通知済みデータも更新する)
                 */
                if (NotificationData.DisplayMode.NOTIFICATION_BAR == notice.displayMode) {
                    // Notification-bar notices are issued at once. App-data-only notices go into
                    // notificationList, which callNotification hands to PPNotificationController
                    // in one batch, and their impression log is written on another thread.
                    LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification] 通知バー通知 通知ID: $noticeId")
                    NotificationCreator.issueNotification(context, notice, detectKind, detectTagId, detectId)
                } else if (NotificationData.DisplayMode.APPDATA_ONLY == notice.displayMode) {
                    LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification] アプリデータのみ通知 通知ID: $noticeId")
                    notificationList.add(notice)
                    // インプレッログ保存
                    saveNotificationImpLog(context, notice, detectKind, detectTagId, detectId)
                } else {
                    LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification] 通知タイプエラー 通知ID: $noticeId")
                    return 1004
                }

                // DBに通知済データを保存 新規 or 更新
                val isSuccess = saveNoticedDataToDB(context, tagInf.tagId, ndEntity, noticeId)
                // A failed save does not undo the notice already issued or queued; it only raises
                // the DB error count saved below.
                if (!isSuccess) {
                    LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification] 通知情報保存時DBエラー 通知ID: $noticeId")
                    errorCountDaily += 1
                }

                // 通知回数とDBエラー回数をPreferenceに保存する
                val noticeCount = noticeCountDaily + 1
                // noticeCountDaily was read before this notice, so adding 1 counts it.
                // callNotification re-reads the stored value for the next notice.
                saveNotificationPreferences(context, noticeCount, errorCountDaily, noticeId)

                return 0  // success.
            } else {
                // Reached only when the notice's own config has an NG window and the current time
                // falls inside it.
                LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification] 1通知あたりのフリークエンシーチェック(5) 通知不可 通知ID: $noticeId")
                // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                    PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_NG_TIME),
                    null, noticeKind, null, null, noticeId
                )
                return 1012
            }
        } else {
            LogUtil.logInfo("[PPTagNotificationTask][noticeTagNotification]セグメント、POI、会員IDでチェック失敗 :$noticeId")
            return 1004
        }
    }

    /**
     * DBエラーが一定回数に達した場合に、DBを使わずサービス情報のみで通知を実行するかを判定する。
     */
    private fun noticeOnDbErrorLimit(
        context: Context,
        notice: NotificationData,
        noticeCountDaily: Int,
        errorCountDaily: Int,
        lastNoticeDateStr: String?,
        userInfo: HashMap<String, Array<String>>?,
        detectKind: String?,
        detectTagId: String?,
        detectId: String?
    ): Int {
        // Decides without the service DB. User conditions come first. Then, unless the notice's
        // config is the default, its per-ID daily limit and interval and its NG time are checked.
        // Returns the same codes as sendTagNotification.
        LogUtil.logInfo(
            "[PPTagNotificationTask][frequencyControlCaseMaxDbError]noticedCountDaily:" + noticeCountDaily
                    + ", errorDbCountDaily:" + errorCountDaily + ",lastNoticedDateStr:" + lastNoticeDateStr + ", userInfo:" + userInfo
                    + ", detectKind:" + detectKind + ", detectTagId:" + detectTagId + ", detectId:" + detectId
        )
        if (isEnableNotificationWithUserInfo(context, notice, userInfo)) {

            /**
             * サービス情報のみで次のようなフリークエンシーが設定されているかどうかチェックし、通知可/否を判定する。
             * - 1日あたりのフリークエンシーチェック(1) ユーザに通知可能な1日の上限を超えていないか
             * - フリークエンシーチェック(4) ユーザの通知間隔
             */
            val noticeCountByNid = getDailyNoticeCountById(context, notice.noticeId)
            // The count and last date used here are both the per-ID preference values, since no DB
            // record is read.
            val notificationFrequencyConfig = notice.kind
            // When isConfigDefault reports true, no frequency rule applies and the notice goes
            // straight to issuing.
            val isDefaultConfig = FrequencyChecker.instance.isConfigDefault(notificationFrequencyConfig)
            if (!isDefaultConfig) {
                //1日のフリークエンシーチェック
                if (!isWithinFrequencyLimit(notificationFrequencyConfig, noticeCountByNid, lastNoticeDateStr)) {
                    LogUtil.logInfo("[PPTagNotificationTask][frequencyControlCaseMaxDbError] フリークエンシーによる通知発行不可 (1)1日あたりの上限、(4)ユーザの通知間隔")
                    // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                    ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                        PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_PER_DAY),
                        null, notificationFrequencyConfig, noticeCountByNid, lastNoticeDateStr, notice.noticeId
                    )
                    return 1012
                } else if (!isWithinNoticeTime(notificationFrequencyConfig)) {
                    LogUtil.logInfo("[PPTagNotificationTask][frequencyControlCaseMaxDbError] フリークエンシーによる通知発行不可 (5)通知NG時間帯")
                    // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                    ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                        PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_NG_TIME),
                        null, notificationFrequencyConfig, null, null, notice.noticeId
                    )
                    return 1012
                }
            }

            /*
             * 通知を発行する.
             */
            NotificationCreator.issueNotification(context, notice, detectKind, detectTagId, detectId)

            // 通知回数をPreferenceに保存する
            val noticedCountUpdated = noticeCountDaily + 1
            // A notice reaching here has been issued through NotificationCreator whatever its
            // displayMode, with no impression task and no DB write. errorCountDaily is saved
            // unchanged, so later notices keep taking this path until the daily reset.
            saveNotificationPreferences(context, noticedCountUpdated, errorCountDaily, notice.noticeId)

            LogUtil.logInfo("[PPTagNotificationTask][frequencyControlCaseMaxDbError] DBエラー最大時の通知発行実施")
        } else {
            LogUtil.logInfo("[PPTagNotificationTask][frequencyControlCaseMaxDbError]セグメント、POI、会員IDでチェック失敗")
            return 1004
        }
        return 0  // success.
    }

    /**
     * サービス側DBに保存する通知済みデータを生成する
     *
     * @param noticeId 通知済みとなる該当通知IDの値
     * @param tagId    取得されたタグID
     * @return 通知済みデータ
     */
    private fun createNoticeRecord(noticeId: String,tagId: String?): NotificationDataEntity {
        // The notified count starts at 1 because saveNoticedDataToDB creates this record only
        // after the notice has been shown.
        val entity = NotificationDataEntity()
        entity.setNoticeId(noticeId)
        entity.setNotifiedCount(1)
        entity.setTagId(tagId)
        return entity
    }

    /**
     * 失敗コールバック
     *
     * @param errorCode エラーコード
     */
    private fun doFailCallback(errorCode: Int, sdkCall: Boolean) {
        LogUtil.logInfo("[PPTagNotificationTask][doFailCallback] errorCode : $errorCode")
        // sdkCall selects the listener: the SDK manager's service-start failure or the
        // notification listener's notice failure.
        if (sdkCall) {
            SdkManagerListenerSender().notifyFailureServiceStart(errorCode)
        } else {
            NotificationListenerSender().notifyFailureNotice(errorCode)
        }
    }

    // SharedPreferences リセット処理
    private fun resetNotificationPreferences(context: Context) {
        // Clears the daily count and the DB error count but leaves the last notice date.
        // noticeWithTag calls it when that date is not today.
        NotificationPreferences.setNoticedCountDaily(context, 0)
        NotificationPreferences.setDatabaseErrorCount(context, 0)
    }

    // 通知回数と最終通知日時を、SharedPreferencesに保存する
    private fun saveNotificationPreferences(context: Context, noticeCountDaily: Int, errorCountDaily: Int, noticeId: String) {
        // The timestamp is UTC in yyyy/MM/dd HH:mm:ss.SSS, and the same string becomes both the
        // per-ID and the global last date.
        val currentDate = DateUtil.formatUtcNow("yyyy/MM/dd HH:mm:ss.SSS")

        // The per-ID count and date are written only when PhoneNumberUtil.isPhoneNumber accepts
        // the notice ID; otherwise only the daily totals and the global date change.
        if (PhoneNumberUtil.isPhoneNumber(noticeId)) {
            NotificationPreferences.incrementNoticeCount(context, noticeId)
            NotificationPreferences.setLastNoticedDateOf(context, noticeId, currentDate)
        }

        // 最新の通知回数を保存する
        NotificationPreferences.setNoticedCountDaily(context, noticeCountDaily)
        NotificationPreferences.setDatabaseErrorCount(context, errorCountDaily)
        // 最新の通知日時を保存する
        NotificationPreferences.setLastNoticedDate(context,currentDate)

        LogUtil.logInfo("[PPTagNotificationTask][saveNotificationPreferences] 最終1日の通知回数: $noticeCountDaily")
        LogUtil.logInfo("[PPTagNotificationTask][saveNotificationPreferences]最終DBエラー回数: $errorCountDaily")
        LogUtil.logInfo("[PPTagNotificationTask][saveNotificationPreferences]最終通知発行時間: $currentDate")
    }

    // 通知済み情報を削除する
    private fun removeLastNoticeDate(context: Context,noticeId: String) {
        // Only resetNoticeCount is called for this ID; no date is written here.
        NotificationPreferences.resetNoticeCount(context, noticeId)
    }

    /**
     * 通知リストの先頭要素から1ユーザーあたりのコンフィグを取得し、残りの各通知をチェックしてタグ通知を行う。
     */
    private fun callNotification(context: Context, notificationList: MutableList<NotificationData>, tagInf: PPTagInf, userInfo: HashMap<String, Array<String>>?, sdkCall: Boolean) {
        LogUtil.logInfo("[PPTagNotificationTask][callNotification]")

        // The list must not be empty. Its first entry only carries the per-user config and is
        // removed from the caller's list, so the loop sees real notices only. checkNotification
        // guarantees at least two entries.
        val notificationFrequencyConfigDaily: FrequencyConfig? = notificationList[0].kind
        LogUtil.logInfo("[PPTagNotificationTask][callNotification]取得した1ユーザーあたりの最新コンフィグ: $notificationFrequencyConfigDaily")

        /**
         * noticeList : アプリデータのみ通知の送信用リスト
         */
        notificationList.removeAt(0)
        // Collects the app-data-only notices that sendTagNotification accepts. The list is sent to
        // PPNotificationController after the loop even when it is empty.
        val noticeList = ArrayList<NotificationData>()
        var isSuccess = false
        var isOtherError = false
        var isErrorNoticeFrequency = false

        for (notice in notificationList) {
            // Both values are re-read on every iteration, so a notice issued earlier in this loop
            // raises the count and moves the date seen by the next one. They are checked against
            // the per-user config before sendTagNotification's own rules.
            val noticeCountDaily = getDailyNoticeCount(context)
            val lastNoticeDateStr = getLastNoticeDate(context)
            LogUtil.logInfo("[PPTagNotificationTask][callNotification] 1日の通知済み回数:$noticeCountDaily, 最終通知発行日時:$lastNoticeDateStr")

            /**
             * 取得した1ユーザーあたりの最新のコンフィグで判定する
             */
            // 1日の有効な通知の上限回数チェック
            if (!isWithinFrequencyLimit(notificationFrequencyConfigDaily, noticeCountDaily, lastNoticeDateStr)) {
                LogUtil.logInfo("[PPTagNotificationTask][callNotification]取得した最新1ユーザーあたりのコンフィグによる通知発行不可 (1)1日あたりの上限、(4)ユーザの通知間隔")
                // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                    PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_PER_DAY),
                    null, notificationFrequencyConfigDaily, noticeCountDaily, lastNoticeDateStr, notice.noticeId
                )
                isErrorNoticeFrequency = true
            } else if (!isWithinNoticeTime(notificationFrequencyConfigDaily)) {
                // This refusal sets no flag, so if every notice ends here the final callback is
                // 1011.
                LogUtil.logInfo("[PPTagNotificationTask][callNotification]取得した最新1ユーザーあたりのコンフィグによる通知発行不可 (5)通知NG時間帯")
                // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                    PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_NG_TIME),
                    null, notificationFrequencyConfigDaily, null, null, notice.noticeId
                )
            } else {
                // The urgent value given here later decides which log ImpLogTask writes.
                notice.urgent = sdkCall
                val retNoticeTagNotification = sendTagNotification(context, tagInf, notice, userInfo, noticeList, noticeCountDaily, notificationFrequencyConfigDaily)
                when (retNoticeTagNotification) {
                    // success
                    0 -> isSuccess = true
                    // フリークエンシーによる通知不可
                    1012 -> isErrorNoticeFrequency = true
                    else -> isOtherError = true
                }
                LogUtil.logInfo("[PPTagNotificationTask][callNotification] TagId: ${tagInf.tagId}")
            }
        }
        // Any success suppresses all failure callbacks. Otherwise a frequency refusal outranks
        // other errors: one 1012 and one 1004 give 1012, only 1004 results give 1004, and no flag
        // at all gives 1011.
        if (!isSuccess && isErrorNoticeFrequency) {
            doFailCallback(1012, sdkCall)
        } else if (!isSuccess && isOtherError) {
            doFailCallback(1004, sdkCall)
        } else if (!isSuccess && !isErrorNoticeFrequency) {
            doFailCallback(1011, sdkCall)
        }

        PPNotificationController.getInstance().sendNotifications(noticeList)
    }

    // インプレッログ保存
    private fun saveNotificationImpLog(context: Context, notice: NotificationData?, detectKind: String?, detectTagId: String?, detectId: String?) {
        if (notice == null) {
            return
        }
        // The impression log is written later on the notification thread, not during this call.
        val impLogTask = ImpLogTask(notice, context, detectKind, detectTagId, detectId)
        PPMainHandlerThreadTask.getInstance(context).postToNotificationThread(impLogTask)
    }

    // 通知の有効性をチェックする
    private fun checkNotification(
        context: Context,
        noticeResult: NoticeResult?,
        tagInf: PPTagInf,
        sdkCall: Boolean
    ) {
        // A null parse result and a list of at most one entry both end with 1011, because the
        // first entry is only the config carrier. Only the short-list case also broadcasts
        // NOTIFICATION_INFO with notice ID "-1".
        if (noticeResult == null) {
            // parseした結果が存在しない場合
            LogUtil.logInfo("[PPTagNotificationTask][checkNotification] 通知が存在しない")
            doFailCallback(1011, sdkCall)
            return
        }

        val notificationList = noticeResult.notificationList

        val userInfo: HashMap<String, Array<String>>?
        if (notificationList == null || notificationList.size <= 1) {
            // 通知リストの数が1以下の場合
            LogUtil.logInfo("[PPTagNotificationTask][checkNotification]取得通知なし: 終了")
            doFailCallback(1011, sdkCall)
            // エラー処理
            ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.NOTIFICATION_INFO),
                null, null, null, null, "-1"
            )
        } else {
            // 通知リストの数が2以上の場合
            if (noticeResult.isUserInfoRequired) {
                // ユーザー情報リクエストが必要な場合
                val request = PPUserInfoRequest(context)
                // User info is fetched directly when connected and FCM is not forced; otherwise it
                // goes through FCM with the notice list and tag.
                if (NetworkUtil.isConnected(context) && !PPSettingsSharedPreferences.isFcmCommunicationForced(context)) {
                    /*
                     * 通信接続している場合 and FCM通信強制の設定がtrueでなければユーザー情報を直接取得する
                     */
                    // ユーザー情報リクエスト実行
                    userInfo = request.requestUserInfo()
                } else {
                    /*
                     * 通信接続していない場合 - or - FCM通信強制の設定がtrueの場合、fcm経由でユーザー情報を取得する
                     */
                    userInfo = request.requestFcmUserInfo(notificationList, tagInf)
                }
                // ユーザー情報が nullの場合、処理を終了する
                if (userInfo == null) {
                    // A null result ends processing here with no failure callback.
                    return
                }
            } else {
                // ユーザー情報リクエスト不要な場合
                userInfo = null
            }
            // 有効性チェックに成功なら通知を行う
            callNotification(context, notificationList, tagInf, userInfo, sdkCall)
        }
    }

    // DBエラーが一定回数を超えたかチェックする
    private fun isDbErrorLimitReached(errorCountDaily: Int): Boolean {
        // True for ten or more stored DB errors: nine gives false, ten gives true.
        return (0 < errorCountDaily) && (10 <= errorCountDaily)
    }

    /**
     * 通知済みとなった際に、サービスDBに保存を行う
     * - condition:
     *   - サービスDBに保存済みデータが存在する場合
     *       - 通知済み情報で既存データを上書きする (推奨タグIDが前回と異なっても新たに登録しない)。
     *       - 既存の通知済み回数に加算する。
     *   - 存在しない場合
     *       - 新規に通知済みデータとして作成する。
     *
     * @param entity       該当通知IDをDB検索で取得した通知ID指定のデータ
     * @param tagId        推奨タグID
     * @return             DBへのdelete, insert処理実行結果の成否
     */
    private fun saveNoticedDataToDB(context: Context, tagId: String?, entity: NotificationDataEntity?, noticeId: String): Boolean {
        // Returns the DB call's result; sendTagNotification counts a false result as one DB error.
        LogUtil.logInfo("[PPTagNotificationTask][saveNoticedDataToDB] noticeID:$noticeId, tagID:$tagId")
        if (entity == null) {
            // 該当の通知済みデータが存在しない場合は、insert処理を実行する。
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN)
            // The new record's reset time is today's date as yyyy-MM-dd in the device's default
            // time zone, unlike the UTC timestamps used elsewhere.
            val currentDate = dateFormat.format(Date())
            val addEntity = createNoticeRecord(noticeId, tagId)
            addEntity.setResetTime(currentDate)
            val addList = ArrayList<NotificationDataEntity>()
            addList.add(addEntity)
            // 新規追加
            return NotificationDataOperator.updateNotificationData(context, addList)
        } else {
            // 既存の通知済みデータがある場合はデータ更新処理を実行する。
            val entities = ArrayList<NotificationDataEntity>()
            // For example, a stored count of 3 becomes 4 and the notified time becomes the current
            // UTC timestamp. A null timestamp throws, and the updated entity is passed to
            // deleteNotificationData.
            val count = entity.getNotifiedCount() + 1
            entity.setNotifiedCount(count)
            val currentDate = DateUtil.formatUtcNow("yyyy/MM/dd HH:mm:ss.SSS")
            entity.setNotifiedTime(currentDate ?: throw NullPointerException())
            entities.add(entity)

            // delete&insert
            return NotificationDataOperator.deleteNotificationData(context, entities)
        }
    }

    /**
     * セグメント条件チェック
     *
     * @param segmentGroups 通知リクエストレスポンスに含まれる通知IDに対する通知セグメント情報
     * @return チェック成功ならtrue
     */
    private fun matchSegmentGroups(context: Context, segmentGroups: List<ConditionMap>): Boolean {
        // Groups are alternatives, and the first group that matches returns true. In a non-AND
        // group any key whose user value equals one of its targets matches at once. In an AND
        // group every key must match all of its targets.
        LogUtil.logInfo("[PPTagNotificationTask][checkSegment] segmentGroups: $segmentGroups")

        // nSegsから取得した通知IDの通知セグメントとPPSettingsManagerに保持されているセグメントの整合性を見る
        val userSegmentGroups = PPSettingsManager.getUserDataHash(context)
        LogUtil.logInfo("[PPTagNotificationTask][checkSegment] ユーザセグメント情報: $userSegmentGroups")

        for (nSegs in segmentGroups) {
            LogUtil.logInfo("[PPTagNotificationTask][checkSegment] segmentGroup: $nSegs")
            var successCounter = 0
            for ((userSegId, targetSegIds) in nSegs) {
                val value = userSegmentGroups[userSegId]
                // A key with no user segment is skipped, so it never counts toward an AND group.
                if (value == null) {
                    LogUtil.logInfo("[PPTagNotificationTask][checkSegment] アプリケーションセグメント未設定")
                    continue
                }
                LogUtil.logInfo("[PPTagNotificationTask][checkSegment] nSegs: $targetSegIds, size: ${targetSegIds.size}")
                var targetSuccessCount = 0
                for (targetSeg in targetSegIds) {
                    LogUtil.logInfo("[PPTagNotificationTask][checkSegment] nSeg: $targetSeg")
                    if (value == targetSeg) {
                        targetSuccessCount += 1
                        if (!nSegs.isAnd) {
                            LogUtil.logInfo("[PPTagNotificationTask][checkSegment] AND条件でない場合、条件一致 : $value")
                            return true
                        }
                    }
                }
                // and条件  -->  通知セグメントの個数　と　一致したセグメントの個数　が同じ
                if (nSegs.isAnd && targetSuccessCount == targetSegIds.size) {
                    // Every target must equal the single user value. Targets [x] with user value x
                    // count here, while [x, z] do not.
                    successCounter += 1
                }
            }
            // and条件  -->  セグメントグループの個数(segment_id)　と　一致したセグメントグループの個数(segment_id)　が同じ
            if (nSegs.isAnd && successCounter == nSegs.keys.size) {
                // For example, an AND group {a:[x], b:[y]} with user values a=x and b=y gives 2 of
                // 2 and matches. An AND group with no keys matches with 0 of 0.
                LogUtil.logInfo("[PPTagNotificationTask][checkSegment] 条件一致 : ${nSegs.keys.size}")
                return true
            }
        }
        LogUtil.logInfo("[PPTagNotificationTask][checkSegment] 条件不一致.")
        return false
    }

    /**
     * セグメント条件指定された通知に対して、ユーザーに通知が可能かを判定
     *
     * @param userInfo ユーザー分類情報(会員IDを含む)
     * @return 通知可能な場合true 不可の場合false
     */
    private fun isEnableNotificationWithUserInfo(context: Context, notice: NotificationData, userInfo: HashMap<String, Array<String>>?): Boolean {
        // Every configured condition must pass. Segment groups are read from buttons, the POI
        // config from style and the group ID from imageUrl, and a null one is not checked.
        LogUtil.logInfo("[PPTagNotificationTask][isEnableNotificationWithUserInfo] notificationSegmentGroupsConfig:${notice.buttons}, notificationPoiConfig:${notice.style}, notificationGroupIdConfig:${notice.imageUrl}")
        if (notice.buttons != null) {
            val nSegs = notice.buttons
            if (nSegs == null) {
                throw NullPointerException()
            }

            //通知情報リクエストレスポンスに含まれる通知セグメント情報とPPSettingsManagerに保持されているユーザーセグメント情報との整合
            if (!matchSegmentGroups(context, nSegs)) {
                LogUtil.logInfo("[PPTagNotificationTask][isEnableNotificationWithUserInfo] セグメント条件不一致で通知不可.")
                return false
            }
        }
        if (notice.style != null) {
            val notificationPoiConfig = notice.style ?: throw NullPointerException()
            if (!matchPoiConfig(userInfo, notificationPoiConfig)) {
                LogUtil.logInfo("[PPTagNotificationTask][isEnableNotificationWithUserInfo] POI条件不一致で通知不可.")
                return false
            }
        }
        // A group ID condition needs userInfo that holds that ID, so with null userInfo it fails.
        return notice.imageUrl == null || matchMemberGroupId(userInfo, notice.imageUrl)
    }

    /**
     * 前回の通知を行った時刻が当日であるかのチェックを行う
     *
     * @param lastNoticedDate 最終通知日時
     * @return true:当日 false:当日以外
     */
    private fun isDayTime(lastNoticedDate: String?): Boolean {
        // A null, unparsable or not-today date gives false, and callers treat that as a new day
        // and reset their counts.
        if (lastNoticedDate == null) {
            return false
        }
        try {
            return DateUtil.isToday(lastNoticedDate)
        } catch (e: Exception) {
            LogUtil.logException("[PPTagNotificationTask][isDayTime] : " + e.message, e)
        }
        return false
    }

    /**
     * グループIDの一致チェック
     *
     * @param userInfo      ユーザー分類情報(会員IDを含む)
     * @param memberGroupId 通知に指定されたID
     * @return 一致した場合true
     */
    private fun matchMemberGroupId(userInfo: HashMap<String, Array<String>>?, memberGroupId: String?): Boolean {
        LogUtil.logInfo("[PPTagNotificationTask][checkID] userInfo: $userInfo, memberGroupId: $memberGroupId")
        // Matches only when the member_group_id array contains the notice's ID. Null userInfo or a
        // missing key gives false.
        if (userInfo == null) {
            LogUtil.logInfo("[PPTagNotificationTask][checkID] ユーザー情報がnullのため条件不一致.")
        } else if (userInfo["member_group_id"] == null) {
            LogUtil.logInfo("[PPTagNotificationTask][checkID] ID情報がnullのため条件不一致.")
        } else {
            LogUtil.logInfo("[PPTagNotificationTask][checkID] ユーザー情報(ID): ${userInfo["member_group_id"]}, size: ${userInfo["member_group_id"]?.size}")
            for (uGroupId in userInfo["member_group_id"]!!) {
                LogUtil.logInfo("[PPTagNotificationTask][checkID] uGroupId: $uGroupId")
                if (uGroupId == memberGroupId) {
                    LogUtil.logInfo("[PPTagNotificationTask][checkID] ID情報が条件一致.")
                    return true
                }
            }
            LogUtil.logInfo("[PPTagNotificationTask][checkID] ID情報が条件不一致.")
        }
        return false
    }

    /**
     * POI条件の一致チェック
     *
     * @param userInfo ユーザー分類情報(会員IDを含む)
     * @param poiConfig  通知に設定されたPOI情報
     * @return 一致した場合true
     */
    private fun matchPoiConfig(userInfo: HashMap<String, Array<String>>?, poiConfig: PoiConfig): Boolean {
        LogUtil.logInfo("[PPTagNotificationTask][checkPOI] userInfo: $userInfo, poiConfig: $poiConfig")
        // Needs at least one of home, work or other in userInfo. Each POI type is lowercased with
        // the default locale to name a userInfo key, and that key's values are compared with
        // geoAreaTagId; for example, type "HOME" looks up "home".
        if (userInfo == null) {
            LogUtil.logInfo("[PPTagNotificationTask][checkPOI] ユーザー情報がnullのため条件不一致.")
        } else if (userInfo["home"] == null && userInfo["work"] == null && userInfo["other"] == null) {
            LogUtil.logInfo("[PPTagNotificationTask][checkPOI] POI情報がnullのため条件不一致.")
        } else {
            LogUtil.logInfo("[PPTagNotificationTask][checkPOI] 通知のPOI情報: ${poiConfig.poiTypes}, size: ${poiConfig.poiTypes?.size}")
            // Null poiTypes give no match.
            if (poiConfig.poiTypes != null) {
                if (poiConfig.poiTypes == null) {
                    throw NullPointerException()
                }
                for (col in poiConfig.poiTypes!!) {
                    if (userInfo[col.lowercase(Locale.getDefault())] != null) {
                        for (uCol in userInfo[col.lowercase(Locale.getDefault())] ?: throw NullPointerException()) {
                            if (uCol == poiConfig.geoAreaTagId) {
                                LogUtil.logInfo("[PPTagNotificationTask][checkPOI] POI情報条件一致 : $uCol")
                                return true
                            }
                        }
                    }
                }
            }
            LogUtil.logInfo("[PPTagNotificationTask][checkPOI] POI情報条件不一致.")
        }
        return false
    }

    /**
     * 指定されたフリークエンシーコンフィグ値の通知可能時間内かをチェックする。
     *
     * @param frequencyConfig プッシュ通知可否チェックを行うフリークエンシーコンフィグ値
     * @return 有効な通知時間帯内であればtrue、範囲外であればfalse
     */
    private fun isWithinNoticeTime(frequencyConfig: FrequencyConfig?): Boolean {
        // A null config or any exception yields true. The result is false only when isNgTimeSet
        // accepts both NG times and the current time lies inside them.
        if (frequencyConfig == null) {
            return true
        }
        try {
            val startTime = frequencyConfig.ngStartTime
            val endTime = frequencyConfig.ngEndTime

            if (FrequencyChecker.instance.isNgTimeSet(startTime, endTime)) {
                if(DateUtil.isInTimeRange(startTime, endTime)) {
                    return false  //　指定された通知活動NG時間帯の場合
                }
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPTagNotificationTask][isEnableNoticeFromTheViewPointOfTime] : " + e.message, e)
        }
        return true
    }

    /**
     * 指定されたフリークエンシーコンフィグ値の通知可能な1日あたりの通知発行上限値チェック
     *
     * @param frequencyConfig   フリークエンシーコンフィグ値
     * @param noticeCountDaily  1日あたりの通知回数
     * @param lastNoticeDateStr 通知済みとなった最終通知日時
     * @return 通知可能な場合true 上限を超えて通知不可の場合false
     */
    private fun isWithinFrequencyLimit(frequencyConfig: FrequencyConfig?, noticeCountDaily: Int, lastNoticeDateStr: String?): Boolean {
        // A null config throws inside the try and is caught, so it yields true. Rule (1) applies
        // only for a positive maxNoticeCountDaily, and rule (4) only for a positive
        // userPushIntervalTime with a known last date. Each rule refuses when its FrequencyChecker
        // call reports true.
        try {
            if (frequencyConfig == null) {
                throw NullPointerException()
            }
            val max = frequencyConfig.maxNoticeCountDaily

            //.フリークエンシーチェック(1) ユーザーに通知可能な上限でチェック
            if ((0 < max) && FrequencyChecker.instance.isAtMost(max, noticeCountDaily)) {
                return false
            }
            //フリークエンシーチェック(4)　ユーザの通知間隔チェック
            val sec = frequencyConfig.userPushIntervalTime
            if (sec > 0 && lastNoticeDateStr != null && FrequencyChecker.instance.isIntervalElapsed(sec, lastNoticeDateStr)) {
                return false
            }
        } catch (e: Exception) {
            LogUtil.logException("[PPTagNotificationTask][isEnableNotice] : " + e.message, e)
        }
        return true
    }

    /**
     * 指定されたフリークエンシーコンフィグ値の1ユーザに通知可能な開封済通知の上限値チェック
     * (1)ユーザに通知可能な開封済み通知の上限で確認
     *
     * @param notificationFrequencyConfig   通知のコンフィグ値
     * @param notificationDataEntity        サービスDBより取得してあるレコード情報
     * @return true：上限以内 false：上限を超えている (1)ユーザに通知可能な開封済み通知の上限
     */
    private fun isUnderOpenLimit(notificationFrequencyConfig: FrequencyConfig, notificationDataEntity: NotificationDataEntity?): Boolean {
        // A noticeCount of 0 means no open limit. With noticeCount 3, an openedCount of 3 refuses
        // and 2 allows. A null entity with a nonzero limit throws.
        if (0 != notificationFrequencyConfig.noticeCount) {
            if (notificationDataEntity == null) {
                throw NullPointerException()
            }

            if (notificationDataEntity.getOpenedCount() >= notificationFrequencyConfig.noticeCount) {
                // フリークエンシーチェック(1) ユーザに通知可能な上限を超えている
                return false
            }
        }
        return true
    }

    /**
     * 指定されたフリークエンシーコンフィグ値でフリークエンシーチェック(2)(3)を行う
     *
     * @param notificationFrequencyConfig   フリークエンシーコンフィグ値
     * @param notificationDataEntity        サービスDBより取得してあるレコード情報
     * @param lastNoticeDateStr             最終通知時間
     * @return 通知可能な場合true 上限を超えて通知不可の場合false
     */
    private fun isNoticeAllowed(notificationFrequencyConfig: FrequencyConfig, notificationDataEntity: NotificationDataEntity?, lastNoticeDateStr: String): Boolean {
        // Starts at true, and any exception from canPush, including one from a null entity, is
        // logged and leaves it true.
        var isEnable = true

        try {
            // フリークエンシーチェック(2)(3)
            isEnable = FrequencyChecker.instance.canPush(notificationFrequencyConfig, notificationDataEntity!!, lastNoticeDateStr)
        } catch (e: Exception) {
            LogUtil.logException("[PPTagNotificationTask][isEnableNoticeOfNotification] : " + e.message, e)
        }
        LogUtil.logInfo("[PPTagNotificationTask][isEnableNoticeOfNotification]isEnable:$isEnable")
        return isEnable
    }

    /**
     * 1日あたりの通知済み回数を返却する
     *
     * @return 通知済み回数
     */
    private fun getDailyNoticeCount(context: Context) : Int {
        return NotificationPreferences.getNoticedCountDaily(context)
    }

    /**
     * 通知IDごとの通知済み回数を返却する
     *
     * @return 通知済み回数
     */
    private fun getDailyNoticeCountById(context: Context, noticeId: String) : Int {
        // Per-ID count from preferences, which sendTagNotification resets when the per-ID date is
        // not today.
        return NotificationPreferences.getNoticeCount(context, noticeId)
    }

    /**
     * 最終通知日時を返却する
     *
     * @return 最終通知日時文字列 / 未保存の場合 null
     */
    private fun getLastNoticeDate(context: Context): String? {
        // Global last notice date, which saveNotificationPreferences writes on every issued or
        // queued notice.
        val lastNoticedDate = NotificationPreferences.getLastNoticedDate(context)
        if (lastNoticedDate != null) {
            return lastNoticedDate
        }
        return null
    }

    private fun getDbErrorCount(context: Context): Int {
        // Daily DB error count. It is reset together with the daily count and compared against ten
        // in isDbErrorLimitReached.
        return NotificationPreferences.getDatabaseErrorCount(context)
    }

    /**
     * 受信した通知リストで通知判定処理を行う
     *
     * @param context アプリコンテキスト
     * @param jsonData レスポンス
     * @param hashMap 引数オブジェクト (tagInfo)
     */
    fun handleReceivedNoticelist(context:Context, jsonData:String, hashMap: HashMap<String, Any>) {
        LogUtil.logInfo("[PPTagNotificationTask][handleReceivedNoticelist] jsonData: $jsonData")

        // A missing or non-PPTagInf tagInfo entry makes this cast throw. sdkCall is read from the
        // value noticeWithTag stored, because this call carries only the JSON.
        val tagInf = hashMap["tagInfo"] as PPTagInf
        val request = PPNoticeListRequest(context)
        val noticeList = request.parseResponse(jsonData)
        val sdkCall = SharedPrefsAccessor.getBoolean(context, "PPTagNotificationTask","sdkCall")

        checkNotification(context, noticeList, tagInf, sdkCall )
    }

    /**
     * 実際に通知判定処理を行う
     * - タグ検知した場合の通知リスト判定処理
     *
     * @param context アプリコンテキスト
     * @param tagInf タグ検出情報
     */
    fun noticeWithTag(context: Context?, tagInf: PPTagInf?, sdkCall: Boolean) {
        LogUtil.logInfo("[PPTagNotificationTask][noticeWithTag]")

        // Checks run in order: null arguments give 1001, disabled notifications give 1010, then
        // local config limits give 1012. Each failure stops processing.
        if (context == null || tagInf == null) {
            doFailCallback(1001, sdkCall)
            return
        }

        /*
         * ＜通知可否条件チェック＞
         * 1. 端末の通知設定がONか
         * 2. 端末内コンフィグ(1日あたりの上限, 通知間隔, NG時間)で通知可能か
         */

        // 1. 端末の通知設定チェック
        if (!NotificationUtil.isNotificationEnabled(context)) {
            LogUtil.logInfo("[PPTagNotificationTask][noticeWithTag] 端末の通知設定がOFFのため、以降の処理を行わない")
            doFailCallback(1010, sdkCall)
            return
        }

        // 最終通知日時を取得する
        val lastNoticeDateStr: String? = getLastNoticeDate(context)

        // 最終通知日時 nullチェック
        val noticedCountDaily: Int
        // When the global last date is not today, the daily count and the DB error count restart
        // at 0, both here and in preferences.
        if (isDayTime(lastNoticeDateStr)) {
            // 最終通知日時が当日の場合、通知回数を取得する
            noticedCountDaily = getDailyNoticeCount(context)
        } else {
            // 最終通知日時が null or 当日でない場合、通知回数を0にリセット
            noticedCountDaily = 0
            resetNotificationPreferences(context)
        }

        // 端末内に存在するコンフィグの判定
        val config = FrequencyConfigController.instance.loadConfig(context)
        // Local config limits apply only while FrequencyChecker.isOneHourElapsed reports false for
        // this config; otherwise processing goes straight to the notice fetch.
        if (!FrequencyChecker.instance.isOneHourElapsed(config)) {
            if (!isWithinFrequencyLimit(config, noticedCountDaily, lastNoticeDateStr)) {
                /*
                 * 端末内コンフィグ(1日あたりの上限, 1ユーザーあたりの通知間隔)
                 */
                LogUtil.logInfo("[PPTagNotificationTask][noticeWithTag] 端末内コンフィグ(1日あたりの上限, 1ユーザーあたりの通知間隔)による通知発行不可")
                doFailCallback(1012, sdkCall)
                // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                        PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_LOCAL_PER_DAY),
                    null, config, noticedCountDaily, lastNoticeDateStr,"-1"
                )
                return
            } else if (!isWithinNoticeTime(config)) {
                /*
                 * 端末内コンフィグ(プッシュ通知不可の時間帯の設定)
                 */
                LogUtil.logInfo("[PPTagNotificationTask][noticeWithTag] 端末内コンフィグ(NG時間)による通知発行不可")
                doFailCallback(1012, sdkCall)
                // エラー処理(通知に対しての頻度コンフィグによる行動制限)
                ErrorCauseBroadcaster.instance.sendErrorCauseBroadcast(context, PPErrorCause(
                        PPErrorCause.ErrorKind.NOTIFICATION, PPErrorCause.ErrorCause.FREQUENCY_LOCAL_NG_TIME),
                    null, config, null, null,"-1"
                )
                return
            }
        }

        LogUtil.logInfo("[PPTagNotificationTask][noticeWithTag] tagDir  : " + tagInf.targetTagDir)
        LogUtil.logInfo("[PPTagNotificationTask][noticeWithTag] tag Id : " + tagInf.tagId)
        LogUtil.logInfo("[PPTagNotificationTask][noticeWithTag] event  : " + tagInf.event)

        // sdkCallの格納
        SharedPrefsAccessor.putBoolean(context, "PPTagNotificationTask","sdkCall", sdkCall)

        // 通知リストリクエストの準備
        val request = PPNoticeListRequest(context)
        // sdkCall was stored just above so that handleReceivedNoticelist and
        // handleReceivedUserInfo, which receive no sdkCall argument, can read it back.
        request.setTagInf(tagInf)
        // The list is fetched directly when connected and FCM is not forced. Otherwise
        // requestFcmNotices is sent, and no decision or callback happens in this call.
        if (NetworkUtil.isConnected(context) && !PPSettingsSharedPreferences.isFcmCommunicationForced(context)) {
            /*
             * 通信接続している場合 and FCM通信強制の設定がtrueでなければ通知リストを直接取得して判定する
             */
            LogUtil.logInfo("[PPTagNotificationTask][noticeWithTag] ローカル通知 (ネットワーク接続あり) -> S3")
            checkNotification(context, request.fetchNotices(), tagInf, sdkCall)
        } else {
            /*
             * 通信接続していない場合 - or - FCM通信強制の設定がtrueの場合、fcm経由で通知判定する
             */
            LogUtil.logInfo("[PPTagNotificationTask][noticeWithTag] ローカル通知 (ネットワーク接続なし) -> FCM")
            request.requestFcmNotices()
        }
    }

    /**
     * 通知ユーザー情報取得リクエスト実行のレスポンス
     *
     * @param context アプリコンテキスト
     * @param jsonData レスポンス
     * @param hashMap 引数オブジェクト (tagInfo, notificationList)
     */
    fun handleReceivedUserInfo(context: Context, jsonData :String, hashMap: HashMap<String, Any>) {
        LogUtil.logInfo("[PPTagNotificationTask][handleReceivedUserInfo] jsonData: " + jsonData)

        // With as? casts, a missing or mistyped entry ends the call silently, without a callback.
        val tagInf = hashMap["tagInfo"] as? PPTagInf
        val notificationList = hashMap["notificationList"] as? MutableList<NotificationData>
        if (tagInf == null || notificationList == null) {
            return
        }

        val request = PPUserInfoRequest(context)
        val userInfo = request.parseUserInfo(jsonData)
        val sdkCall = SharedPrefsAccessor.getBoolean(context, "PPTagNotificationTask","sdkCall")

        // A null user info sends 1004 but does not return, so callNotification still runs with
        // null userInfo, and notices with POI or group conditions then fail them.
        if (userInfo == null) {
            doFailCallback(1004, sdkCall)
        }

        callNotification(context, notificationList, tagInf, userInfo, sdkCall)
    }
}
