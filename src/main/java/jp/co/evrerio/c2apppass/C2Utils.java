/*
 * Static helpers shared by the version-check code: values from the manifest's meta-data, a
 * per-install identifier in private preferences, the installed version code, the launch intent,
 * and registration of the repeating alarm that C2AlarmReceiver answers. Every method works from
 * the Context it is given and keeps no state beyond the preference file.
 */
package jp.co.evrerio.c2apppass;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.UUID;

/**
 * 【着火促成】共通処理: the app's settings (meta-data), the device's id, the installed version and
 * the daily alarm that has C2AlarmReceiver run the version check again.
 */
public final class C2Utils {

    private static final String PREF_NAME = "c2apppass";
    private static final String PREF_IDENTIFIER = "identifier";

    private C2Utils() {
    }

    /**
     * アプリID: the manifest's meta-data "KEY_APP_ID" (the name C2CheckService's intent uses), null
     * when the app has none.
     */
    public static String getAppId(Context context) {
        Bundle meta = getMetaData(context);
        // Bundle.getString also gives null when the key holds a value that isn't a string.
        return meta == null ? null : meta.getString("KEY_APP_ID");
    }

    /**
     * 送信先URL: the manifest's meta-data "C2_SERVER_URL", else the services' own url.
     */
    public static String getServerUrl(Context context, String url) {
        Bundle meta = getMetaData(context);
        // When meta-data exists but holds no C2_SERVER_URL string, getString falls back to url, so
        // both branches share the same default.
        return meta == null ? url : meta.getString("C2_SERVER_URL", url);
    }

    private static Bundle getMetaData(Context context) {
        try {
            // GET_META_DATA is what fills metaData, which is null when the manifest declares none.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * デバイス毎に異なるユニークID: made once and kept in the app's preferences.
     */
    public static synchronized String getIdentifier(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String id = pref.getString(PREF_IDENTIFIER, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString(PREF_IDENTIFIER, id).apply();
        }
        return id;
    }

    /**
     * インストール済みのバージョンコード (0 when it can't be read).
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * アプリの起動インテント (the launcher's).
     */
    public static Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * バックグラウンドチェック用のアラーム登録: once a day from now; registering again replaces it.
     */
    public static void setAlarmBackgroundCheck(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return;
        }
        // The same request code and target yield the same PendingIntent each time, so the alarm
        // manager replaces the earlier alarm instead of adding another.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, new Intent(context, C2AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME counts time since boot, sleep included, but doesn't wake the device, so
        // the check runs at the first wake after about a day; the inexact repeat lets the system
        // shift it.
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, operation);
    }
}
