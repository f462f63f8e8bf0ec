/*
 * Reads the app's manifest meta-data once into a shared cache and answers SDK feature flags, a
 * retry count and server URL or Firebase id overrides from it. Each query method except
 * isKeepFcmOnStop first calls initializeMeta, which fills metaMap on the first read that finds a
 * bundle and returns early afterwards; isKeepFcmOnStop reads the meta-data afresh on every call.
 * Flags absent from the manifest read as false, and URLs absent from it fall back to the caller's
 * default.
 */
package jp.evvetro.android.util

import android.content.Context
import android.content.pm.PackageManager

internal object AppMeta {
    /**
     * Stays null until the manifest has been read with a non-null meta-data bundle; then the
     * twelve flag keys hold a Boolean each and the optional keys appear only when declared.
     */
    private var metaMap: HashMap<String, Any>? = null

    private fun initializeMeta(context: Context) {
        if (metaMap != null) {
            return
        }

        try {
            val app = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // Without a meta-data bundle metaMap stays null, so every later call repeats the
            // lookup and all flag queries return false.
            if (app.metaData == null) return

            metaMap = HashMap()

            val keys = arrayOf(
                    "PP_SANDBOX", "PP_DISUSE_FCM_FLAG", "PP_S3_AUTH_DISUSE_FLAG",
                    "PP_SDK_DEVELOP_FLAG", "PP_DISUSE_LOGGER_FLAG", "PP_CONVERSION_SANDBOX",
                    "PP_CUSTOM_OPEN_NOTIFICATION", "PP_CUSTOM_PUSH_NOTIFICATION", "PP_DEBUG_ERROR_CAUSE_NOTIFICATION",
                    "PP_DEBUG_GEO_AREA_KEY", "PP_DEBUG_SEND_LOG_HISTORY_KEY", "PP_NO_STORAGE_PERMISSION_FLAG")
            for (key in keys) {
                // Bundle.getBoolean returns false for an undeclared key, so each listed flag gets
                // an entry even when the manifest omits it.
                metaMap!![key] = app.metaData.getBoolean(key)
            }
            // Only this key is read as an integer; if it is declared with a non-integer type,
            // getInt yields 0 rather than the declared value.
            if (app.metaData.containsKey("PP_MAX_COUNT_TRY_SEND_CONVERSION")){
                // 整数値が存在する場合のみ取得
                metaMap!!["PP_MAX_COUNT_TRY_SEND_CONVERSION"] = app.metaData.getInt("PP_MAX_COUNT_TRY_SEND_CONVERSION")
            }
            // Server URLs that replace the SDK's own (see NetworkParamsEditor) and the ids of its
            // Firebase app (FirebaseAppManager), kept only when declared.
            for (key in arrayOf("PP_API_URL", "PP_ASNS_URL", "PP_LOG_URL", "PP_S3_URL",
                    "PP_FIREBASE_APP_ID", "PP_FIREBASE_PROJECT_ID", "PP_FIREBASE_API_KEY")) {
                // getString returns null for an undeclared key or a non-string value, and such
                // keys are left out of metaMap.
                app.metaData.getString(key)?.let { metaMap!![key] = it }
            }

            LogUtil.logInfo("[PPAppMeta][initializeMeta] sMetaMap:$metaMap")

        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.logException("[PPAppMeta][initializeMeta] : " + e.message, e)
        } catch (e: NullPointerException) {
            LogUtil.logException("[PPAppMeta][initializeMeta] : " + e.message, e)
        } catch (e: Exception) {
            LogUtil.logException("[PPAppMeta][initializeMeta] : " + e.message, e)
        }

    }

    fun isSandbox(ctx: Context): Boolean {
        this.initializeMeta(ctx)
        // The containsKey check keeps the Boolean cast away from a missing entry; the other flag
        // getters follow the same pattern with their own key.
        val found = metaMap != null && metaMap!!.containsKey("PP_SANDBOX") && metaMap!!["PP_SANDBOX"] as Boolean
        return found
    }

