/*
 * Builds iWifi key/value records from Wi-Fi scan results, reduces them to the strongest record per
 * SSID, and reports whether Wi-Fi is enabled.
 */
package jp.co.midavex.wutil;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.adtech.ContextUtil;
import jp.co.cyberagent.adtech.Logger;
import jp.co.cyberagent.adtech.permission.PermissionUtil;

public class iWifi extends iWifiHashMapEXSupport {

    // 同一SSID内で一番電波強度の強いものを返します
    public static iWifi[] getUniqSSID(final iWifi[] paramsArray) {

        // Returns null rather than an empty array when empty() reports the input as empty.
        if(empty(paramsArray)) {
            return null;
        }

        final HashMap<String, iWifi> map = new HashMap<>();

        for(iWifi params : paramsArray) {

            // With levels -70 then -60 for one SSID, -60 is kept; with equal levels, the later
            // record wins.
            if(!map.containsKey(params.getSSID())) {
                map.put(params.getSSID(), params);

            } else if(map.get(params.getSSID()).getLevel() <= params.getLevel()) {
                // ↑電波強度が同じ場合は後から来た方で上書きします。
                map.put(params.getSSID(), params);
            }
        }

        // HashMap iteration order is not scan order, so the result order is unspecified.
        return map.values().toArray(new iWifi[0]);
    }

    public static iWifi[] getScanResultsiWifi(final List<ScanResult> scanResults) {

        // A null list gives null; an empty list gives an empty array.
        if(scanResults == null) {
            return null;
        }

        final ArrayList<iWifi> list = new ArrayList<iWifi>();
        for(ScanResult scanResult : scanResults) {

            iWifi params = new iWifi();
            params.set("capabilities", scanResult.capabilities);
            params.set("ssid", scanResult.SSID);
            params.set("bssid", scanResult.BSSID);
            params.set("frequency", scanResult.frequency);
            params.set("level", scanResult.level);
            list.add(params);
        }

        return list.toArray(new iWifi[0]);
    }

    public static boolean isEnabled() {
        // Without Wi-Fi permission, the method returns false without touching WifiManager.
        if(!PermissionUtil.hasWifiPermission()){
            Logger.trace(iWifi.class, "isEnabled", "wifi permission is not enabled.");
            return false;
        }

        WifiManager wifiManager = null;
        try {
            wifiManager = ContextUtil.getWifiManager();
            if(wifiManager == null) {
                return false;
            }
        } catch(Exception e) {
            // Leaves wifiManager null, so the call below throws and is caught, and the method
            // returns false.
            wifiManager = null;
        }

        boolean result = false;
        try {
            result = wifiManager.isWifiEnabled();

        } catch(Exception e) {
            result = false;
        }

        return result;
    }
}
