/*
 * Top-level helpers that MainActivity calls to drive the second SDK core. The permission-result
 * helper runs only when the "ppsdk" function is on. It logs the result, then either asks a second
 * time for background location or marks the SDK's permission request as finished. The resume
 * helper passes the activity's intent to the notice-click handling.
 */
package jp.jalvedor.android.listener

import android.app.Activity
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.ArrayList
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.jalvedor.android.common.CommonSurface
import noticeclick.NoticeClickHandler

// MainActivity's steps for the second SDK core (jp.co.evvetro.ppsdk), called from its
// onRequestPermissionsResult and onResume.

fun onPPSDKRequestPermissionsResult(activity: Activity, common: CommonSurface?, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // This block runs for every request code, not only the SDK's own. It never returns, so the
        // location handling below still runs after it.
        if (common!!.getFunction("ppsdk")) {
            // Uses the application context, so the shared manager does not keep the activity.
            val sdkManager = PPSDKManager.sharedManager(activity.applicationContext)
            // 許可リクエスト結果処理
            val permitHandler = sdkManager.permissionHandler
            // Marks the start of result handling; the matching end line is logged where requesting
            // is cleared.
            permitHandler.environment.logger.debug("\u6a29\u9650\u7d50\u679c\u51e6\u7406 \u958b\u59cb")
            // The arrays are copied into lists so the log line prints their contents; arrays would
            // print only their type and identity.
            val permitList = ArrayList<String>()
            for (permit in permissions) {
                permitList.add(permit)
            }
            val grantList = ArrayList<Int>()
            for (grant in grantResults) {
                grantList.add(grant)
            }
            val sdkState = permitHandler.environment
            sdkState.logger.debug("\u6a29\u9650\u30c0\u30a4\u30a2\u30ed\u30b0\u7d50\u679c(requestCode:" + requestCode + ", permissions:" + permitList +
                    ", grantResult:" + grantList + "})")
            // The option defaults to true when it has not been set.
            val isBGLocationOption = sdkState.prefs.getBoolean("isRequestBackgroundLocationPermit", true)
            // 位置情報(BG)が未許可かつ位置情報(精度)が許可済みの場合のみ、位置情報(BG)を追加で求める
            val needBackgroundLocation = isBGLocationOption &&
                    ContextCompat.checkSelfPermission(sdkManager.appContext, "android.permission.ACCESS_BACKGROUND_LOCATION") == -1 &&
                    ContextCompat.checkSelfPermission(sdkManager.appContext, "android.permission.ACCESS_FINE_LOCATION") == 0
            // Used by both branches below.
            val sdkLogger = sdkState.logger
            // The SDK asks for background location only as a second step, after fine location is
            // granted. It needs Android 10 (API 29) or later, where ACCESS_BACKGROUND_LOCATION
            // exists. The follow-up uses request code 62303, so its result comes back through this
            // method with a code other than 62301 and ends in the else branch instead of asking
            // again.
            if (62301 == requestCode && needBackgroundLocation && Build.VERSION.SDK_INT >= 29) {
                val requestList = ArrayList<String>()
                requestList.add("android.permission.ACCESS_BACKGROUND_LOCATION")
                sdkLogger.debug("\u4f4d\u7f6e\u60c5\u5831\u6a29\u9650\u30c0\u30a4\u30a2\u30ed\u30b0\u8868\u793a(\u30ea\u30af\u30a8\u30b9\u30c8\u6a29\u9650:" +
                        requestList + ")")
                // The request is asynchronous. requesting is left true while this second dialog is
                // open and is cleared when its result arrives.
                ActivityCompat.requestPermissions(activity, requestList.toTypedArray(), 62303)
            } else {
                // Clearing the flag ends the SDK's permission flow for this round.
                permitHandler.requesting = false
                sdkLogger.debug("\u6a29\u9650\u7d50\u679c\u51e6\u7406 \u7d42\u4e86")
            }
        }
}

/**
 * On API 26 and above, the intent that started the activity is handed to NoticeClickHandler; on
 * earlier versions nothing happens.
 */
fun onPPSDKResume(activity: Activity) {
    val intent = activity.intent
        if (Build.VERSION.SDK_INT >= 26) {
            NoticeClickHandler(activity).handleIntent(intent)
        }
}
