/*
 * Downloads the app configuration file and applies it. fetchAppConfig builds the file path,
 * optionally prefixed with the user's UUID, and sets the URL through prepare. Unless app metadata
 * disables S3 auth, it runs AppAuthRequest when checkS3AccessKeyExpiration returns false, then
 * signs the headers. The JSON response is flattened and wrapped in AppConfig, and is saved and
 * applied only when its status code is 2000. Any failure returns false.
 */
package jp.evvetro.android.request

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.config.AppConfig
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.control.SettingsController
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import org.json.JSONObject

/**
 * AppConfigRequest
 * AppConfig取得API
 */
internal class AppConfigRequest(context: Context) : BaseRequest(context) {

    companion object

    /** ユーザディレクトリを使うかフラグ trueの場合はユーザディレクトリ以下にapp_config.json.gz配置される  */
    private var useUserDirectory = false

    /**
     * Relative file key on the storage side; buildConfigPath sets it before each fetch.
     */
    private var configPath: String? = null

    /**
     * Setter
     */
    @JvmName("useUserDirectory") // the private property's setter would take the JVM name setUseUserDirectory
    fun setUseUserDirectory(useUserDirectory: Boolean) {
        this.useUserDirectory = useUserDirectory
    }

    override fun prepare() {
        // Without an auth key the URL is left unchanged and fetchAppConfig still continues.
        if (authKey == null) {
            LogUtil.logEvent("PPAppConfigRequest", "auth key is null", "")
            return
        }

        // Fallback for when buildConfigPath has not run.
        if (TextUtils.isEmpty(configPath)) {
            configPath = "app_config.json.gz"
        }

        url = NetworkParamsEditor.getS3FileUrl(authKey!!, null, configPath!!, appId)
    }

    override fun cleanup() {}

    override fun setHeader() {
        LogUtil.logInfo("[PPAppConfigRequest][setHeader] endpoint : $url")
        // Signs the url built by prepare, so prepare must run before this.
        setAws4S3AccessToken(url, appId)
    }

    /**
     * AP設定情報取得処理
     * @return Boolean 取得成功/失敗
     */
    fun fetchAppConfig(): Boolean {
        LogUtil.logInfo("[PPAppConfigRequest] AppConfig取得開始")

        try {
            // コンフィグの保存先指定
            buildConfigPath()
            prepare()

            // AWS認証スキップ判定
            if (!AppMeta.isS3AuthDisuse(appContext)) {
                // AWS認証
                if (!checkS3AccessKeyExpiration()) {
                    // 接続キーが有効期限切れの場合、AppAuth実行
                    val appAuthRequest = AppAuthRequest(appContext)
                    // If the token request fails, no download is attempted.
                    if (!appAuthRequest.isRequestSucceeded()) {
                        return false
                    }
                }
                LogUtil.logInfo("[PPAppConfigRequest] S3認証する")
                setHeader()
            } else {
                LogUtil.logInfo("[PPAppConfigRequest] S3認証しない")
            }

            LogUtil.logDebug("[PPAppConfigRequest] サーバ処理開始【AppConfig】")
            val response = networkManager?.requestWithURL(headers, null, url, null)
            LogUtil.logDebug("[PPAppConfigRequest] サーバ処理終了【AppConfig】")
            LogUtil.logInfo("[PPAppConfigRequest] response : $response")

            // A null or empty response counts as failure.
            if (TextUtils.isEmpty(response)) {
                return false
            }

            val jsonObject = JSONObject(response!!)

            // Develop builds save a copy pretty-printed with two-space indent, before the status
            // check.
            if (AppMeta.isSdkDevelop(appContext)) {
                val jsonConfig = jsonObject.toString(2)
                AppConfigPreferences.saveRawAppConfig(appContext, jsonConfig)
            }

            // Nested objects are merged into one level, so AppConfig receives keys without their
            // parent names.
            val configData = JsonParser.flattenJsonObject(jsonObject)
            val config = AppConfig(configData)

            if (!isSuccessful(config)) {
                return false
            }

            // The config is saved before it is applied, and both happen only after status 2000.
            AppConfigPreferences.saveAppConfigData(appContext, config)
            SettingsController.applyAppConfig(appContext, config)

        } catch (e: Exception) {
            // Any exception, including malformed JSON, is recorded as an error log and reported as
            // false.
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e))
            return false
        }

        return true
    }

    /**
     * appConfigの処理結果
     * @param appConfig appConfig
     * @return boolean true:成功 false:失敗
     */
    private fun isSuccessful(appConfig: AppConfig): Boolean {
        return 2000 == appConfig.statusCode
    }

    private fun buildConfigPath() {
        val path = StringBuilder()

        // ユーザディレクトリを使う場合は「{ユーザID}/」を先頭に付ける
        if (useUserDirectory) {
            path.append(PPSDKConfig.getInstance(appContext).getUuid())
            path.append("/")
        }

        path.append("app_config.json.gz")

        this.configPath = path.toString()
    }
}