    fun isDisuseFcm(ctx: Context): Boolean {
        this.initializeMeta(ctx)
        val found = metaMap != null && metaMap!!.containsKey("PP_DISUSE_FCM_FLAG") && metaMap!!["PP_DISUSE_FCM_FLAG"] as Boolean
        return found
    }

    fun isS3AuthDisuse(ctx: Context): Boolean {
        this.initializeMeta(ctx)
        val found = metaMap != null && metaMap!!.containsKey("PP_S3_AUTH_DISUSE_FLAG") && metaMap!!["PP_S3_AUTH_DISUSE_FLAG"] as Boolean
        return found
    }

    fun isSdkDevelop(ctx: Context): Boolean {
        this.initializeMeta(ctx)
        val found = metaMap != null && metaMap!!.containsKey("PP_SDK_DEVELOP_FLAG") && metaMap!!["PP_SDK_DEVELOP_FLAG"] as Boolean
        return found
    }

    fun isCustomOpenNotification(ctx: Context): Boolean {
        this.initializeMeta(ctx)
        val found = metaMap != null && metaMap!!.containsKey("PP_CUSTOM_OPEN_NOTIFICATION") && metaMap!!["PP_CUSTOM_OPEN_NOTIFICATION"] as Boolean
        return found
    }

    fun isCustomPushNotification(ctx: Context): Boolean {
        this.initializeMeta(ctx)
        val found = (metaMap != null && metaMap!!.containsKey("PP_CUSTOM_PUSH_NOTIFICATION")
                && metaMap!!["PP_CUSTOM_PUSH_NOTIFICATION"] as Boolean)
        return found
    }

    fun isDebugErrorCauseNotification(ctx: Context): Boolean {
        this.initializeMeta(ctx)
        val found = (metaMap != null && metaMap!!.containsKey("PP_DEBUG_ERROR_CAUSE_NOTIFICATION")
                && metaMap!!["PP_DEBUG_ERROR_CAUSE_NOTIFICATION"] as Boolean)
        return found
    }

    fun isDebugGeoArea(ctx: Context): Boolean {
        LogUtil.logInfo("[PPAppMeta][isDebugGeoArea]")
        this.initializeMeta(ctx)
        val found = metaMap != null && metaMap!!.containsKey("PP_DEBUG_GEO_AREA_KEY") && metaMap!!["PP_DEBUG_GEO_AREA_KEY"] as Boolean
        return found
    }

    fun isDebugSendLogHistory(ctx: Context): Boolean {
        LogUtil.logInfo("[PPAppMeta][isDebugSendLogHistory]")
        this.initializeMeta(ctx)

        val found = (metaMap != null && metaMap!!.containsKey("PP_DEBUG_SEND_LOG_HISTORY_KEY")
                && metaMap!!["PP_DEBUG_SEND_LOG_HISTORY_KEY"] as Boolean)
        return found
    }

    /** The server URL (or Firebase id) that meta-data [key] sets, else [url], the SDK's own. */
    fun getUrl(ctx: Context, key: String, url: String): String {
        this.initializeMeta(ctx)
        // Falls back to url when metaMap is null, the key is absent, or its value is not a String;
        // e.g. with no PP_API_URL declared, the url passed in is returned.
        return metaMap?.get(key) as? String ?: url
    }

    fun isNoStoragePermission(ctx: Context): Boolean {
        this.initializeMeta(ctx)
        val found = (metaMap != null && metaMap!!.containsKey("PP_NO_STORAGE_PERMISSION_FLAG")
                && metaMap!!["PP_NO_STORAGE_PERMISSION_FLAG"] as Boolean)
        return found
    }

    /**
     * Meta-data PP_KEEP_FCM_ON_STOP: the time-notification FCM stays on when the SDK stops.
     */
    fun isKeepFcmOnStop(ctx: Context): Boolean {
        // Returns false when the key is undeclared, the bundle is null, or the package lookup
        // fails.
        return try {
            ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getBoolean("PP_KEEP_FCM_ON_STOP") ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
