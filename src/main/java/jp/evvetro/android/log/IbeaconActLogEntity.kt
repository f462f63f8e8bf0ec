/*
 * Builds the query parameters for an iBeacon activity log entry with cp_act "USER". It adds
 * identity, advertising and permission-state fields to the queryBuilder inherited from
 * LogBaseEntity. appendExtraParams adds fixed and device fields first, then an optional external
 * ID, then advertising values. It finishes by calling appendPermissionParams, which reads
 * notification, beacon and Wi-Fi flags from preferences. That method gets the location code from
 * getLocationPermission, which depends on API level, the geo-area flag and location permissions.
 */
package jp.evvetro.android.log

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil

/**
 * IbeaconActログエンティティクラス定義
 *
 */
class IbeaconActLogEntity(context: Context) : LogBaseEntity(context) {

    override val type: String
        get() = "ibeacon_act"

    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_tccm", getCpId())
        queryBuilder.appendQueryParameter("cp_act", "USER")
        queryBuilder.appendQueryParameter("cp_os", getPlatform())
        queryBuilder.appendQueryParameter("cp_ter", getTerminal())

        // getExId turns a null preference into "", so ex_id is left out whether no custom ID is
        // stored or an empty one is.
        val customId = getExId()
        if (!TextUtils.isEmpty(customId)) {
            queryBuilder.appendQueryParameter("ex_id", customId)
        }
        // adid and ad_tracking_limit are appended as PackageUtil returns them, with no emptiness
        // check, unlike ex_id.
        val advertisingInfo = PackageUtil.getAdvertisingInfo(context)
        queryBuilder.appendQueryParameter("adid", advertisingInfo.adid)
        queryBuilder.appendQueryParameter("ad_tracking_limit", advertisingInfo.adTrackingLimit)

        appendPermissionParams()
    }

    /**
     * 外部IDを取得
     *
     * @return 外部ID
     */
    private fun getExId(): String = PPSettingsSharedPreferences.getCustomId(context) ?: ""

    /**
     * 権限系
     */
    private fun appendPermissionParams() {
        val nLocPmInt = getLocationPermission(context);
        // Each flag is "1" when its preference reports the feature active and "0" otherwise, while
        // location uses the multi-value code from getLocationPermission.
        val nRmtPmInt = if (PPSettingsSharedPreferences.isActiveNotification(context)) "1" else "0"
        val nBlPmInt = if (PermissionPreferences.isBeaconStarted(context)) "1" else "0"
        val nWfPmInt = if (PermissionPreferences.isWifiStarted(context)) "1" else "0"
        // プッシュ通知権限
        queryBuilder.appendQueryParameter("cp_rmt_pm", nRmtPmInt)
        // 位置情報端末権限
        queryBuilder.appendQueryParameter("cp_loc_pm", nLocPmInt)
        // ビーコン端末権限
        queryBuilder.appendQueryParameter("cp_bl_pm", nBlPmInt)
        // Wifi端末権限
        queryBuilder.appendQueryParameter("cp_wf_pm", nWfPmInt)

        LogUtil.logInfo("[PPUserStatisticsLogEntity][appendPushAndQup] PushPermission：$nRmtPmInt, LocationPremission：$nLocPmInt, BluetoothPermission：$nBlPmInt, WiFiPermission：$nWfPmInt")
    }

    /**
     * Returns "0", "2", "3" or "4". From API 23, any result above "2" needs both the geo-area flag
     * and a granted fine location permission. From API 29, background location then picks "3" or
     * "4". Below API 23 it checks the manifest's requested permissions instead. Example: on API 30
     * with geo-area started, fine location granted and background denied, it returns "4". On API
     * 28 with the same state it returns "3".
     */
    private fun getLocationPermission(context: Context): String {
        // This is the result from API 23 upward when the geo-area flag is off or fine location is
        // not granted.
        val strLocPermission = "2"
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] Android 6系以上.")
                // ジオ検知と位置情報許可のチェック
                val isGeoareaStarted = PermissionPreferences.isGeoareaStarted(context)
                // The flag is read first, so when it is off the permission check is never made.
                if(isGeoareaStarted && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] ジオ検知起動中 & ACCESS_FINE_LOCATION : 許可.")
                    // Below API 29 there is no separate background permission, so granted fine
                    // location alone yields "3".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] Android 10系以上.")
                        val bIsBackgroundPermission =
                            (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED)
                        if(bIsBackgroundPermission) {
                            LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] ACCESS_BACKGROUND_LOCATION : 許可.")
                            return "3"
                        } else {
                            LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] ACCESS_BACKGROUND_LOCATION : 許可しない.")
                            return "4"
                        }
                    } else {
                        return "3"
                    }
                } else {
                    LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] ジオ検知起動していない or ACCESS_FINE_LOCATION : 許可しない.")
                    return strLocPermission
                }
            } else {
                // Before API 23 there are no runtime grants, so the code inspects what the app's
                // manifest requests.
                LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] Android 6系未満.")
                // Starts at "0" and becomes "2" only if ACCESS_FINE_LOCATION or
                // ACCESS_COARSE_LOCATION is requested, stopping at the first match.
                var strLocPermission = "0"
                // パーミッション有無のチェック
                val pckName = context.packageName
                val pm = context.packageManager
                try {
                    val info = pm.getPackageInfo(pckName, PackageManager.GET_PERMISSIONS)
                    val permissions = info.requestedPermissions
                    for (permission in permissions) {
                        if (Manifest.permission.ACCESS_FINE_LOCATION == permission || Manifest.permission.ACCESS_COARSE_LOCATION == permission) {
                            strLocPermission = strLocPermission2
                            break;
                        }
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] error : " + e.localizedMessage)
                }
                try {
                    if((strLocPermission) == "0") {
                        LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] Android 6系未満で位置情報パーミッション存在しない or 何らかのエラー発生.")
                        return strLocPermission
                    } else if (PermissionPreferences.isGeoareaStarted(context)){
                        return "3"
                    } else {
                        return strLocPermission
                    }
                } catch (e: Exception) {
                    // Only the flag read can throw here, so this returns the value already found,
                    // "2".
                    LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] error : " + e.localizedMessage)
                    return strLocPermission;
                }
            }
        } catch (e: Exception) {
            // Any other exception, including one from a permission check, falls through to the
            // final "0".
            LogUtil.logInfo("[PPUserStatisticsLogEntity][getLocationPermission] error : " + e.localizedMessage)
        }
        return "0"
    }

    companion object {
        /**
         * The code used below API 23 when the manifest declares a location permission.
         */
        private const val strLocPermission2 = "2"
    }
}
