/*
 * Reports a click-handling failure code to an optional listener by wrapping the call in a Runnable
 * handed to TaskExecutor. The listener is captured when the failure is reported. A null listener
 * makes the task do nothing, and any exception the listener throws is logged rather than
 * propagated.
 */
package jp.evvetro.android.sender

import jp.evvetro.android.PPSDKClickUserAppNotificationListener
import jp.evvetro.android.tasks.TaskExecutor
import jp.evvetro.android.util.LogUtil

internal object ClickUserAppNotificationListenerSender {

    /** Callers reach the object as ClickUserAppNotificationListenerSender.instance. */
    val instance get() = this
    fun notifyClickUserAppNotificationFailure(code: Int, listener: PPSDKClickUserAppNotificationListener?) {
        TaskExecutor().execute(FailureRunnable(listener, code))
    }

    private class FailureRunnable(
        private val listener: PPSDKClickUserAppNotificationListener?,
        private val code: Int
    ) : Runnable {
        override fun run() {
            try {
                if (listener == null) {
                    return
                }
                listener.onFailure(code)
            } catch (e: Exception) {
                // メッセージ送信失敗しログに例外を出力
                LogUtil.logException("[PPClickUserAppNotificationListenerSender] run : " + e.message, e)
            }
        }
    }
}
