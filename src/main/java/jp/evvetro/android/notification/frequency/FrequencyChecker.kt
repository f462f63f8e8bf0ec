/*
 * Decides whether a push may be sent and when the per-notice counters are reset, using a
 * FrequencyConfig and a NotificationDataEntity. resetNoticeCountIfNeeded compares the config's
 * stored notice dates with the entity's resetTime and today's date, and clears the counts at most
 * once per day. canPush applies the daily push limit and the push interval. isConfigDefault
 * reports whether every limit still holds its unset value (0 or "00:00"), and isOneHourElapsed
 * reports whether the config is at least an hour old. The object keeps no state of its own; resets
 * are persisted through NotificationPreferences.
 */
package jp.evvetro.android.notification.frequency

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.data.entity.NotificationDataEntity
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.NotificationPreferences
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object FrequencyChecker {

    /** Callers reach the object as FrequencyChecker.instance. */
    val instance get() = this

    /**
     * 最大通知回数が設定されているかをチェックする。
     *
     * @return 未設定の場合は true
     */
    private fun isMaxNoticeCountUnset(maxNoticeCountDaily: Int): Boolean {
        return maxNoticeCountDaily == 0
    }

    /**
     * 投通外時間始まりの時刻が未設定かをチェックする。
     *
     * @return 未設定の場合は true
     */
    private fun isNgStartTimeUnset(targetOutsideStartTime: String?): Boolean {
        // Only the exact string "00:00" counts as unset. null returns false here, so callers test
        // for null first.
        return targetOutsideStartTime == "00:00"
    }

    /**
     * 投通外時間終わりの時刻が未設定かをチェックする。
     *
     * @return 未設定の場合は true
     */
    private fun isNgEndTimeUnset(targetOutsideEndTime: String?): Boolean {
        return targetOutsideEndTime == "00:00"
    }

    /**
     * SDKとしてユーザ設定を考慮して再度送信するまで猶予時間が設定されているかをチェックする。
     *
     * @return 未設定の場合は true
     */
    private fun isUserPushIntervalUnset(userPushIntervalTime: Int): Boolean {
        return userPushIntervalTime == 0
    }

    /**
     * 最後にアプリ側で投通してから投通可能になるまでの時間が設定されているかをチェックする。
     *
     * @return 未設定の場合は true
     */
    private fun isPushIntervalUnset(pushIntervalTime: Int): Boolean {
        return pushIntervalTime == 0
    }

    /**
     * 1日に何回投通できるかが設定されているかをチェックする。
     *
     * @return 未設定の場合は true
     */
    private fun isPushLimitUnset(pushLimit: Int): Boolean {
        return pushLimit == 0
    }

    /**
     * 通知回数をリセットするかを判定し、必要であればリセットするメソッド。
     *
     * 処理の流れ：
     * （１）通知日付のマップから通知日付を一つ一つ取得
     * （２）現在時刻より前の通知日付で、保存済みの最終通知日付より後のものが見つかった場合、
     *      最終通知日付が今日でなければ通知回数をリセットし、通知情報を返す。
     *
     */
    fun resetNoticeCountIfNeeded(
        context: Context,
        ndEntity: NotificationDataEntity,
        noticeFrequencyConfig: FrequencyConfig
    ): NotificationDataEntity {
        // One pattern both formats today and parses the stored dates and resetTime, so all of them
        // compare as yyyy-MM-dd strings or as local-midnight timestamps.
        val currentDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // 端末内にある現在の日付を取得
        val currentDate = currentDateFormat.format(Date())
        // 通知日付を保持する手段
        // （現在の端末に登録された通知情報から通知日付を取得し、現在の日付と異なるかを判定するため）
        val lastNoticedDates = noticeFrequencyConfig.noticedDates
        val currentTime = Date().time    // 現在の日時

        if (lastNoticedDates != null) {    // リストが存在する場合
            // リストから通知日付文字列を一つ一つ取得
            for ((_, value) in lastNoticedDates.entries) {
                try {
                    // 通知日の情報を加工
                    if ("null" != value) {
                        // A parsed day is local midnight, so an entry for today already passes
                        // targetTime < currentTime and only future days are skipped. HashMap
                        // iteration order is not defined, so which qualifying entry is seen first
                        // is not fixed.
                        val parsedDate: Date = currentDateFormat.parse(value)!!
                        val targetTime: Long = parsedDate.time
                        // 現在時刻より前の通知日付の場合
                        if (targetTime < currentTime) {

                            // An empty resetTime means no reset is recorded, so any past date
                            // qualifies. Otherwise, dates on or before the last reset day are
                            // skipped.
                            if (ndEntity.resetTime != "") {

                                val savedLastNoticedDate: Date =
                                    currentDateFormat.parse(ndEntity.resetTime)!!

                                if (targetTime <= savedLastNoticedDate.time) {
                                    continue
                                }
                            }

                            // 保存されている最終通知日付が当日ではない場合
                            // リセット可能
                            if (currentDate != ndEntity.resetTime) {
                                // １通知情報のリセットを行う
                                NotificationPreferences.resetNoticeCount(context, ndEntity.noticeId)
                                ndEntity.openedCount = 0 // 通知回数を0に設定する（次は1からカウントできます。）
                                ndEntity.notifiedCount = 0 // 投通回数を0にリセットする
                                // 最終お知らせ通知日付をnullにリセットする
                                NotificationPreferences.setLastNoticedDateOf(
                                    context,
                                    ndEntity.noticeId,
                                    null
                                )
                                // 最終お知らせ通知日付を現在日付に更新する
                                ndEntity.resetTime = currentDate
                            }
                            // 通知情報 NDEntityオブジェクトをリターンする
                            return ndEntity
                        }
                    }
                } catch (pe: ParseException) {
                    // エラー処理
                    LogUtil.logError("Can not parse strResetDate.", pe)
                    // If a date or resetTime fails to parse, the error is logged and recorded, and
                    // the loop moves on to the next entry.
                    LogCreateHandler.createErrorLog(
                        context, ExceptionConverter.fromThrowable(pe)
                    )
                }

            }
        }
        // 通知数のリセットを行わない場合
        return ndEntity
    }



    /**
     * 投通外の時間が設定されているかをチェックする。
     *
     * @param ngStartTime 投通外の始まりの時間
     * @param ngEndTime 投通外の終わりの時間
     * @return 投通外の設定時間が0:00-0:00の時はfalse 0:00-23:59など設定されていると認識した場合はtrue
     */
    fun isNgTimeSet(ngStartTime: String?, ngEndTime: String?): Boolean {
        // Null or empty on either side means no NG window. Otherwise only "00:00"-"00:00" counts
        // as unset, so "00:00"-"23:59" and "22:00"-"07:00" both return true.
        return if (TextUtils.isEmpty(ngStartTime) || TextUtils.isEmpty(ngEndTime)) {
            false
        } else !(ngStartTime == "00:00"
                && ngEndTime == "00:00")
    }

    /**
     * コードに埋め込まれているデフォルトの頻度制限の通りかを判定します。
     *
     * @param config 配信設定
     * @return 全てデフォルトならtrue  デフォルトでないものが1つでも存在するならfalse
     */
    fun isConfigDefault(config: FrequencyConfig?): Boolean {
        // A missing config counts as all defaults. noticeCount, noticedDates and configUpdateDate
        // are never examined, and a null NG time counts as unset.
        if (config == null) {
            return true
        }
        // 最大通知回数が設定されている場合、デフォルト以外の値が設定されているということなので
        // falseを返す
        if (!isMaxNoticeCountUnset(config.maxNoticeCountDaily)) {
            return false
        }

        // 投通外時間始まりの時刻が設定されている場合、デフォルト以外の値が設定
        // されているということなのでfalseを返す
        val targetStartTime = config.ngStartTime
        if (targetStartTime != null && !isNgStartTimeUnset(targetStartTime)) {
            return false
        }

        // 投通外時間終わりの時刻が設定されている場合、デフォルト以外の値が設定
        // されているということなのでfalseを返す
        val targetEndTime = config.ngEndTime
        if (targetEndTime != null && !isNgEndTimeUnset(targetEndTime)) {
            return false
        }

        // SDKとしてユーザ設定を考慮して再度送信するまで猶予時間が設定されている場合、
        // デフォルト以外の値が設定されているということ
        // なのでfalseを返す
        if (!isUserPushIntervalUnset(config.userPushIntervalTime)) {
            return false
        }

        // 最後にアプリ側で投通してから投通可能になるまでの時間が設定されている場合、
        // デフォルト以外の値が設定されているということ
        // なのでfalseを返す
        if (!isPushIntervalUnset(config.pushIntervalTime)) {
            return false
        }

        // 1日に何回投通できるかが設定されている場合、
        // デフォルト以外の値が設定されているということ
        // なのでfalseを返す
        return if (!isPushLimitUnset(config.pushLimit)) {
            false
        } else {
            true
        }

    }

    @Throws(ParseException::class)
    fun canPush(frequencyConfig: FrequencyConfig, ndEntity: NotificationDataEntity, pushDate: String): Boolean {
        val pushLimitCount: Int = frequencyConfig.pushLimit
        // A limit of 0 means no cap. Example: pushLimit 3 with notifiedCount 3 gives 3 <= 3, so
        // the push is refused; notifiedCount 2 passes.
        if (pushLimitCount > 0 && pushLimitCount <= ndEntity.notifiedCount) { // 投通回数が可能な回数を超えている
            return false
        }
        val pushIntervalTime: Int = frequencyConfig.pushIntervalTime
        // With an interval of 0 this check is skipped and the result is true. A ParseException
        // from pushDate propagates to the caller.
        return if (pushIntervalTime > 0 && isIntervalElapsed(pushIntervalTime, pushDate)
        ) { // プッシュ間隔を満たしていない
            false
        } else true
    }

    /**
     * 最終通知日時からの経過時間が指定間隔（分）以内かを判定する。
     */
    @Throws(ParseException::class)
    fun isIntervalElapsed(pushIntervalTime: Int, lastNoticedDateStr: String): Boolean {
        val interval: Long = DateUtil.getMillisSinceDefault(lastNoticedDateStr)
        // Converts minutes to milliseconds: 30 becomes 1,800,000. A last push 10 minutes ago gives
        // 600,000 <= 1,800,000, so this returns true and canPush refuses.
        val configInterval = pushIntervalTime.toLong() * 60 * 1000      // ミリ秒に変換
        return interval <= configInterval
    }

    fun isAtMost(currentCount: Int, maxCount: Int): Boolean {
        // The comparison is inclusive: 3 against a maximum of 3 is true.
        return currentCount <= maxCount
    }

    fun isOneHourElapsed(frequencyConfig: FrequencyConfig): Boolean {

        // A null configUpdateDate gives true. Otherwise the result is true once the difference
        // reaches 3,600,000 ms; at 59 minutes it is false.
        return (
                frequencyConfig.configUpdateDate?.let { configUpdateDate ->
                    DateUtil.getNonNegativeDiffMillis(Date(), configUpdateDate)
                }?.let { diff ->
                    TimeUnit.SECONDS.toMillis(3600) <= diff
                } ?: true)
    }

}
