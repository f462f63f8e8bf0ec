/*
 * Persists the frequency limits as a Properties file and rebuilds a FrequencyConfig from it.
 * saveConfig turns a config into seven string properties and stores them through PropertyUtil.
 * loadConfig reads the same file back and parses it only when all seven keys are present;
 * otherwise it returns the built-in defaults. The key names and the date pattern are repeated in
 * toProperties, hasAllKeys and parseConfig and must stay identical. If they differ, a saved file
 * falls back to defaults on load or loses a field.
 */
package jp.evvetro.android.notification.frequency

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PropertyUtil
import java.util.Date
import java.util.Properties

/**
 * 配信に関するアプリ設定値を管理するクラス。
 *
 */
object FrequencyConfigController {

    /** Callers reach the object as FrequencyConfigController.instance. */
    val instance get() = this

    /**
     * 投通の頻度制限関連設定のデフォルト値を作成する。
     *
     * @return 頻度制限関連のデフォルト設定
     */
    private fun createDefaultConfig(): FrequencyConfig {
        // Every limit is 0 and both NG times are "00:00", which are the values
        // FrequencyChecker.isConfigDefault treats as unset. configUpdateDate stays null.
        val frequencyConfig = FrequencyConfig()

        frequencyConfig.maxNoticeCountDaily = 0
        frequencyConfig.userPushIntervalTime = 0
        frequencyConfig.ngStartTime = "00:00"
        frequencyConfig.ngEndTime = "00:00"
        frequencyConfig.pushLimit = 0
        frequencyConfig.pushIntervalTime = 0

        return frequencyConfig
    }

    /**
     * 頻度制限関連の設定値をプロパティとして取得する。
     *
     * @param config 頻度制限関連設定
     * @return プロパティ
     */
    private fun toProperties(config: FrequencyConfig): Properties {
        // Only seven fields are written. noticeCount and noticedDates are not stored, so after a
        // save and a load they are back at 0 and null.
        val appConfigProp = Properties()

        // "" + Int produces the decimal text, so 5 becomes "5", which parseConfig reads back with
        // Integer.valueOf.
        appConfigProp.setProperty(
            "max_notice_count_daily",
            "" + config.maxNoticeCountDaily
        )

        appConfigProp.setProperty(
            "user_push_interval_time",
            "" + config.userPushIntervalTime
        )

        appConfigProp.setProperty(
            "ng_start_time",
            config.ngStartTime
        )

        appConfigProp.setProperty(
            "ng_end_time",
            config.ngEndTime
        )

        appConfigProp.setProperty(
            "push_interval_time",
            "" + config.pushIntervalTime
        )

        appConfigProp.setProperty(
            "push_limit",
            "" + config.pushLimit
        )

        // This pattern must match the one given to parseDate in parseConfig, so the timestamp
        // survives the round trip down to the millisecond.
        appConfigProp.setProperty(
            "config_update_day",
            DateUtil.formatDate(
                config.configUpdateDate,
                "yyyy/MM/dd HH:mm:ss.SSS"
            )
        )

        return appConfigProp
    }

    /**
     * 必要な設定ファイルを揃えているかチェックする。
     * @return 設定ファイルで必須のプロパティが揃っていれば true, 揃っていなければ false
     */
    private fun hasAllKeys(appConfigProp: Properties): Boolean {
        // All seven keys must be present. If any one is missing, loadConfig uses
        // createDefaultConfig instead of parsing.
        return PropertyUtil.hasProperty(
            appConfigProp,
            "max_notice_count_daily"
        )                                    &&
                PropertyUtil.hasProperty(
                    appConfigProp,
                    "ng_start_time"
                )
                && PropertyUtil.hasProperty(
            appConfigProp,
            "ng_end_time"
        )
                && PropertyUtil.hasProperty(
            appConfigProp,
            "user_push_interval_time"
        )
                && PropertyUtil.hasProperty(
            appConfigProp,
            "push_interval_time"
        )
                && PropertyUtil.hasProperty(
            appConfigProp,
            "push_limit"
        )
                && PropertyUtil.hasProperty(
            appConfigProp,
            "config_update_day"
        )
    }

