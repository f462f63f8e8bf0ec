/*
 * Handles geofence area callbacks from the PP SDK. On entering an area, or on a report of being
 * inside one, it sends one tag notification for each tag on the area, through PPSDKManager with
 * the shared notification listener. Leaving an area only logs. A null result, null area, or null
 * or empty tag list sends nothing.
 */
package jp.jalvedor.android.listener;

import android.content.Context;

import jp.evvetro.android.PPGeoAreaListener;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.PPSDKManager;
import jp.jalvedor.android.util.PPSDKLog;

public class PPSDKGeoAreaListener extends PPGeoAreaListener {

    @Override
    public void onGeoAreaAt(Context context, PPGeoAreaResult result) {
        PPSDKLog.d("onGeoAreaAt");
        if (result != null && result.getPpGeoArea() != null) {
            if (result.getPpGeoArea().getTags() != null && result.getPpGeoArea().getTags().size() != 0) {
                // An area with three tags sends three notifications, one per loop pass.
                for (PPGeoAreaTag tag : result.getPpGeoArea().getTags()) {
                    viewGeoAreaPushNotification(context, tag);
                }
            }
        }
    }

    /**
     * Leaving an area only logs and sends no notification.
     */
    @Override
    public void onGeoAreaLeft(Context context, PPGeoAreaResult result) {
        PPSDKLog.d("onGeoAreaLeft");
    }

    @Override
    public void onGeoAreaInside(Context context, PPGeoAreaResult result) {
        PPSDKLog.d("onGeoAreaInside");
        // Same handling as entering, so each inside report sends the notifications again.
        if (result != null && result.getPpGeoArea() != null) {
            if (result.getPpGeoArea().getTags() != null && result.getPpGeoArea().getTags().size() != 0) {
                for (PPGeoAreaTag tag : result.getPpGeoArea().getTags()) {
                    viewGeoAreaPushNotification(context, tag);
                }
            }
        }
    }

    private void viewGeoAreaPushNotification(Context context, PPGeoAreaTag tag) {
        // A null tag or context is skipped with a log line, and the caller's loop moves on to the
        // next tag.
        if (tag != null && context != null) {
            // ジオエリアにはいったことのNotification表示
            // 渡された値とNotificationListenerを使って、セットされているNotification設定に基づいたNotificationが表示されます。
            PPSDKManager.sendTagNotification(context, tag, PPSDKNotificationListener.getInstance(context));
        } else {
            PPSDKLog.d("Parameters for notification is null");
        }
    }
}
