package jp.evvetro.android.appconfig

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.util.LogUtil

/**
 * Shared Preferences for app-wide common settings
 *
 *
 * アプリ共通設定の shared preferences
 */
internal object CommonSharedPreferences {
    /**
     * Encrypt the uuid (shifts the first hex digit by +7)
     *
     * @param uuid UUID
     * @return encrypted uuid
     */
    private fun encryptUuid(uuid: String): String? {
        // Encodes by rotating only the first hex digit by 7 modulo 16. The rest of the string is
        // unchanged. For example, "3f2..." becomes "af2...", and "c1..." becomes "31..." because
        // 12 + 7 = 19 wraps to 3.
        try {
            var head = uuid.substring(0, 1)
            // The 0xf mask keeps the result in 0..15, so one hex digit always comes out.
            // toHexString writes it in lowercase.
            head = Integer.toHexString((Integer.parseInt(head, 16) + 7) and 0xf)
            val tail = uuid.substring(1)
            return head + tail
        } catch (e: NumberFormatException) {
            // If the first character is not a hex digit, the caller gets null.
            LogUtil.logError("[PPCommonSharedPreferences][encryptionUuid]", e)
        } catch (e: IndexOutOfBoundsException) {
            // An empty input has no first character, so it also yields null.
            LogUtil.logError("[PPCommonSharedPreferences][encryptionUuid]", e)
        }
        return null
    }

    /**
     * Decrypt the uuid (shifts the first hex digit back by -7)
     *
     * @param uuid UUID
     * @return restored uuid
     */
    private fun decryptUuid(uuid: String): String? {
        // Inverse of encryptUuid: it subtracts 7 modulo 16. For example, "a..." gives "3...", and
        // "3..." gives "c..." because -4 masked with 0xf is 12. A round trip keeps the value, but
        // an uppercase first digit comes back lowercase: "A" encodes to "1" and decodes to "a".
        try {
            var head = uuid.substring(0, 1)
            head = Integer.toHexString((Integer.parseInt(head, 16) - 7) and 0xf)
            val tail = uuid.substring(1)
            return head + tail
        } catch (e: NumberFormatException) {
            LogUtil.logError("[PPCommonSharedPreferences][decryptionUuid]", e)
        } catch (e: IndexOutOfBoundsException) {
            LogUtil.logError("[PPCommonSharedPreferences][decryptionUuid]", e)
        }
        return null
    }

    /**
     * Gets the app's UUID
     *
     *
     * アプリのUUIDを取得する
     *
     * @param context context
     * @return [String] UUID
     */
    fun getUuid(context: Context): String? {
        // UUIDだけは共通データとは別のプリファレンス(tccm.cfg)に保存されている
        var tmpUuid = SharedPrefsAccessor.getString(context, "tccm.cfg", "uuid")
        // A null or empty stored value is returned as it is, without decoding, so callers may see
        // either null or "".
        if (!TextUtils.isEmpty(tmpUuid)) {
            tmpUuid = decryptUuid(tmpUuid!!)
        }
        return tmpUuid
    }

    /**
     * Gets common data stored under the given key
     *
     *
     * アプリ共通のデータを取得する
     *
     * @param context application   コンテキスト
     * @param key     key
     * @return String value
     */
    fun getCommonData(context: Context, key: String): String? {
        // All common keys share the "pp_common_data" file. A key passed here can read the same
        // entries the dedicated getters use, such as "fcm_registration_id".
        return SharedPrefsAccessor.getString(context, "pp_common_data", key)
    }

    /**
     * Save the SDK version
     *
     *
     *
     * @param context          context
     * @param sdkVersion SDK version
     */
    fun setSdkVersion(context: Context, sdkVersion: String) {
        SharedPrefsAccessor.putString(
            context, "pp_common_data",
            "jp.evvetro.ppsdkversion", sdkVersion
        )
    }

    /**
     * Get the SDK version
     *
     *
     *
     * @param context context
     * @return SDK version
     */
    fun getSdkVersion(context: Context): String? {
        return SharedPrefsAccessor.getString(
            context,
            "pp_common_data", "jp.evvetro.ppsdkversion"
        )
    }

    /**
     * This writes to the same shared file. Passing a dedicated key such as
     * "request_permission_time" overwrites the value its own setter stored.
     */
    fun setCommonData(context: Context, key: String, value: String?) {
        SharedPrefsAccessor.putString(context, "pp_common_data", key, value)
    }