    /**
     * Propertiesから投通の頻度制限設定を生成する。
     *
     * @param appConfigProp アプリ設定 Properties
     * @return 頻度制限関連の設定
     */
    private fun parseConfig(appConfigProp: Properties): FrequencyConfig {

        var maxNoticeCountDaily: String?
        var count: Int
        // Each numeric field is parsed in its own try, so one bad value does not spoil the others.
        try {
            maxNoticeCountDaily = PropertyUtil.getPropertyValue(
                appConfigProp,
                "max_notice_count_daily"
            )
            if (!TextUtils.isEmpty(maxNoticeCountDaily)) {
                count = java.lang.Integer.valueOf(maxNoticeCountDaily)
            } else {
                // An empty value falls back to 1 here, while the other integer fields fall back to
                // 0. A non-numeric value such as "abc" also gives 1 through the catch.
                count = 1
            }
        } catch (e: Exception) {
            LogUtil.logError(
                "[PPFrequencyConfigController][setFrequencyConfigFromProperties]",
                e
            )
            count = 1
        }

        var userPushIntervalTime: Int
        try {
            val userPushIntervalTimeStr =
                PropertyUtil.getPropertyValue(
                    appConfigProp,
                    "user_push_interval_time"
                )
            if (!TextUtils.isEmpty(userPushIntervalTimeStr)) {
                userPushIntervalTime = java.lang.Integer.valueOf(userPushIntervalTimeStr)
            } else {
                userPushIntervalTime = 0
            }
        } catch (e: Exception) {
            LogUtil.logError(
                "[PPFrequencyConfigController][setFrequencyConfigFromProperties]",
                e
            )
            userPushIntervalTime = 0
        }

        var pushIntervalTime: Int
        try {
            val pushIntervalTimeStr =
                PropertyUtil.getPropertyValue(
                    appConfigProp,
                    "push_interval_time"
                )
            if (!TextUtils.isEmpty(pushIntervalTimeStr)) {
                pushIntervalTime = java.lang.Integer.valueOf(pushIntervalTimeStr)
            } else {
                pushIntervalTime = 0
            }
        } catch (e: Exception) {
            LogUtil.logError(
                "[PPFrequencyConfigController][setFrequencyConfigFromProperties]",
                e
            )
            pushIntervalTime = 0
        }

        // 1日に何回まで投通できるか
        var pushLimit = 0

        // Only NumberFormatException is caught here, whereas the blocks above catch any Exception.
        // On that failure pushLimit keeps its initial 0.
        try {
            val pushLimitStr = PropertyUtil.getPropertyValue(
                appConfigProp,
                "push_limit"
            )
            if (!TextUtils.isEmpty(pushLimitStr)) {
                pushLimit = Integer.valueOf(pushLimitStr)
            }
        } catch (nfe: NumberFormatException) {
            LogUtil.logError(
                "[PPFrequencyConfigController][setFrequencyConfigFromProperties]",
                nfe
            )
        }

        // The NG times are passed through without any format check, so whatever text the file
        // holds reaches FrequencyChecker.
        val ngStartTime = PropertyUtil.getPropertyValue(
            appConfigProp,
            "ng_start_time"
        )
        val ngEncTime = PropertyUtil.getPropertyValue(
            appConfigProp,
            "ng_end_time"
        )

        val configUpdateDate = PropertyUtil.getPropertyValue(
            appConfigProp,
            "config_update_day"
        )
        var configUpdateDateObj: Date? = null
        // If parsing throws, configUpdateDateObj stays null, and FrequencyChecker.isOneHourElapsed
        // treats that as an hour having passed.
        try {
            configUpdateDateObj = DateUtil.parseDate(
                configUpdateDate,
                "yyyy/MM/dd HH:mm:ss.SSS"
            )
        } catch (e: Exception) {
            LogUtil.logException(
                "[PPFrequencyConfigController][setFrequencyConfigFromProperties] : " +
                        e.message,
                e
            )
        }

        val config = FrequencyConfig()
        config.maxNoticeCountDaily = count
        config.userPushIntervalTime = userPushIntervalTime
        config.ngStartTime = ngStartTime
        config.ngEndTime = ngEncTime
        config.pushIntervalTime = pushIntervalTime
        config.pushLimit = pushLimit
        config.configUpdateDate = configUpdateDateObj

        return config
    }

    /**
     * ローカルに保存された Properties からアプリ設定を読み込む。
     *
     * @param context コンテキスト
     * @return SDKの配信に関する設定情報
     */
    fun loadConfig(context: Context): FrequencyConfig {
        val properties = PropertyUtil
            .loadProperties(
                "pp_app_frequency_config.xml",
                "/ppsdk2/frequency",
                context
            )
        // A null result and an incomplete key set both lead to the defaults rather than to a
        // partially filled config.
        return if (properties != null && hasAllKeys(properties)) {
            // Configファイルから取得
            parseConfig(properties)
        } else {
            // Configファイルがない、または必須項目が揃っていない場合はデフォルト値を使用
            createDefaultConfig()
        }
    }

    /**
     * アプリ設定を設定ファイルへと保存する。
     *
     * @param frequencyConfig アプリ設定
     * @param context コンテキスト
     */
    fun saveConfig(frequencyConfig: FrequencyConfig, context: Context) {
        val p = toProperties(frequencyConfig)
        // The logged text is the Properties' toString, which lists every key and value.
        LogUtil.logInfo(
            "[PPFrequencyConfigController][saveFrequencyConfigToXML] 保存されるコンフィグ情報: $p"
        )
        PropertyUtil.storeProperties(
            p,
            "pp_app_frequency_config.xml",
            "/ppsdk2/frequency",
            context
        )
    }


}
