/*
 * Sends a diagnostic broadcast explaining why a notification was not shown, but only when the
 * app's debug setting for error-cause notifications is on. The error cause and notice id are
 * always attached. The notice data, daily count, last notice date and frequency settings are added
 * only when supplied, so a receiver must treat each of those extras as possibly absent. Delivery
 * is limited to the host app's package.
 */
package jp.evvetro.android.sender

import android.content.Context
import android.content.Intent
import jp.evvetro.android.PPErrorCause
import jp.evvetro.android.data.entity.NotificationDataEntity
import jp.evvetro.android.notification.frequency.FrequencyConfig
import jp.evvetro.android.util.AppMeta
import java.io.Serializable

@Deprecated("")
object ErrorCauseBroadcaster {

    /** Callers reach the object as ErrorCauseBroadcaster.instance. */
    val instance get() = this

        /** エラー原因をintentに設定し、アプリ内に飛ばす  */
        fun sendErrorCauseBroadcast( context: Context, errorCause: PPErrorCause, notificationData: NotificationDataEntity?, frequencyConfig: FrequencyConfig?, countPerDay: Int?, lastNoticeDate: String?, noticeId: String) {

            // With the debug switch off, the method returns before building an Intent, so a call
            // costs only this check.
            if (!AppMeta.isDebugErrorCauseNotification(context)) {
                return
            }

            val intent = Intent()
            intent.action = "jp.evvetro.android.ERROR_CAUSE"
            // The cast selects the Serializable overload of putExtra, as with the notice data
            // below.
            intent.putExtra("ppsdk_action_key_error_cause", errorCause as Serializable)
            intent.putExtra("ppsdk_action_key_notice_id", noticeId)

            if (notificationData != null) {
                val noticeData = notificationData
                intent.putExtra("ppsdk_action_key_error_notice_data", noticeData as Serializable)
            }

            if (countPerDay != null) {
                intent.putExtra("ppsdk_action_key_count_per_day", countPerDay)
            }

            if (lastNoticeDate != null) {
                intent.putExtra("ppsdk_action_key_last_notice_date", lastNoticeDate)
            }

            // All seven frequency values are written together, so if one of these keys is present
            // the others are too; a null config leaves all of them out.
            if (frequencyConfig != null) {
                // NOTE: Frequency系
                intent.putExtra(
                    "ppsdk_action_key_error_frequency_max_count",
                    frequencyConfig.maxNoticeCountDaily
                )
                intent.putExtra(
                    "ppsdk_action_key_error_frequency_user_interval",
                    frequencyConfig.userPushIntervalTime
                )
                intent.putExtra(
                    "ppsdk_action_key_error_frequency_push_limit",
                    frequencyConfig.pushLimit
                )
                intent.putExtra(
                    "ppsdk_action_key_error_frequency_push_interval",
                    frequencyConfig.pushIntervalTime
                )
                intent.putExtra(
                    "ppsdk_action_key_error_frequency_ng_start",
                    frequencyConfig.ngStartTime
                )
                intent.putExtra(
                    "ppsdk_action_key_error_frequency_ng_end",
                    frequencyConfig.ngEndTime
                )
                intent.putExtra(
                    "ppsdk_action_key_error_frequency_re_push_count",
                    frequencyConfig.noticeCount
                )
            }

            // Restricting the package keeps this diagnostic data inside the app.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
    }
