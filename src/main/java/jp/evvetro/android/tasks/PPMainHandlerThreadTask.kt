/*
 * Runs Runnables on named background HandlerThreads, one per purpose: main, beacon, WiFi,
 * notification, geo area and log creation. Callers get the single instance from getInstance, which
 * also records the application Context, and then call a postTo method. Each postTo method reads a
 * lazily built property that creates and starts its HandlerThread on first use, takes its Looper
 * and posts the Runnable through a new Handler. The threads live in companion fields, so they
 * persist across calls. Any exception while posting is written as an error log together with that
 * thread's alive flag and state.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.util.LogUtil

/**
 * 用途別のハンドラースレッドを管理する
 *
 * [ppsdk_main_thread]
 * メインスレッド
 *
 * [ppsdk_beacon_thread]
 * ビーコン用のスレッド
 *
 * [ppsdk_wifi_thread]
 * Wifi用のスレッド
 *
 * [pp_notification]
 * 端末通知生成専用
 *
 * [pp_geo_area_thread]
 * ジオエリア用のスレッド
 *
 * [pp_log_create_thread]
 * ログ生成用のスレッド
 */
class PPMainHandlerThreadTask
/**
 * Private, so the only instance is the one created and returned by getInstance.
 */
private constructor() {

    // Builds the extra text for error logs. For example, a started thread named
    // "WifiHandlerThread" gives "WifiHandlerThread isAlive:true, State:" followed by its state.
    // Returns null when the thread was never created.
    private fun getThreadHash(name: String, handlerThread: HandlerThread?): String? {
        return if (handlerThread == null) {
            null
        } else {
            "$name isAlive:${handlerThread.isAlive}, State:${handlerThread.state}"
        }
    }

    // Creates and starts the main HandlerThread on the first read only. Later reads return the
    // same thread and log its alive flag and state each time.
    private val mainThreadInstance: HandlerThread
        get() {
            if (mainThread == null) {
                // メインスレッド
                LogUtil.logInfo("[PPMainHandlerThreadTask][getMainThreadInstance] start")
                mainThread = HandlerThread("ppsdk_main_thread")
                // The thread must be started before its looper is read. HandlerThread.getLooper
                // returns null for a thread that is not alive, and once the thread is running it
                // waits until the looper is ready.
                mainThread!!.start()
            }
            LogUtil.logInfo("[PPMainHandlerThreadTask][getMainThreadInstance] isAlive(): " + mainThread!!.isAlive + ", State: " + mainThread!!.state)
            return mainThread!!
        }

    // Same lazy creation for the beacon thread, but this getter logs only when the thread is
    // created.
    private val beaconThreadInstance: HandlerThread
        get() {
            if (beaconThread == null) {
                // ビーコンスレッド
                LogUtil.logInfo("[PPMainHandlerThreadTask][getBeaconThreadInstance] start")
                beaconThread = HandlerThread("ppsdk_beacon_thread")
                beaconThread!!.start()
            }
            return beaconThread!!
        }

    // Lazily created thread, used only by postToWifiThread.
    private val wifiThreadInstance: HandlerThread
        get() {
            if (wifiThread == null) {
                // Wifiスレッド
                LogUtil.logInfo("[PPMainHandlerThreadTask][getWifiThreadInstance] start")
                wifiThread = HandlerThread("ppsdk_wifi_thread")
                wifiThread!!.start()
            }
            LogUtil.logInfo("[PPMainHandlerThreadTask][getWifiThreadInstance] isAlive(): " + wifiThread!!.isAlive + ", State: " + wifiThread!!.state)
            return wifiThread!!
        }

    // Lazily created thread, used only by postToNotificationThread.
    private val notificationThreadInstance: HandlerThread
        get() {
            if (notificationThread == null) {
                // 通知専用スレッド
                LogUtil.logInfo("[PPMainHandlerThreadTask][getNotificationThreadInstance] start")
                notificationThread = HandlerThread("pp_notification")
                notificationThread!!.start()
            }
            LogUtil.logInfo("[PPMainHandlerThreadTask][getNotificationThreadInstance] isAlive(): " + notificationThread!!.isAlive + ", State: " + notificationThread!!.state)
            return notificationThread!!
        }

    // Lazily created thread, used only by postToGeoAreaThread.
    private val geoAreaThreadInstance: HandlerThread
        get() {
            if (geoAreaThread == null) {
                // GeoArea関連の処理用スレッド
                LogUtil.logInfo("[PPMainHandlerThreadTask][getGeoAreaThreadInstance] start")
                geoAreaThread = HandlerThread("pp_geo_area_thread")
                geoAreaThread!!.start()
            }
            LogUtil.logInfo("[PPMainHandlerThreadTask][getGeoAreaThreadInstance] isAlive(): " + geoAreaThread!!.isAlive + ", State: " + geoAreaThread!!.state)
            return geoAreaThread!!
        }

    // Shared by postToLogCreateThread and postToLogCreateThreadDelayed. Both queue onto this one
    // thread, so log-creation work never runs in parallel with itself.
    private val logCreateThreadInstance: HandlerThread
        get() {
            if (logCreateThread == null) {
                // ログ生成スレッド
                LogUtil.logInfo("[PPMainHandlerThreadTask][getLogCreateThreadInstance] start")
                logCreateThread = HandlerThread("pp_log_create_thread")
                logCreateThread!!.start()
            }
            LogUtil.logInfo("[PPMainHandlerThreadTask][getLogCreateThreadInstance] isAlive(): " + logCreateThread!!.isAlive + ", State: " + logCreateThread!!.state)
            return logCreateThread!!
        }

    /**
     * メインスレッドでRunnableを実行
     */
    fun postToMainThread(runnable: Runnable?) {
        try {
            // Reading the property may create and start the thread. The looper call then blocks
            // until that thread has prepared its Looper.
            val looper = mainThreadInstance.looper
            // A null Runnable, or a null looper because the thread is not alive, makes the call do
            // nothing without any log.
            if (runnable == null || looper == null) {
                return
            }
            // A new Handler is made for each call and only binds to the looper, so nothing is kept
            // between posts.
            val handler = Handler(looper)
            handler.post(runnable)

        } catch (e: Exception) {
            // Exceptions are not rethrown. They are logged with appContext, which stays null until
            // getInstance has received a non-null Context.
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e), getThreadHash("MainHandlerThread", mainThread))
        }

    }

    /**
     * 一定時間後にログ生成スレッドでRunnableを実行
     */
    fun postToLogCreateThreadDelayed(runnable: Runnable?, milliSec: Int): Boolean {
        try {
            val looper = logCreateThreadInstance.looper
            // Returns false instead of posting when there is nothing to run or no looper, so
            // callers can tell the work was not queued.
            return if (runnable == null || looper == null) {
                return false
            } else {
                val handler = Handler(looper)
                // milliSec is widened to Long; for example, 5000 runs the Runnable about five
                // seconds later on the log thread. The result is Handler.postDelayed's, which is
                // false when the looper is quitting.
                return handler.postDelayed(runnable, milliSec.toLong())
            }

        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e), getThreadHash("LogCreateHandlerThread", logCreateThread))
            // Any exception is reported as not queued.
            return false
        }

    }

    /**
     * ビーコン監視スレッドでRunnableを実行
     */
    fun postToBeaconThread(runnable: Runnable?) {
        try {
            val looper = beaconThreadInstance.looper
            if (runnable == null || looper == null) {
                return
            }
            val handler = Handler(looper)
            handler.post(runnable)

        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e), getThreadHash("BeaconHandlerThread", beaconThread))
        }

    }

    /**
     * Wifiスレッドでrunnable処理を実行
     *
     * @param runnable
     */
    fun postToWifiThread(runnable: Runnable?) {
        try {
            val looper = wifiThreadInstance.looper
            if (runnable == null || looper == null) {
                return
            }
            val handler = Handler(looper)
            handler.post(runnable)

        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e), getThreadHash("WifiHandlerThread", wifiThread))
        }

    }

    /**
     * notificationスレッドでrunnable処理を実行
     *
     * @param runnable
     */
    fun postToNotificationThread(runnable: Runnable?) {
        try {
            val looper = notificationThreadInstance.looper
            if (runnable == null || looper == null) {
                return
            }
            val handler = Handler(looper)
            handler.post(runnable)

        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e), getThreadHash("NotificationHandlerThread", notificationThread))
        }

    }

    /**
     * GeoAreaスレッドでrunnable処理を実行
     *
     * @param runnable
     */
    fun postToGeoAreaThread(runnable: Runnable?) {
        try {
            val looper = geoAreaThreadInstance.looper
            if (runnable == null || looper == null) {
                return
            }
            val handler = Handler(looper)
            handler.post(runnable)

        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e), getThreadHash("GeoAreaHandlerThread", geoAreaThread))
        }

    }

    /**
     * ログ生成スレッドでrunnable処理を実行
     *
     * @param runnable
     */
    fun postToLogCreateThread(runnable: Runnable?): Boolean {
        try {
            val looper = logCreateThreadInstance.looper
            return if (runnable == null || looper == null) {
                return false
            } else {
                val handler = Handler(looper)
                // Returns Handler.post's result, which is false when the looper is exiting.
                return handler.post(runnable)
            }

        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e), getThreadHash("LogCreateHandlerThread", logCreateThread))
            return false
        }

    }

    companion object {
        /**
         * Application context used only for error logs. It is replaced whenever getInstance
         * receives a non-null Context.
         */
        private var appContext: Context? = null

        private var instance: PPMainHandlerThreadTask? = null
            // ユーティリティクラスなのでsingletonでアクセス可能にしておく
            private set(instance) {
                field = instance
            }
        /**
         * Each thread field stays null until its getter first runs, then holds that started
         * thread. No method here quits or clears these threads.
         */
        private var mainThread: HandlerThread? = null
        private var beaconThread: HandlerThread? = null
        private var wifiThread: HandlerThread? = null
        private var notificationThread: HandlerThread? = null
        private var geoAreaThread: HandlerThread? = null
        private var logCreateThread: HandlerThread? = null

        /**
         * Synchronized, so concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstance(context: Context?): PPMainHandlerThreadTask {
            if (instance == null) {
                instance = PPMainHandlerThreadTask()
            }
            if (context != null) {
                // Only the application context is kept, so this static field never holds the
                // caller's own Context, such as an Activity.
                appContext = context.applicationContext
            }

            return instance as PPMainHandlerThreadTask
        }
    }

}
