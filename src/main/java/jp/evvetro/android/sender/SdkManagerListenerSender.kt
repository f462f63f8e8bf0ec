/*
 * Reports whether the service started to an app-supplied listener kept in a companion field shared
 * by all instances. The one-argument constructor replaces that listener, and the primary
 * constructor leaves it as it was. Success and failure calls each hand a Runnable to TaskExecutor;
 * the Runnable reads the field when it runs, does nothing if it is null and logs any exception the
 * listener throws.
 */
package jp.evvetro.android.sender

import jp.evvetro.android.PPSDKManagerListener
import jp.evvetro.android.tasks.TaskExecutor
import jp.evvetro.android.util.LogUtil

class SdkManagerListenerSender() {
    constructor(ppSDKManagerListener : PPSDKManagerListener) : this() {
        sdkManagerListener = ppSDKManagerListener
    }

    fun notifySuccessServiceStart() {
        TaskExecutor().execute(ServiceStartSuccessRunnable)
    }

    fun notifyFailureServiceStart(code: Int) {
        TaskExecutor().execute(ServiceStartFailureRunnable(code))
    }

    private class ServiceStartFailureRunnable(private val code: Int) : Runnable {

        override fun run() {
            try {
                if (sdkManagerListener == null) {
                    return
                }
                sdkManagerListener!!.onFailureServiceStart(code)
            } catch (e: Exception) {
                // メッセージ送信失敗しログに例外を出力
                LogUtil.logException("[PPSDKManagerListenerSender][onFailureServiceStart] : " + e.message, e)
            }

        }
    }

    /**
     * The success task carries no data, so one shared object is reused for every call.
     */
    private object ServiceStartSuccessRunnable : Runnable {

        override fun run() {
            try {
                if (sdkManagerListener == null) {
                    return
                }
                sdkManagerListener!!.onSuccessServiceStart()
            } catch (e: Exception) {
                // メッセージ送信失敗しログに例外を出力
                LogUtil.logException("[PPSDKManagerListenerSender][onSuccessStartedCallback] : " + e.message, e)
            }

        }
    }

    companion object {

        private var sdkManagerListener: PPSDKManagerListener? = null
    }
}
