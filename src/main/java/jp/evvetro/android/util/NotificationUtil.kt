/*
 * Answers two notification questions for the app: whether the system lets it post notifications,
 * and which FCM token to register. The first probes AppOpsManager through reflection and returns
 * true whenever the check cannot run. The second fetches a token only when four stored flags all
 * allow it; otherwise it logs each flag and returns null.
 */
package jp.evvetro.android.util

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import com.google.firebase.iid.FirebaseInstanceId
import java.lang.reflect.InvocationTargetException
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.constants.NotificationConstants
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.notification.fcm.FirebaseAppManager

/**
 * 通知設定状態の判定を行うクラス
 *
 */
object NotificationUtil {
    /**
     * 通知がオンになっているかを判定
     *
     * @param context コンテキスト
     * @return 通知がオンかどうか
     */
    fun isNotificationEnabled(context: Context): Boolean {
        val notiOnly = "[PPNotificationUtil]"
        val notiBody = "[isNotificationEnabled]"
        LogUtil.logInfo(notiOnly + notiBody)
        // On API 17 and below no check is made, and notifications count as enabled.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LogUtil.logInfo("${notiOnly}${notiBody} Context is null. SDKバージョンが4.2以下")
            return true
        }
        try {
            val ao = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val appInfo = context.applicationInfo
            val pkg = context.applicationContext.packageName
            val uid = appInfo.uid
            // checkOpNoThrow and OP_POST_NOTIFICATION are looked up by name at run time; the field
            // is static, so the argument passed to get is ignored.
            val c = Class.forName(AppOpsManager::class.java.name)
            val m = c.getMethod(
                "checkOpNoThrow",
                Integer.TYPE,
                Integer.TYPE,
                String::class.java
            )
            val f = c.getDeclaredField("OP_POST_NOTIFICATION")
            val value = f.get(Integer.TYPE)
            // The call passes the op code, the app's uid and its package name; any mode other than
            // MODE_ALLOWED, such as ignored or errored, means disabled.
            val result = m.invoke(
                ao,
                value as Int,
                uid,
                pkg
            ) as Int
            return result == AppOpsManager.MODE_ALLOWED
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * FCMトークンを取得
     *
     * @param context コンテキスト
     * @return FCMトークン(FCM未使用/リモート時間停止/通知フラグオフ/未起動の場合はnull)
     * @throws Exception トークンの取得に失敗した場合
     */
    fun getFcmToken(context: Context): String? {
        val notiOnly = "[PPNotificationUtil]"
        val notiBody = "[getFCMToken] "
        var token: String? = null
        // All four must hold: FCM not disabled in the app metadata, no remote stop in effect,
        // notifications active in settings, and the service started.
        if (!AppMeta.isDisuseFcm(context) && !PermissionPreferences.isRemoteStopTimePush(context) && PPSettingsSharedPreferences.isActiveNotification(
                context
            ) && PermissionPreferences.isServiceStarted(
                context
            )
        ) {
            try {
                val senderId = NotificationConstants.senderId
                // getToken with a sender ID and the FCM scope blocks until the token arrives,
                // using the Firebase app supplied by FirebaseAppManager.
                token = FirebaseInstanceId.getInstance(
                    FirebaseAppManager.instanceOfActual.getFirebaseApp(
                        context
                    )
                ).getToken(senderId, "FCM")
                // A null token throws here through !! and is handled by the catch below.
                LogUtil.logInfo(notiOnly + notiBody + "token : " + token!!)
            } catch (e: Exception) {
                // Failures are logged and recorded as an error log, then rethrown, so the caller
                // sees the original exception rather than null.
                val message = notiOnly + notiBody + ": " + e.message
                LogUtil.logException(message, e)
                LogCreateHandler.createErrorLog(
                    context,
                    ExceptionConverter.fromThrowable(e)
                )
                throw e
            }
        } else {
            // Each flag is read again so the log shows which condition blocked the token.
            LogUtil.logInfo(notiOnly + notiBody + "FCM未使用/リモート時間停止/通知フラグオフのため、 トークンはnull")
            LogUtil.logInfo(notiOnly + notiBody + "FCM未使用フラグ:" + AppMeta.isDisuseFcm(context))
            LogUtil.logInfo(notiOnly + notiBody + "リモート時間停止フラグ:" + PermissionPreferences.isRemoteStopTimePush(context))
            LogUtil.logInfo(notiOnly + notiBody + "PPSDK通知フラグ:" + PPSettingsSharedPreferences.isActiveNotification(context))
            LogUtil.logInfo(notiOnly + notiBody + "PPSDK起動フラグ:" + PermissionPreferences.isServiceStarted(context))
        }
        return token
    }
}
