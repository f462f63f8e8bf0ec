/*
 * Gathers device and app facts for the library: the time zone offset, OS version, package name,
 * permission state, icon id and advertising id, and whether location, Bluetooth and Wi-Fi
 * detection can run. The object keeps no state of its own, and each member reads the platform, the
 * package manager or CommonSharedPreferences when it is called. getDetectionStates combines
 * hasPermission, LocationUtil and the radio adapters, and isDetectionEnabled picks one entry from
 * its result. isAppStateChanged compares getTargetSdkVersion and isManifestPermissionDeclared
 * against values saved earlier in CommonSharedPreferences. Many members catch and log failures and
 * then return a neutral value such as false, 0 or an error string.
 */
package jp.evvetro.android.util

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.AdvertisingInfo
import jp.evvetro.android.log.LogCreateHandler
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * パッケージ用ユーティリティクラス.
 */
object PackageUtil {

    /** Callers reach the object as PackageUtil.instance. */
    val instance get() = this

    /**
     * exceptionからメッセージを取り出す.
     *
     * @param context コンテキスト
     * @param e       例外
     * @return エラーメッセージ
     */
    private fun getExceptionMessage(context: Context?, e: Exception?): String {
        // Records an error log entry before building the text, so each failure that
        // getAdvertisingInfo reports through this method is also logged.
        LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(e))
        // The result is "error_" plus the exception's simple class name, for example
        // "error_ClassNotFoundException" when the advertising client class is absent, or
        // "error_null" when the exception is null.
        val result = StringBuilder("error_")
        if (e != null) {
            result.append(e.javaClass.simpleName)
            LogUtil.logException(e.javaClass.simpleName + " : " + e, e)
        } else {
            result.append("null")
            LogUtil.logWarning("[PPPackageUtil][getExceptionMessage] exception is null.")
        }
        return result.toString()
    }

    /**
     * タイムゾーンのオフセット(時間)を取得
     *
     * @return 小数点以下2桁のオフセット文字列
     */
    val timeZoneOffset: String
        get() {
            // Takes the offset in milliseconds for the current instant, so daylight saving is
            // included, and converts it to hours: 32400000 ms gives 9.0 and -12600000 ms gives
            // -3.5.
            val offset = TimeZone.getDefault().getOffset(Date().time).toFloat() / 1000 / 60.0f / 60.0f
            // Locale.US keeps a dot as the decimal separator, so 9.0 is formatted as "9.00" and
            // -3.5 as "-3.50".
            return String.format(Locale.US, "%.2f", offset, Locale.US)
        }

    /**
     * パッケージ名を返却する.
     *
     * @return パッケージ名
     */
    fun getAppPackageName(context: Context): String {
        var applicationPackageName = context.packageName
        // When AppMeta.isSandbox reports true, ".sandbox" is appended, so "com.example.app"
        // becomes "com.example.app.sandbox". The result is a derived name and need not be an
        // installed package.
        if (AppMeta.isSandbox(context)) {
            applicationPackageName += ".sandbox"
            LogUtil.logInfo("this app is sandbox")
        } else {
            LogUtil.logInfo("this app is production")
        }
        return applicationPackageName
    }

    /**
     * 検知状態一覧の指定番目を取得する.
     *
     * @param context コンテキスト
     * @param index   0:位置情報、1:Bluetooth、2:WiFi
     * @return 検知可能であればtrue
     */
    fun isDetectionEnabled(context: Context, index: Int): Boolean {
        // All three states are recomputed on every call. The index must be 0, 1 or 2; any other
        // value makes the array access throw ArrayIndexOutOfBoundsException.
        return getDetectionStates(context)[index]
    }

    /**
     * 位置情報一覧を取得する.
     *
     * @param context コンテキスト
     * @return 0番目に位置情報の許可、1番目にBluetooth、2番目にWiFi
     */
    fun getDetectionStates(context: Context): BooleanArray {
        var locationEnabled = LocationUtil.isLocationEnabled(context)
        var bluetoothEnabled = false
        // Bluetooth state is read only when both Bluetooth permissions are granted, and otherwise
        // stays false. getDefaultAdapter returns null on devices without Bluetooth, which also
        // gives false.
        if (hasPermission(context, "android.permission.BLUETOOTH_ADMIN") &&
                hasPermission(context, "android.permission.BLUETOOTH")) {
            try {
                val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
                bluetoothEnabled = defaultAdapter?.isEnabled ?: false
            } catch (e: Exception) {
                LogUtil.logInfo("[PPPackageUtil][getShouldDetect] Beacon check " + e.message)
                bluetoothEnabled = false
            }
        }
        var wifiEnabled = false
        // Wi-Fi state is read only when both Wi-Fi permissions are granted. It comes from the
        // application context's Wi-Fi service, and a missing service leaves it false.
        if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE") &&
                hasPermission(context, "android.permission.CHANGE_WIFI_STATE")) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null) {
                try {
                    wifiEnabled = wifiManager.isWifiEnabled
                } catch (e: Exception) {
                    LogUtil.logInfo("[PPPackageUtil][getShouldDetect] WiFi check " + e.message)
                    wifiEnabled = false
                }
            }
        }
        LogUtil.logInfo("[PPPackageUtil][getShouldDetect] Enable $locationEnabled$bluetoothEnabled$wifiEnabled")
        val wifiDetect: Boolean
        // From Android 6.0 location permission is granted at runtime, so the fine location grant
        // is checked here directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var appLocationEnabled: Boolean
            try {
                val checkSelfPermission = ContextCompat.checkSelfPermission(context,
                        "android.permission.ACCESS_FINE_LOCATION")
                LogUtil.logInfo("[PPPackageUtil][getShouldDetect] ACCESS_FINE_LOCATION : $checkSelfPermission")
                appLocationEnabled = checkSelfPermission == PackageManager.PERMISSION_GRANTED
            } catch (e: Exception) {
                LogUtil.logException("[PPPackageUtil][getShouldDetect] : " + e.message, e)
                appLocationEnabled = false
            }
            LogUtil.logInfo("[PPPackageUtil][getShouldDetect] appLocationEnable $appLocationEnabled")
            // On M and above, both the fine location grant and device location must be on. If
            // either is missing, all three results become false: for example, Bluetooth on with
            // the grant denied still gives [false, false, false].
            if (appLocationEnabled && locationEnabled) {
                wifiDetect = wifiEnabled
                locationEnabled = true
            } else {
                // アプリの位置情報権限がない場合はすべて検知しない
                wifiDetect = false
                locationEnabled = false
                bluetoothEnabled = false
            }
        } else {
            // Below M, only the location flag depends on the permissions, and either coarse or
            // fine location is enough. Bluetooth and Wi-Fi keep the states read above.
            if (!hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") &&
                    !hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                locationEnabled = false
            }
            wifiDetect = wifiEnabled
        }
        LogUtil.logInfo("[PPPackageUtil][getShouldDetect] detect $locationEnabled$bluetoothEnabled$wifiDetect")
        // The order is fixed: index 0 is location, 1 is Bluetooth and 2 is Wi-Fi, which matches
        // the index that isDetectionEnabled takes.
        return booleanArrayOf(locationEnabled, bluetoothEnabled, wifiDetect)
    }

    /**
     * 権限チェック
     *
     * @param context        コンテキスト
     * @param permissionName 権限名
     * @return true : 許可あり false : 許可なし
     */
    fun hasPermission(context: Context?, permissionName: String): Boolean {
        // Reports the grant state for this app's own package name through the package manager. A
        // null context counts as not granted.
        return if (context == null) {
            false
        } else context.packageManager.checkPermission(permissionName, context.packageName) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * アプリのアイコンを取得
     *
     * @param context コンテキスト
     * @return アプリのアイコン
     */
    fun getAppIconId(context: Context): Int {
        // Returns 0 when the package lookup fails, so callers must treat 0 as meaning no icon id.
        var iconId = 0
        val packageManager = context.packageManager
        try {
            val applicationInfo = packageManager.getPackageInfo(
                    context.packageName, 0).applicationInfo
            iconId = applicationInfo.icon
            LogUtil.logInfo("[PPPackageUtil][getAppIconId]:$iconId")
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.logException("[PPPackageUtil][getAppIconId] : " + e.message, e)
        } catch (e: Exception) {
            LogUtil.logException("[PPPackageUtil][getAppIconId] : " + e.message, e)
        }
        return iconId
    }

    /**
     * AndroidOSバージョン情報を取得
     *
     * @return AndroidOSバージョン情報
     */
    val osVersion: String
        get() = Build.VERSION.RELEASE

    /**
     * Manifest.xmlに指定の権限が設定されているか.
     *
     * @return 存在有無
     */
    fun isManifestPermissionDeclared(context: Context, permissionName: String): Boolean {
        // Compares the exact permission string with each permission the manifest requests. A
        // missing or empty list, or any exception, gives false.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_PERMISSIONS)
            val permissions = packageInfo?.requestedPermissions
            if (permissions != null && permissions.isNotEmpty()) {
                for (permission in permissions) {
                    LogUtil.logInfo("[PPPackageUtil][isContainManifestPermission] checkPermission : $permission")
                    if (permission == permissionName) {
                        return true
                    }
                }
            }
            false
        } catch (e: Exception) {
            LogUtil.logException("[PPPackageUtil][isContainManifestPermission] : " + e.message, e)
            false
        }
    }

    /**
     * 端末のモデル名を取得
     *
     * @return モデル名
     */
    val deviceModel: String
        get() = Build.MODEL

    /**
     * Google Play ServicesのAdvertising情報を取得
     *
     * @param context コンテキスト
     * @return 広告IDと広告トラッキング制限
     */
    fun getAdvertisingInfo(context: Context): AdvertisingInfo {
        var id = ""
        var adTracking = ""
        try {
            // The advertising client is loaded by reflection, so the app can run without that
            // library; if the class is absent, control goes to the catch below.
            val advertisingIdClientClazz = Class.forName(
                    "com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val getAdvertisingIdInfo = advertisingIdClientClazz.getMethod(
                    "getAdvertisingIdInfo", Context::class.java)
            // Calls the static method with a null receiver. Any exception it throws arrives
            // wrapped in InvocationTargetException, and that wrapper is the name that ends up in
            // the error text.
            val advertisingIdInfo = getAdvertisingIdInfo.invoke(null, context.applicationContext)
            if (advertisingIdInfo != null) {
                val advertisingIdInfoClazz: Class<*> = advertisingIdInfo.javaClass
                val getId = advertisingIdInfoClazz.getMethod("getId")
                id = getId.invoke(advertisingIdInfo) as String
                val isLimitAdTrackingEnabled = advertisingIdInfoClazz.getMethod(
                        "isLimitAdTrackingEnabled")
                adTracking = (isLimitAdTrackingEnabled.invoke(advertisingIdInfo) as Boolean).toString()
            } else {
                // A null info object is turned into an exception, so it ends in the same error
                // path as the other failures.
                throw NullPointerException()
            }
        } catch (e: Exception) {
            // On failure, adTracking holds the error text from getExceptionMessage. id stays empty
            // unless getId had already succeeded before the failure.
            adTracking = getExceptionMessage(context, e)
        }
        LogUtil.logInfo("[PPPackageUtil][getGoogleAdInfo] id : $id")
        LogUtil.logInfo("[PPPackageUtil][getGoogleAdInfo] adTrackingLimit : $adTracking")
        val info = AdvertisingInfo()
        info.adid = id
        info.adTrackingLimit = adTracking
        return info
    }

    /**
     * Android OSバージョンの確認.
     *
     * @return OSバージョンが4.4.3以上であればtrue
     */
    val isBuildVersionSupported: Boolean
        get() {
            // Compares against buildVersionNumber, so "4.4.3" gives 443 and passes, while "4.4.2"
            // gives 442 and fails.
            return buildVersionNumber >= 443
        }

    /**
     * Android OSバージョンの確認.
     *
     * @return OSバージョン。 6.0.1であれば601を、5.1.1であれば511
     */
    val buildVersionNumber: Int
        get() {
            // Splits the release string on dots, so "6.0.1" becomes ["6", "0", "1"].
            var build_release_strings = Build.VERSION.RELEASE.split("\\.".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
            if (build_release_strings.isEmpty()) {
                LogUtil.logInfo("Build Version not founds")
                return 0
            }
            var version = "0"
            // Missing parts are padded with zeros, so "5.1" becomes "510" and "9" becomes "900". A
            // release with more than three parts leaves the value at "0".
            if (build_release_strings.size == 1) {
                version = build_release_strings[0] + "0" + "0"
            } else if (build_release_strings.size == 2) {
                version = build_release_strings[0] + build_release_strings[1] + "0"
            } else if (build_release_strings.size == 3) {
                version = build_release_strings[0] + build_release_strings[1] + build_release_strings[2]
            }
            // If any part is not numeric, toInt fails and the result is 0.
            return try {
                version.toInt()
            } catch (ne: NumberFormatException) {
                0
            }
        }

    /**
     * PRO版かどうかを判定する。
     *
     * @return true is PRO
     */
    val isProVersion: Boolean
        get() = "PRO" == "PRO"

    /**
     * アプリのtargetSdkVersionを取得する。
     *
     * @param context コンテキスト
     * @return targetSdkVersion
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getTargetSdkVersion(context: Context): Int {
        // Throws NameNotFoundException when the package lookup fails, and isAppStateChanged
        // catches it.
        val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName, 0)
        return applicationInfo.targetSdkVersion
    }

    /**
     * targetSDKVersionまたはManifestのバックグラウンド位置情報権限が
     * 保存済みの状態から変更されたかの判定
     */
    fun isAppStateChanged(context: Context): Boolean {
        try {
            //6系未満は処理しない
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                LogUtil.logInfo("[PPPackageUtil][isChangedAppState] 6系未満は処理しない.")
                return false
            }

            //targetSDKVersionが保存されていない場合は変更扱い
            val oldTargetSDKVersion = CommonSharedPreferences.getAppTargetSdkVersion(context)
            LogUtil.logInfo("[PPPackageUtil][isChangedAppState] oldTargetSDKVersion : $oldTargetSDKVersion")
            if (oldTargetSDKVersion == 0) {
                LogUtil.logInfo("[PPPackageUtil][isChangedAppState] targetSDKVersionが保存されてないので、変更扱い.")
                return true
            }

            //以前のManifest権限を取得
            val isOldExistBGPermission = CommonSharedPreferences.getBackgroundPermissionManifestExistFlag(context)
            LogUtil.logInfo("[PPPackageUtil][isChangedAppState] isOldExistBGPermission : $isOldExistBGPermission")
            // The state counts as unchanged only when both the saved target SDK and the saved
            // background location manifest flag equal the current values; for example, a saved 29
            // with a current 30 returns true. This method only reads the saved values and does not
            // store new ones.
            if (oldTargetSDKVersion == getTargetSdkVersion(context) &&
                    isOldExistBGPermission == isManifestPermissionDeclared(context, "android.permission.ACCESS_BACKGROUND_LOCATION")) {
                LogUtil.logInfo("[PPPackageUtil][isChangedAppState] targetSDKVersion, Manifestに変更がない.")
                return false
            }
            return true
        } catch (e: Exception) {
            LogUtil.logException("[PPPackageUtil][isChangedAppState] : " + e.message, e)
        }
        // Reached only after an exception, including NameNotFoundException from
        // getTargetSdkVersion, so an error is reported as no change.
        return false
    }
}
