/*
 * Singleton that receives the PP SDK service-start result. On success it starts or stops beacon
 * detection and geofence monitoring based on stored preferences. It also shows a toast in debug
 * builds, stores the locale language as the "lang" user-data value and logs every user-data entry.
 * On failure it logs the error code, clears the opt-in-shown preference and shows a toast in debug
 * builds. Every callback uses the statically held context, so getInstance must have been called
 * with a non-null context first.
 */
package jp.jalvedor.android.listener;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Set;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPSettingsManager;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.util.PPSDKLog;
import jp.jalvedor.android.util.PPSDKSharedPreferences;

public class PPSDKListener implements PPSDKManagerListener {

    private static PPSDKListener sPPSDKListener = null;
    /**
     * Only the first non-null context passed to getInstance is kept; contexts from later calls are
     * ignored.
     */
    private static Context sContext = null;

    CommonSurface common;

    /**
     * The constructor is private so that instances come only from getInstance.
     */
    private PPSDKListener() {
    }

    public static PPSDKListener getInstance(Context context) {
        if (sPPSDKListener == null) {
            sPPSDKListener = new PPSDKListener();
        }
        if (sContext == null) {
            sContext = context;
        }
        return sPPSDKListener;
    }

    @Override
    public void onSuccessServiceStart() {
        PPSDKLog.d("onSuccessServiceStart Service Start Success");
        // Geofencing、Beacon設定の確認と、設定の実行
        startBeaconDetect();
        startGeoAreaMonitoring();

        // DebugBuildの場合は、トーストを表示します。
        if (sContext.getResources().getBoolean(R.bool.debug_build)) {
            Toast.makeText(sContext, "SDK Service Start Success", Toast.LENGTH_SHORT).show();
        }

        // セグメント情報を設定
        // 1) 言語切り替え対応
        String language = CommonSurface.getLanguageCodeFromLocale().replace("-", "");
        PPSettingsManager.setUserDataWithKey(sContext, "lang", language);
        try {
            PPSDKLog.d("onSuccessServiceStart setUserDataWithKey lang=" + language);
        } catch (IllegalArgumentException e) {
            PPSDKLog.d("onSuccessServiceStart setUserDataWithKey failure lang=" + language);
        }
        // 2) セグメント情報の確認
        HashMap<String, String> segmentsMap = PPSettingsManager.getUserDataHash(sContext);
        Set<String> segmentKeys = segmentsMap.keySet();
        for (String key : segmentKeys) {
            PPSDKLog.d("onSuccessServiceStart segmentsMap " + key + "=" + segmentsMap.get(key));
        }
    }

    @Override
    public void onFailureServiceStart(int errorCode) {
        PPSDKLog.d("onFailureServiceStart Service Start Failed");
        PPSDKLog.d("Service Start Failed Error Code: " + errorCode);
        // The opt-in-shown preference is reset to false after a failed start.
        PPSDKSharedPreferences.setOptInShown(sContext, false);
        if (sContext.getResources().getBoolean(R.bool.debug_build)) {
            Toast.makeText(sContext, "SDK Service Start Failed: " + errorCode, Toast.LENGTH_SHORT).show();
        }
    }

    private void startGeoAreaMonitoring() {
        // Stop is called explicitly when the preference is off, so a switch turned off takes
        // effect on the next successful service start.
        if (PPSDKSharedPreferences.getGeoAreaDetectChecked(sContext)) {
            PPSDKLog.d("GeoArea Monitoring Start");
            PPSDKManager.startGeofenceMonitoring(sContext);
        } else {
            PPSDKLog.d("GeoArea Monitoring doesn't Start");
            PPSDKManager.stopGeofenceMonitoring(sContext);
        }
    }

    private void startBeaconDetect() {
        if (PPSDKSharedPreferences.getBeaconDetectChecked(sContext)) {
            PPSDKLog.d("Beacon Detect Start");
            PPSDKManager.startBeaconDetection(sContext);
        } else {
            PPSDKLog.d("Beacon Detect doesn't Start");
            PPSDKManager.stopBeaconDetection(sContext);
        }
    }
}