    // PPSDKConfig reads and writes its keys through these names.
    fun getString(context: Context, key: String): String? = getCommonData(context, key)

    fun setString(context: Context, key: String, value: String?) = setCommonData(context, key, value)

    fun getFcmRegistrationId(context: Context): String? {
        return SharedPrefsAccessor.getString(
            context,
            "pp_common_data", "fcm_registration_id"
        )
    }

    fun setFcmRegistrationId(context: Context, fcmRegistrationId: String?) {
        SharedPrefsAccessor.putString(
            context, "pp_common_data",
            "fcm_registration_id", fcmRegistrationId
        )
    }

    /**
     * Get the flag indicating whether the Manifest declares that the background permission is present.
     *
     *
     *
     * @param context context
     * @return true : declared in the manifest, false : not declared in the manifest
     */
    fun getBackgroundPermissionManifestExistFlag(context: Context): Boolean {
        return SharedPrefsAccessor.getBoolean(
            context,
            "pp_common_data", "background_permission_manifest_exist_flag"
        )
    }

    /**
     * Save the status of the Manifest, whether the background permission is present or not.
     *
     *
     *
     * @param context context
     * @param isExist true : declared in the manifest, false : not declared in the manifest
     */
    fun setBackgroundPermissionManifestExistFlag(context: Context, isExist: Boolean) {
        LogUtil.logInfo("[PPCommonSharedPreferences][setBackgroundPermissionManifestExistFlag] isExist : $isExist")
        SharedPrefsAccessor.putBoolean(
            context, "pp_common_data",
            "background_permission_manifest_exist_flag", isExist
        )
    }

    /**
     * Get the permissions request time
     *
     *
     *
     * @param context context
     */
    fun getRequestPermissionTime(context: Context): Long {
        // 0 means no request time has been saved yet.
        return SharedPrefsAccessor.getLong(
            context,
            "pp_common_data", "request_permission_time", 0L
        )
    }

    /**
     * Save the permissions request time
     *
     *
     *
     * @param context                     context
     * @param requestPermissionTime permission request time
     */
    fun setRequestPermissionTime(context: Context, requestPermissionTime: Long) {
        SharedPrefsAccessor.putLong(
            context, "pp_common_data",
            "request_permission_time", requestPermissionTime
        )
    }

    /**
     * Set request_user_input
     *
     *
     *
     * @param context                 context
     * @param requestUserInputValue request_user_input value
     */
    fun setRequestUserInput(context: Context, requestUserInputValue: Long) {
        SharedPrefsAccessor.putLong(
            context, "pp_common_data",
            "request_user_input", requestUserInputValue
        )
    }

    /**
     * Get the app's target sdk version
     *
     *
     * アプリのtagetSDKVersionを取得する
     *
     * @param context context
     * @return [int] targetSDKVersion
     */
    fun getAppTargetSdkVersion(context: Context): Int {
        // 0 is returned until setAppTargetSdkVersion has stored a value.
        return SharedPrefsAccessor.getInt(
            context,
            "pp_common_data", "app_target_sdk_version", 0
        )
    }

    /**
     * Set the app's target sdk version
     *
     *
     * アプリのtargetSDKVersionを設定する
     *
     * @param context          context
     * @param targetSDKVersion targetSDKVersion
     */
    fun setAppTargetSdkVersion(context: Context, targetSDKVersion: Int) {
        LogUtil.logInfo("[PPCommonSharedPreferences][setAppTargetSDKVersion] targetSDKVersion : $targetSDKVersion")
        SharedPrefsAccessor.putInt(
            context, "pp_common_data",
            "app_target_sdk_version", targetSDKVersion
        )
    }

    /**
     * Save PPUUID
     *
     *
     * アプリ内で共通となるUUIDをプリファレンスに保存
     *
     * @param context context
     * @param ppuuid  uuid
     */
    fun setPpUuid(context: Context, ppuuid: String) {
        LogUtil.logInfo("[PPCommonSharedPreferences][setPPUUIDPref] プリファレンスに保存:$ppuuid")
        // The value is stored encoded, and getUuid decodes it on read. If encoding fails, the
        // value passed on is encryptUuid's null result.
        SharedPrefsAccessor.putString(
            context, "tccm.cfg",
            "uuid", encryptUuid(ppuuid)
        )
    }
}
