/*
 * Supplies the FCM sender ID through a getter that logs the value on every read.
 */
package jp.evvetro.android.constants

import jp.evvetro.android.util.LogUtil

object NotificationConstants {

    val senderId: String
        get() {
            val senderId = "YOUR_FCM_SENDER_ID"

            LogUtil.logInfo("[PPNotificationConstants][デバッグ] senderId :" + senderId)
            return senderId
        }
}
