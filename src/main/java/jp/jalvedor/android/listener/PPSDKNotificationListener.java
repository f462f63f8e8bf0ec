/*
 * Logs the SDK's failure codes and extra-data notifications, through a single lazily created
 * instance.
 */
package jp.jalvedor.android.listener;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.jalvedor.android.util.PPSDKLog;

/**
 * Single shared instance that the tag notifications of PPSDKGeoAreaListener report to: a refusal
 * code, or the notices meant for the app only. Both are logged.
 */
public class PPSDKNotificationListener implements PPNotificationListener {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static PPSDKNotificationListener sPPSDKNotificationListener = null;

    private PPSDKNotificationListener() {
    }

    public static PPSDKNotificationListener getInstance(Context context) {
        // The context is not used; every call returns the same instance.
        if (sPPSDKNotificationListener == null) {
            sPPSDKNotificationListener = new PPSDKNotificationListener();
        }
        return sPPSDKNotificationListener;
    }

    @Override
    public void onFailureNotice(int errorCode) {
        // Only logs the code; no other action is taken.
        PPSDKLog.d("onFailureNotice Error Code: " + errorCode);
    }

    @Override
    public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
        PPSDKLog.d("didReceiveExtraDataNotifications " + notifications);
    }
}
