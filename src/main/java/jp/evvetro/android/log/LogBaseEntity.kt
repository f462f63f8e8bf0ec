/*
 * Supplies the shared base for log entries, each of which becomes one URL query string.
 * Construction appends the common parameters, including the subclass's type, to queryBuilder.
 * buildUrl then lets the subclass append its own parameters and returns the escaped result. Values
 * come from shared preferences, the SDK config and the current clock, and missing ones become
 * empty strings.
 */
package jp.evvetro.android.log

import android.content.Context
import android.net.Uri
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.util.SdkInfo
import jp.evvetro.android.util.UrlUtil

/**
 * ログデータの基底クラス
 */
abstract class LogBaseEntity(protected val context: Context) {

    /**
     * This is initialized before the init block runs, because getCkpValue reads it during
     * construction.
     */
    private val store: PPSDKConfig = PPSDKConfig.getInstance(context)
    /**
     * URLビルダー
     */
    protected var queryBuilder: Uri.Builder = Uri.Builder()
    val appName: String
        get() = PackageUtil.getAppPackageName(context)

    /**
     * This runs in the base constructor, so subclass fields are still unset here. Only the
     * subclass's type getter is used, which is why the subclass parameters wait for buildUrl.
     */
    init {
        appendCommonParams()
    }

    /**
     * ログ種別の取得
     *
     * @return ログ種別
     */
    abstract val type: String

    /**
     * Each call appends the extra parameters again to the same builder, so call it once per
     * entity. With only query parameters, the built string starts with "?", as in
     * "?ver=...&cp_type=...", and LogSender strips that character.
     */
    fun buildUrl(): String {
        appendExtraParams()

        val test = queryBuilder.build().toString()
        return UrlUtil.escapeSpecialChars(test)
    }

    /**
     * 追加パラメータの追加
     */
    protected abstract fun appendExtraParams()

    /**
     * 共通パラメータの追加
     */
    protected fun appendCommonParams() {
        queryBuilder.appendQueryParameter("ver", SdkInfo.getPlatformVersion())
        queryBuilder.appendQueryParameter("rnd", getRandomValue())
        queryBuilder.appendQueryParameter("os", SdkInfo.getOsName())
        queryBuilder.appendQueryParameter("app_key", getAppAuthKey())
        queryBuilder.appendQueryParameter("ckp", getCkpValue())
        queryBuilder.appendQueryParameter("cp_app", appName)
        queryBuilder.appendQueryParameter("cp_time", getTime())
        queryBuilder.appendQueryParameter("cp_date", getDate())
        queryBuilder.appendQueryParameter("cp_type", type)
    }

    /**
     * 乱数値の取得
     *
     * @return 乱数値
     */
    fun getRandomValue(): String {
        // A value in [0, 1) as text, new for each entity.
        return java.lang.Math.random().toString()
    }

    /**
     * アプリ認証キーの取得
     *
     * @return アプリ認証キー
     */
    fun getAppAuthKey(): String {
        return nullToEmpty(CommonSharedPreferences.getCommonData(context, "app_auth_key"))
    }

    /**
     * ログ管理用のユニークIDの取得
     *
     * @return UUID
     */
    fun getCkpValue(): String {
        return nullToEmpty(store.getUuid())
    }

    /**
     * 日付の取得
     *
     * @return 日付("yyyyMMdd" format)
     */
    fun getDate(): String {
        return nullToEmpty(DateUtil.formatNow("yyyyMMdd"))
    }

    /**
     * 時刻の取得
     *
     * @return 時刻("HHmmss" format)
     */
    fun getTime(): String {
        return nullToEmpty(DateUtil.formatNow("HHmmss"))
    }

    /**
     * CPSDKIDの取得
     */
    fun getCpId(): String {
        // Returns an empty string instead of throwing when a NumberFormatException occurs.
        return try {
            PPSDKConfig.getSdkVersionCode().toString()
        } catch (e: NumberFormatException) {
            LogUtil.logException("[PPLogBaseEntity][cpSDK] : ${e.message}",e)
            ""
        }
    }

    /**
     * OSバージョンの取得
     *
     * @return OSバージョン
     */
    protected fun getPlatform(): String {
        return PackageUtil.osVersion
    }

    /**
     * デバイスモデルの取得
     *
     * @return デバイスモデル
     */
    protected fun getTerminal(): String {
        return PackageUtil.deviceModel
    }

    companion object {
        fun nullToEmpty(value: String?): String {
            return value ?: ""
        }

        /**
         * A free-text value (stack trace, error code, name, message) as it goes into the query:
         * null becomes "". Uri.Builder.appendQueryParameter percent-encodes it, so it is not
         * encoded here too.
         */
        fun encodeValue(value: String?): String {
            return nullToEmpty(value)
        }
    }
}
