/*
 * Turns each alarm broadcast into a start of C2BVCService, choosing the start call by platform
 * level.
 */
package jp.co.evrerio.c2apppass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 【着火促成】バックグラウンドチェック: the alarm that C2Utils sets starts the version check again.
 */
public class C2AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, C2BVCService.class);
        // From Android O on, a background app has to use startForegroundService, and the service
        // must then call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
