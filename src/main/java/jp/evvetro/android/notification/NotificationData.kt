package jp.evvetro.android.notification

import jp.evvetro.android.notification.poi.PoiConfig
import jp.evvetro.android.notification.condition.ConditionMap
import jp.evvetro.android.notification.frequency.FrequencyConfig

/**
 * プッシュ通知メッセージのデータ管理クラス<br></br>
 */
class NotificationData {
    /**
     * 通知ID取得.<br></br>
     * @return 通知ID取得
     */
    var noticeId = ""
    /**
     * タイトルを取得
     * @return タイトル
     */
    var title: String? = null

    /**
     * 通知メッセージを取得
     * @return 通知メッセージ
     */
    var message: String? = null

    /**
     * URLを取得
     * @return URL
     */
    var url: String? = null
    /**
     * 通知の種類を取得
     * @return 通知の種類
     */
    var kind: FrequencyConfig? = null
    /**
     * 通知に付随するボタンを取得
     * @return ボタンリスト
     */
    var buttons: List<ConditionMap>? = null
    /**
     * 画像リンクのスタイルを取得
     * @return 画像リンクのスタイル
     */
    var style: PoiConfig? = null

    /**
     * 画像のURLを取得
     * @return 画像のURL
     */
    var imageUrl: String? = null

    /**
     * スケジュールの開始日
     * @return　スケジュールの開始日
     */
    var startDate: String? = null

    /**
     * スケジュールの終了日
     * @return　スケジュールの終了日
     */
    var endDate: String? = null

    /**
     * 付加データ入力フィールド
     * @return　付加データ入力フィールド.
     */
    var extraData: String? = null


    /**
     * 緊急の通知かどうか
     */
    var urgent: Boolean = false


    /**
     * 表示モード
     *   NOTIFICATION_BAR ステータスバーへの通知
     *   APPDATA_ONLY アプリ開封のみ利用(通知バーへのパッシブ型通知の停止)
     */
    var displayMode:DisplayMode = DisplayMode.NOTIFICATION_BAR


    /**
     * 表示方法
     */
    enum class DisplayMode {
        /**
         * issueNotification shows nothing unless noticeId parses as a Long and title and message
         * are non-empty. The urgent flag selects the impression-with-visit log.
         */
        NOTIFICATION_BAR, // 通知バーに表示
        /**
         * APPDATA_ONLY is meant for delivery to the app without a status bar entry.
         */
        APPDATA_ONLY      // 開封インテントのみ通知(通知バーに表示されない)
    }
}
