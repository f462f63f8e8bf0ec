/*
 * Registers user information with the server by posting a Runnable to the notification thread of
 * PPMainHandlerThreadTask, so callers return at once and the work runs on that thread. Both
 * runnables build a UserInputRequest and call register(); they differ in the checks made first.
 * RequestUserInputRunnable always stores the current FCM token before registering.
 * TokenUserInputRunnable registers only when the token differs from the stored one. Either
 * runnable logs and drops any exception it catches.
 */
package jp.evvetro.android.util

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.request.UserInputRequest
import jp.evvetro.android.tasks.PPMainHandlerThreadTask
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences

object UserInputUtil {
    /**
     * ユーザー情報をプロ友DBに登録する.
     * @param context コンテキスト
     * @param sdkStopFlag SDK停止処理フラグ trueの場合SDK停止処理時の通信とみなす。
     */
    fun requestUserInput(context: Context, sdkStopFlag: Boolean) {
        LogUtil.logInfo("[PPUserInputUtil][requestUserInput]処理開始.")
        val userInputRunnable: Runnable = RequestUserInputRunnable(sdkStopFlag, context)
        PPMainHandlerThreadTask.getInstance(context).postToNotificationThread(userInputRunnable)
    }

    /**
     * FCMトークンが変更された場合にサーバーに保存する
     * @param context コンテキスト
     */
    fun requestUserInputForToken(context: Context) {
        val userInputRunnable: Runnable = TokenUserInputRunnable(context)
        PPMainHandlerThreadTask.getInstance(context).postToNotificationThread(userInputRunnable)
    }

    private class RequestUserInputRunnable(
        // SDKの停止処理によってユーザー登録通信が行われるかのフラグ
        private val sdkStopFlag: Boolean,  private val context: Context): Runnable {
        override fun run() {
            try {
                LogUtil.logInfo("[PPUserInputUtil][requestUserInput]runnable. SDK停止処理フラグ:$sdkStopFlag")
                // The request is skipped only when the call is not part of SDK stop and the
                // service is not started. With sdkStopFlag true, the request goes out in either
                // case.
                if (!sdkStopFlag && !PermissionPreferences
                        .isServiceStarted(context)) {
                    // SDK停止中の場合、ユーザー登録しない
                    LogUtil.logInfo("[PPUserInputUtil][requestUserInput] (SDK停止処理を除く)SDK停止中の場合、ユーザー登録しない.")
                    return
                }
                // These three log lines record settings for diagnosis only; none of them decides
                // whether registration happens.
                LogUtil.logInfo("[PPNotificationUtil][getFCMToken] FCM未使用フラグ:" + AppMeta.isDisuseFcm(context))
                LogUtil.logInfo("[PPNotificationUtil][getFCMToken] リモート時間停止フラグ:" + PermissionPreferences.isRemoteStopTimePush(context))
                LogUtil.logInfo("[PPNotificationUtil][getFCMToken] PPSDK通知フラグ:" + PPSettingsSharedPreferences.isActiveNotification(context))
                // This overwrites the token that TokenUserInputRunnable compares against. A token
                // stored here will therefore not cause a second registration from that path.
                CommonSharedPreferences.setFcmRegistrationId(context, NotificationUtil.getFcmToken(context))
                val req = UserInputRequest(context)
                req.register()
            } catch (e: Exception) {
                LogUtil.logInfo("[PPUserInputUtil][requestUserInput]run : " + e.message)
            }
        }

    }

    private class TokenUserInputRunnable( private val context: Context) : Runnable {
        override fun run() {
            try {
                LogUtil.logInfo("[PPUserInputUtil][requestUserInputForToken]処理開始.")
                // There is no bypass flag here: a remote full stop or a service that is not
                // started always ends the run.
                if (PermissionPreferences.isRemoteStopPpsdk(context) ||
                        !PermissionPreferences.isServiceStarted(context)) {
                    LogUtil.logInfo("[PPUserInputUtil][requestUserInputForToken] リモート全停止/SDK停止中の場合、ユーザー登録しない.")
                    return
                }
                val fcmToken = NotificationUtil.getFcmToken(
                        context)
                val oldFcmToken = CommonSharedPreferences
                        .getFcmRegistrationId(context)

                //前回取得時とFCMトークン変更があった場合のみ更新
                var updateToken = TextUtils.isEmpty(fcmToken) xor TextUtils.isEmpty(oldFcmToken)
                // A non-empty new token that differs from the old one also counts, for example
                // "t2" against "t1". Equal tokens, or two empty tokens, lead to the early return
                // below.
                if (!TextUtils.isEmpty(fcmToken) && fcmToken != oldFcmToken) {
                    updateToken = true
                }
                if (updateToken) {
                    // The token is saved before register() runs. If the request throws, a later
                    // call with the same token returns early without retrying.
                    CommonSharedPreferences.setFcmRegistrationId(context, fcmToken)
                } else {
                    LogUtil.logInfo("[requestUserInputForToken] トークンに変更がないためユーザー登録しない")
                    return
                }
                // リクエスト送信
                val req = UserInputRequest(context)
                req.register()
            } catch (e: Exception) {
                LogUtil.logInfo("[PPUserInputUtil][requestUserInputForToken]run : " + e.message)
            }
        }
    }
}
