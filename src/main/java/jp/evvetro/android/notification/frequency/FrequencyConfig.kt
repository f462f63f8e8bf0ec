package jp.evvetro.android.notification.frequency

import java.util.Date

/**
 * 投通の頻度制限設定情報を保持するクラス
 *
 */
class FrequencyConfig {

    /**
     * 最大通知回数。
     */
    var maxNoticeCountDaily: Int = 0

    /**
     * 個人の設定を考慮したプッシュ間隔。
     */
    var userPushIntervalTime: Int = 0

    /**
     * 投通時間外の始まりの時刻。
     */
    var ngStartTime: String? = null

    /**
     * 投通時間外の終わりの時刻。
     */
    var ngEndTime: String? = null

    /**
     * 1日に何回投通できるか。
     */
    var pushLimit: Int = 0

    /**
     * 最後にアプリ側で投通してから投通可能になるまでの時間。
     */
    var pushIntervalTime: Int = 0

    /**
     * 通知した数
     */
    var noticeCount: Int = 0

    /**
     * フリークエンシー設定の更新日。1時間に一回の更新確認のため取得する情報。
     */
    var configUpdateDate: Date? = null

    /**
     * 通知日付のマップ
     */
    var noticedDates: HashMap<String, String>? = null
}
