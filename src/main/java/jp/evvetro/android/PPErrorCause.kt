/*
 * Pairs an error kind with an error cause as one serializable value, and defines the Bundle keys
 * under which error details travel. One constant names the error-cause action and one key carries
 * the kind/cause pair itself. The remaining keys carry the notification ID, display history, or
 * the frequency-control settings that belong to particular causes.
 */
package jp.evvetro.android

import java.io.Serializable

/**
 * アプリ側エラー通知UIを表示すべき理由として、Kind/Causeを規定する
 * KeyCodeはBundle引数のキー
 */
@Deprecated("")
class PPErrorCause internal constructor(val kind : ErrorKind /* エラー種別 */, val cause : ErrorCause /* エラー理由 */) : Serializable {

    /**
     * Which area the error came from.
     */
    enum class ErrorKind {
        BEACON, GEO_AREA, WIFI, NOTIFICATION, UNKNOWN
    }

    /**
     * Why the error occurred; most values name a frequency-limit check, alongside NETWORK,
     * NOTIFICATION_INFO and UNKNOWN.
     */
    enum class ErrorCause {
        FREQUENCY, FREQUENCY_LOCAL_PER_DAY, FREQUENCY_LOCAL_NG_TIME, FREQUENCY_PER_DAY, FREQUENCY_PER_NOTIFICATION, FREQUENCY_NG_TIME, FREQUENCY_OPENED_COUNT, NETWORK, NOTIFICATION_INFO, UNKNOWN
    }

    companion object {

        /** KIND/CAUSE自体のキー  */
        const val PPSDK_ACTION_ERROR_CAUSE = "jp.evvetro.android.ERROR_CAUSE"


        /**
         * Bundle key for the kind/cause pair; the class is Serializable, so an instance can be
         * placed in a Bundle under this key.
         */
        const val PPSDK_ACTION_KEY_ERROR_CAUSE = "ppsdk_action_key_error_cause"

        /** Notificationの表示履歴（内部処理用）  */
        const val PPSDK_ACTION_KEY_ERROR_NOTICE_DATA = "ppsdk_action_key_error_notice_data"

        // データキー（周波数制御状態をKIND/CAUSE事に
        /** KIND共通=通知ID  */
        const val PPSDK_ACTION_KEY_NOTICE_ID = "ppsdk_action_key_notice_id"
        /** [FREQUENCY]1日**回  */
        const val PPSDK_ACTION_KEY_COUNT_PER_DAY = "ppsdk_action_key_count_per_day"
        /** [FREQUENCY_PER_NOTIFICATION]最後にNotificationが表示された時間  */
        const val PPSDK_ACTION_KEY_LAST_NOTICE_DATE = "ppsdk_action_key_last_notice_date"
        /** [FREQUENCY_NG_TIME]設定情報.NG開始時間  */
        const val PPSDK_ACTION_KEY_ERROR_FREQUENCY_NG_START = "ppsdk_action_key_error_frequency_ng_start"
        /** [FREQUENCY_NG_TIME]設定情報.NG終了時間  */
        const val PPSDK_ACTION_KEY_ERROR_FREQUENCY_NG_END = "ppsdk_action_key_error_frequency_ng_end"
        /** [FREQUENCY_OPENED_COUNT]設定情報.1日のPUSH通知間隔  */
        const val PPSDK_ACTION_KEY_ERROR_FREQUENCY_PUSH_INTERVAL = "ppsdk_action_key_error_frequency_push_interval"
        /** [FREQUENCY_OPENED_COUNT]設定情報.1日のPUSH通知上限回数  */
        const val PPSDK_ACTION_KEY_ERROR_FREQUENCY_PUSH_LIMIT = "ppsdk_action_key_error_frequency_push_limit"
        /** [FREQUENCY_OPENED_COUNT]設定情報.再生回数  */
        const val PPSDK_ACTION_KEY_ERROR_FREQUENCY_MAX_COUNT = "ppsdk_action_key_error_frequency_max_count"
        /** [FREQUENCY_OPENED_COUNT]設定情報.再プッシュ回数  */
        const val PPSDK_ACTION_KEY_ERROR_FREQUENCY_RE_PUSH_COUNT = "ppsdk_action_key_error_frequency_re_push_count"
        /** [FREQUENCY_OPENED_COUNT]設定情報.ユーザ操作インターバル  */
        const val PPSDK_ACTION_KEY_ERROR_FREQUENCY_USER_INTERVAL = "ppsdk_action_key_error_frequency_user_interval"
    }
}
