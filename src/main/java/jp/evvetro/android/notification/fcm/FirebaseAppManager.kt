/*
 * Resolves the FirebaseApp this SDK uses and caches it in one lazily created manager.
 * getFirebaseApp resolves the app on its first call and returns the cached app after that.
 * initialize always resolves again and replaces the cached app. Both run under the same companion
 * lock that guards creation of the manager. To resolve, the code scans the apps already registered
 * for one whose application ID matches the configured ID, and builds new FirebaseOptions only when
 * none matches.
 */
package jp.evvetro.android.notification.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import jp.evvetro.android.constants.NotificationConstants
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil

/**
 * FirebaseApp生成と取得を行うクラス
 */
class FirebaseAppManager private constructor() {

    /**
     * Holds the result of findOrCreateFirebaseApp; it is null until getFirebaseApp or initialize
     * runs.
     */
    private var firebaseApp: FirebaseApp? = null

    companion object {

        /**
         * インスタンス
         */
        private var instance: FirebaseAppManager? = null
        /**
         * Monitor shared by the instance getter and by both instance methods, so creating the
         * manager and resolving the app never interleave across threads.
         */
        private val lock = Any()

        val instanceOfActual: FirebaseAppManager
            get() = synchronized(lock) {
                instance ?: FirebaseAppManager().also {
                    instance = it
                }
            }

        /**
         * PPSDKが使用するFirebaseApp
         * AppIDが同一のFirebaseAppがすでに存在すれば、そちらを優先して返す
         *
         * @param context コンテキスト
         * @return       FirebaseApp
         */
        private fun findOrCreateFirebaseApp(context: Context): FirebaseApp {

            // FirebaseAppリスト
            val apps = FirebaseApp.getApps(context.applicationContext)
            var appObj: FirebaseApp? = null

            // すでにリストが存在する場合
            // 利用できる FirebaseApp が存在するか
            if (apps.isNotEmpty()) {
                LogUtil.logInfo("[PPFirebaseAppManager] FirebaseAppサイズ: " + apps.size)
                for (app in apps) {
                    if (app == null) {
                        continue
                    }
                    val options = app.options
                    LogUtil.logInfo("[PPFirebaseAppManager] ApplicationId: " + options.applicationId)
                    // appId(context) is read again on each pass, so each app in the list also logs
                    // an appId line. The first app with an equal ID wins and ends the loop.
                    if (appId(context) == options.applicationId) {
                        appObj = app
                        break
                    }
                }
            }
            // 該当FirebaseAppがない場合には、新たに生成する。
            if (appObj == null) {
                LogUtil.logInfo("[PPFirebaseAppManager] PPSDK用 FirebaseOptions 生成.")
                // Firebaseのオプション
                val builder = FirebaseOptions.Builder()
                val optionsBuilder = builder
                    .setApplicationId(appId(context))
                    .setProjectId(projectId(context))
                    .setApiKey(apiKey(context))
                    .setGcmSenderId(NotificationConstants.senderId)
                val options = optionsBuilder.build()

                // If other apps already exist, the new app is registered under its own name
                // instead of taking the default slot. If the list is empty, it becomes the default
                // app.
                if (apps.isNotEmpty()) {
                    // リストが存在する場合、名前付きのFirebaseAppを新たに作成する
                    LogUtil.logInfo("[PPFirebaseAppManager] PPSDK用FirebaseApp セカンドとして初期化.")
                    appObj = FirebaseApp.initializeApp(context.applicationContext, options, "ppsdk.firebaseapp")
                } else {
                    LogUtil.logInfo("[PPFirebaseAppManager] PPSDK用FirebaseApp デフォルトとして初期化.")
                    appObj = FirebaseApp.initializeApp(context.applicationContext, options)
                }
            }
            // appObj is non-null here, because either the scan found a match or one of the
            // initializeApp branches assigned it.
            return appObj!!
        }

        /**
         * @return AppID
         */
        private fun appId(context: Context): String {
            val appId = AppMeta.getUrl(context, "PP_FIREBASE_APP_ID", "YOUR_FIREBASE_APP_ID")
            LogUtil.logInfo("[PPFirebaseAppManager] appId:$appId")
            return appId
        }

        /**
         * @return プロジェクトID
         */
        private fun projectId(context: Context): String {
            val projectId = AppMeta.getUrl(context, "PP_FIREBASE_PROJECT_ID", "YOUR_FIREBASE_PROJECT_ID")
            LogUtil.logInfo("[PPFirebaseAppManager] projectId:$projectId")
            return projectId
        }

        /**
         * @return APIKEY
         */
        private fun apiKey(context: Context): String {
            val apiKey = AppMeta.getUrl(context, "PP_FIREBASE_API_KEY", "YOUR_FIREBASE_API_KEY")
            // The key value is never written to the log; only a mask is.
            LogUtil.logInfo("[PPFirebaseAppManager] apiKey:****")
            return apiKey
        }
    }

    /**
     * インスタンスから利用可能なFirebaseAppを返す
     *
     * @param context コンテキスト
     * @return FirebaseApp
     */
    fun getFirebaseApp(context: Context): FirebaseApp {
        return synchronized(lock) {
            // Resolution happens once. Later calls return the cached app even if they pass a
            // different context.
            if (firebaseApp == null) {
                firebaseApp = findOrCreateFirebaseApp(context)
            }
            return@synchronized firebaseApp as FirebaseApp
        }
    }

    fun initialize(context: Context) {
        return synchronized(lock) {
            // Unlike getFirebaseApp, this resolves every time and overwrites any cached app.
            firebaseApp = findOrCreateFirebaseApp(context)
        }
    }
}
