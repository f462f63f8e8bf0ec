package jp.co.evvetro.ppsdk.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import sdkcore.PermissionHandler
import sdkcore.SdkCore

class PPSDKManager(var appContext: Context) : Application.ActivityLifecycleCallbacks {
    private val sdkCore: SdkCore

    /**
     * Reuses the process-wide SdkCore if the receiver or a worker already created it, so every
     * entry point shares one core.
     */
    init {
        if (SdkCore.instance == null) {
            SdkCore.instance = SdkCore(appContext)
        }
        sdkCore = SdkCore.instance!!
    }

    /**
     * The core's permission steps, which the app's onResume and permission result call.
     */
    val permissionHandler: PermissionHandler
        get() = sdkCore.permissionHandler

    /**
     * Called when an activity goes into the foreground in our application, or in the same process as our application.
     */
    override fun onActivityStarted(activity: Activity) {
        // フォアグラウンドイベント識別機能
        "[ActivityLifecycleCallbacks][onActivityStarted] activity:" + activity.javaClass.name
        sdkCore.environment.logger.debug("フォアグラウンドイベント(onActivityStarted) activity:" + activity.javaClass.name)
        sdkCore.setForeground(true)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        "[ActivityLifecycleCallbacks][onActivityCreated] activity:" + activity.javaClass.name
    }

    override fun onActivityResumed(activity: Activity) {
        "[ActivityLifecycleCallbacks][onActivityResumed] activity:" + activity.javaClass.name
    }

    override fun onActivityPaused(activity: Activity) {
        "[ActivityLifecycleCallbacks][onActivityPaused] activity:" + activity.javaClass.name
    }

    /**
     * Called when an activity goes into the background in our application, or in the same process as our application.
     */
    override fun onActivityStopped(activity: Activity) {
        "[ActivityLifecycleCallbacks][onActivityStopped] activity:" + activity.javaClass.name
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        "[ActivityLifecycleCallbacks][onActivitySaveInstanceState] activity:" + activity.javaClass.name
    }

    override fun onActivityDestroyed(activity: Activity) {
        "[ActivityLifecycleCallbacks][onActivityDestroyed] activity:" + activity.javaClass.name
    }

    @Keep
    companion object {
        private var instance: PPSDKManager? = null

        /**
         * Always replaces any existing instance and registers it for lifecycle callbacks. An
         * exception is swallowed, so a failed registration can leave instance set but
         * unregistered.
         */
        @JvmStatic
        fun init(application: Application) {
            try {
                instance = PPSDKManager(application.applicationContext)
                application.registerActivityLifecycleCallbacks(instance!!)
                instance!!.sdkCore.environment.logger.debug("初期化 終了")
            }catch (e: Exception){
                "[PPSDKManager]init エラー: " + e.message
                }
        }

        /**
         * Creates the manager on first use without registering lifecycle callbacks. Only init
         * registers them.
         */
        fun sharedManager(context: Context): PPSDKManager {
            if (instance == null) {
                instance = PPSDKManager(context.applicationContext)
            }
            instance!!.sdkCore.environment.logger.debug("シングルトン取得")

            // We update the context every time we get an instance
            instance!!.appContext = context.applicationContext
            instance!!.sdkCore.environment.context = context.applicationContext

            instance!!.sdkCore.environment.logger.debug("シングルトン取得 終了")
            return instance!!
        }
    }
}
