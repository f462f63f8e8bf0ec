/*
 * Applies the settings held in AppConfigPreferences through one shared instance, including the
 * daily detection limits for geoarea and beacon. updateAppConfig takes a snapshot of the stored
 * settings as an AppConfig and has AppConfigRequest fetch. On success, reflectAppConfig compares
 * the snapshot with values read again from AppConfigPreferences and switches features, polygon
 * areas, the batch alarm and logger sources only where something differs. Detection counts are
 * incremented and checked against their limits under the companion lock. resetDetectCount and
 * initAppConfigResetDate clear them once the stored reset time, kept at a local midnight, is a day
 * old or lies in the future. The instance's context is replaced on every getInstance call.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.os.Build
import jp.evvetro.android.request.AppConfigRequest
import jp.evvetro.android.config.AppConfig
import jp.evvetro.android.config.StopType
import jp.evvetro.android.constants.ViewLogKeys
import jp.evvetro.android.control.PPSDKController
import jp.evvetro.android.control.RemoteController
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.geoarea.GeofenceManager
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.logger.PPLogger
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.PermissionPreferences
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * アプリオリジナルの設定値マネージャ<br></br>
 */
internal class PPAppConfigManager private constructor(context: Context) {

    /**
     * Replaced by setContext on every getInstance call after the first, so all preference reads
     * and controller calls use the context most recently passed in.
     */
    private var context: Context

    init {
        this.context = context
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * ジオエリア実行可能チェック
     *
     * @return 実行不可の場合  :true   / 実行可能な場合  :false
     */
    fun isGeoAreaDetectable(): Boolean {
        // Holds the companion lock so the limit and the count are read as a pair, not interleaved
        // with an increment. Returns true when the limit is enabled and the count has reached it.
        // For example, limit 5 with count 5 gives true. A disabled limit gives false.
        synchronized(lock) {
            if (AppConfigPreferences.isGeoareaDetectLimitEnable(context)) {
                // 制限有効かつカウント数が上限チェック
                if (AppConfigPreferences.getGeoareaDetectLimit(context) <= AppConfigPreferences.getGeoareaDetectCount(context)) {
                    return true // 実行不可
                }
            }
        }
        return false // 実行可能
    }

    /**
     * AppConfig設定値更新<br></br>
     *
     * @return AppConfig設定更新可否
     */
    fun updateAppConfig(useUserDirectory: Boolean): Boolean {
        // 現在のAppConfig値を取得(反映時の差分比較用)
        val currentAppConfig = currentAppConfig

        // The snapshot above is taken before the fetch so that reflectAppConfig can compare the
        // earlier stored values with those it reads afresh from AppConfigPreferences.
        val request = AppConfigRequest(context)
        request.setUseUserDirectory(useUserDirectory)
        // A failed fetch returns false without touching any feature. Otherwise the result is
        // whatever reflectAppConfig reports.
        if (request.fetchAppConfig()) {
            return reflectAppConfig(currentAppConfig)
        } else {
            return false
        }
    }

    /**
     * ビーコン実行可能チェック
     *
     * @return 実行不可の場合  :true   / 実行可能な場合  :false
     */
    fun isBeaconDetectable(): Boolean {
        // Same rule as the geoarea check, applied to the beacon limit and count: true means the
        // limit is enabled and reached.
        synchronized(lock) {
            if (AppConfigPreferences.isBeaconDetectLimitEnable(context)) {
                // 制限有効かつカウント数が上限チェック
                if (AppConfigPreferences.getBeaconDetectLimit(context) <= AppConfigPreferences.getBeaconDetectCount(context)) {
                    return true // 実行不可
                }
            }
        }
        return false // 実行可能
    }

    /**
     * ジオエリア実行カウントを加算
     */
    fun addGeoAreaDetectCount() {
        // The count only moves while the limit is enabled, so a disabled limit leaves the stored
        // count where it was.
        synchronized(lock) {
            if (AppConfigPreferences.isGeoareaDetectLimitEnable(context)) {
                AppConfigPreferences.incrementGeoareaDetectCount(context)
            }
        }
    }

    /**
     * ビーコン起動カウントを加算
     */
    fun addBeaconDetectCount() {
        LogUtil.logInfo("[PPAppConfigManager][addBeaconDetectCount] ビーコン検知カウント処理呼び出し.")
        // Incremented under the same lock the checks use, so an increment cannot interleave with
        // isBeaconDetectable reading the limit and the count.
        synchronized(lock) {
            if (AppConfigPreferences.isBeaconDetectLimitEnable(context)) {
                AppConfigPreferences.incrementBeaconDetectCount(context)
            }
        }
    }

    /**
     * 起動カウントのリセット処理
     */
    fun resetDetectCount() {
        // Clears both detection counts once per day, measured from the stored reset time, and then
        // starts geofence monitoring and beacon detection again.
        LogUtil.logInfo("[PPAppConfigManager][resetDetectCount] 検知数リセット処理")
        // 直前の検出リセット日時
        val resetDate = AppConfigPreferences.getConfigLimitResetDateTime(context)

        // リセット日が保持している日時が0の場合は、「現在の日時」で0時セット
        if (0L == resetDate) {
            // A zero reset time means none is stored yet. The first call only records today's
            // midnight and leaves the counts alone.
            setResetDateToMidnight()
            LogUtil.logInfo("[PPAppConfigManager][resetDetectCount] リセット日が空のため、本日の0時をセットして終了.")
            return
        }

        val currentTime = System.currentTimeMillis() // 現在時刻
        LogUtil.logInfo("[PPAppConfigManager][resetDetectCount] currentTime:" + currentTime)
        LogUtil.logInfo(("[PPAppConfigManager][resetDetectCount] resetDate:" + resetDate
                + ", 次回リセット日時:" + addOneDay(resetDate)))

        // 本日が次回リセット対象日か判定
        // あるいは、リセット日が未来の場合にリセット
        if (currentTime >= addOneDay(resetDate) || currentTime < resetDate) {
            // Reached when a full day has passed or the stored time lies ahead of now, for example
            // after the clock was set back. With the reset time at day D 00:00, a call at D+1
            // 00:00:00.000 meets currentTime >= resetDate + 86400000 and resets, while a call at D
            // 23:59 does not.
            LogUtil.logInfo("[PPAppConfigManager][resetDetectCount] リセット開始.")
            // Any exception in this block is only logged, and steps finished before it stay
            // applied, so counts can end up cleared while the reset time is not moved forward.
            try {
                // スマートトラッキングエリア検出件数初期化
                AppConfigPreferences.resetGeoareaDetectCount(context)

                AppConfigPreferences.resetBeaconDetectCount(context)

                // リセット日0時セット
                setResetDateToMidnight()

                LogUtil.logInfo("[PPAppConfigManager] ジオ機能再開")
                PPSDKController.getInstance().innerStartGeofenceMonitoring(context)

                LogUtil.logInfo("[PPAppConfigManager] ビーコン機能再開")
                PPSDKController.getInstance().innerStartBeaconDetection(context)
            } catch (ex: Exception) {
                // Only the message is logged, with no stack trace, and the method returns
                // normally.
                LogUtil.logInfo(ex.localizedMessage)
            }
        }
    }

    /**
     * APP起動時の初期化処理<br></br>
     */
    fun initAppConfigResetDate() {
        LogUtil.logInfo("[PPAppConfigManager][initAppConfigResetDate]")
        val currentTime = System.currentTimeMillis() // 現在時刻
        // 直前の検出リセット日時
        val resetDate = AppConfigPreferences.getConfigLimitResetDateTime(context)

        LogUtil.logInfo("[PPAppConfigManager][initAppConfigResetDate] リセット日時:" + DateUtil.formatMillis(resetDate, "yyyy/MM/dd HH:mm:ss.SSS"))
        LogUtil.logInfo("[PPAppConfigManager][initAppConfigResetDate] 現在時刻:" + DateUtil.formatMillis(currentTime, "yyyy/MM/dd HH:mm:ss.SSS"))

        // リセット日が未設定、未来、または次回リセット対象日を過ぎている場合にリセット
        if (0L == resetDate || currentTime < resetDate || currentTime >= addOneDay(resetDate)) {
            // The outer test repeats resetDetectCount's own conditions. On API 21 and above
            // resetDetectCount is called directly, and for a zero reset time it only stores
            // today's midnight.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                resetDetectCount()
                LogUtil.logInfo("[PPAppConfigManager][initAppConfigResetDate] リセット日を本日の0時にセットして終了.")
                return
            } else {
                // Android 5.0未満はアラーム登録
                val isSuccess = resetDetectCountAlarm()
                // Below API 21 the reset is followed by registering an alarm for the next reset,
                // and the registration result is only logged.
                LogUtil.logInfo("[PPAppConfigManager][initAppConfigResetDate] リセット日を本日の0時にセットし、次回アラーム登録: " + isSuccess)
            }
        }
    }

    /**
     * 起動カウントのリセットと次回リセットアラーム登録を行う
     * Android 5.0未満向け。
     */
    fun resetDetectCountAlarm(): Boolean {
        LogUtil.logInfo("[PPAppConfigManager][resetDetectCountAlarm]")
        // Holds the companion lock across the reset and the alarm registration, so count
        // increments and limit checks from other threads wait until both finish.
        synchronized(lock) {
            try {
                // 検知数リセット
                resetDetectCount()

                // 直前のリセット日を取得
                val resetDate = AppConfigPreferences.getConfigLimitResetDateTime(context)
                LogUtil.logInfo("[PPAppConfigManager][resetDetectCountAlarm] 前回リセット日時 : " + DateUtil.formatMillis(resetDate, "yyyy/MM/dd HH:mm:ss.SSS"))

                // 次回リセット実行日の0時設定
                val nextResetDate = addOneDay(resetDate)
                LogUtil.logInfo("[PPAppConfigManager][resetDetectCountAlarm] 次回リセット日時 : " + DateUtil.formatMillis(nextResetDate, "yyyy/MM/dd HH:mm:ss.SSS"))

                // The alarm time is read back after resetDetectCount, so it includes any midnight
                // that call stored. For example, a stored midnight of day D gives an alarm at D+1
                // 00:00.
                val scheduleManager = PPScheduleManager.getInstance(context)
                // 次回リセット日時にアラームセット
                return scheduleManager.registerDetectResetAlarm(nextResetDate)
            } catch (ex: Exception) {
                LogUtil.logException("[PPAppConfigManager][resetDetectCountAlarm] : " + ex.message, ex)
            }

            // Reached only when an exception was caught above; otherwise the registration's own
            // result is returned.
            return false
        }
    }

    /**
     * 次回リセット日に24時間足す<br></br>
     *
     * @param time 対象時間（ミリ秒換算：UTC）
     * @return その時間から24時間経過した時間（ミリ秒換算：UTC）
     */
    private fun addOneDay(time: Long): Long {
        // Adds a fixed 86400000 ms, that is 24 × 60 × 60 × 1000, rather than moving forward by a
        // calendar day in a time zone.
        return time + 86400000
    }

    /**
     * 起動カウントし、受信したAppConfig設定値を反映させる<br></br>
     *
     * @return 反映させたことによる各種機能の呼び出し可否
     */
    private fun reflectAppConfig(currentAppConfig: AppConfig): Boolean {
        LogUtil.logInfo("[PPAppConfigManager][reflectAppConfig] 反映処理開始.")
        // Applies the stored settings in this order: the global stop, then per-feature stops,
        // limits, feature toggles and logger settings. Any exception ends the sequence, records an
        // error log and returns false, and steps already done stay in effect.
        try {
            val controller = RemoteController()

            // (1)リモート全停止
            val stopNew = AppConfigPreferences.isStop(context) // リモート全停止フラグ
            LogUtil.logInfo("[PPAppConfigManager][reflectAppConfig] リモート全停止フラグ(最新) : " + stopNew)
            // The all-stop action runs only when the new flag differs from the stop state kept in
            // PermissionPreferences. While not all-stopped, the per-feature stops below are
            // applied on every call. The error-log stop gets the inverse of the ppm2 error flag,
            // so enabled collection means not stopped.
            if (PermissionPreferences.isRemoteStopPpsdk(context) != stopNew) {
                // 各種機能停止
                controller.executeRemoteAllStop(context, stopNew)
            }

            // (2)個別機能のリモート停止
            if (!stopNew) {
                // 通知系機能のリモート停止
                // ビーコンリモートコントロール
                controller.executeRemoteStop(context, StopType.BEACON_STOP.name, AppConfigPreferences.isBeaconStop(context))

                // ジオエリアリモートコントロール
                controller.executeRemoteStop(context, StopType.GEOAREA_STOP.name, AppConfigPreferences.isGeoareaStop(context))

                // wifi関連リモートコントロール
                controller.executeRemoteStop(context, StopType.WIFI_STOP.name, AppConfigPreferences.isWifiStop(context))

                // 時刻Push配信リモートコントロール
                controller.executeRemoteStop(context, StopType.TIME_NOTIFICATION_STOP.name, AppConfigPreferences.isTimePushStop(context))

                // ログ収集系機能のリモート停止
                // エラーログ（V2）リモートコントロール
                controller.executeRemoteStop(context, StopType.ERROR_LOG_STOP.name, !AppConfigPreferences.isPpm2Error(context))
            }

            // ----------------------------------------------------------------
            // [2.制限有効判定]
            // 各種制限有効の場合、条件に合わない場合は各種機能を停止
            // ＜ジオエリア＞
            if (AppConfigPreferences.isGeoareaDetectLimitEnable(context)) { // ジオエリア制限有効の場合
                // isGeoAreaDetectable returns true when the limit is reached, so true here stops
                // monitoring. With the limit disabled or not yet reached, monitoring is started.
                if (isGeoAreaDetectable()) { // 実行可能チェック
                    PPSDKController.getInstance().innerStopGeofenceMonitoring(context)
                } else {
                    PPSDKController.getInstance().innerStartGeofenceMonitoring(context)
                }
            } else {
                PPSDKController.getInstance().innerStartGeofenceMonitoring(context)
            }

            // [3.各種機能の有効・無効反映]
            // ポリゴン
            val isPolygonEnableNew = AppConfigPreferences.isPolygonEnable(context)
            LogUtil.logInfo("[PPAppConfigManager][reflectAppConfig] isPolygonEnableNew : " + isPolygonEnableNew)
            // Compared with the snapshot so that resetPolygonGeoArea runs only when the flag has
            // flipped.
            if (currentAppConfig.polygonEnable != isPolygonEnableNew) {
                // 変化する場合のみ呼び出す
                GeofenceManager.getInstance(context).resetPolygonGeoArea(isPolygonEnableNew)
            }

            // ＜ビーコン＞
            if (AppConfigPreferences.isBeaconDetectLimitEnable(context)) { // ビーコン制限有効の場合
                // Mirrors the geoarea branch: a reached beacon limit stops detection, and any
                // other case starts it.
                if (isBeaconDetectable()) { // 実行可能チェック
                    PPSDKController.getInstance().innerStopBeaconDetection(context)
                } else {
                    PPSDKController.getInstance().innerStartBeaconDetection(context)
                }
            } else {
                PPSDKController.getInstance().innerStartBeaconDetection(context)
            }

            // バッチ送信間隔
            val sendLogInterval = (AppConfigPreferences.getSendLogInterval(context) / 1000).toInt()
            // The stored interval is in milliseconds and the snapshot kept it in whole seconds, so
            // it is divided by 1000 here as well. For example, 3600000 ms gives 3600, and
            // sub-second differences vanish in the integer division.
            if (currentAppConfig.sendLogInterval != sendLogInterval) {
                updateBatchAlarm()
            }

            // view_log設定
            // ・vl_user(ユーザー位置情報ログ)
            val isVLUserEnableNew = AppConfigPreferences.getVlLogFlag(context, "vl_user")
            // Each view_log flag is passed to the logger only when it differs from the snapshot,
            // which stored each key listed in ViewLogKeys.
            LogUtil.logInfo("[PPAppConfigManager][reflectAppConfig] isVLUserEnableNew : " + isVLUserEnableNew)
            if (currentAppConfig.vlUser != isVLUserEnableNew) {
                PPLogger.getLogger(context).setDataSource("vl_user", isVLUserEnableNew)
            }

            // ・vl_area(エリア情報取得ログ)
            val isVLAreaEnableNew = AppConfigPreferences.getVlLogFlag(context, "vl_area")
            LogUtil.logInfo("[PPAppConfigManager][reflectAppConfig] isVLAreaEnableNew : " + isVLAreaEnableNew)
            if (currentAppConfig.vlArea != isVLAreaEnableNew) {
                PPLogger.getLogger(context).setDataSource("vl_area", isVLAreaEnableNew)
            }

            // ・vl_error(エラーログ)
            val isVLErrorEnableNew = AppConfigPreferences.getVlLogFlag(context, "vl_error")
            LogUtil.logInfo("[PPAppConfigManager][reflectAppConfig] isVLErrorEnableNew : " + isVLErrorEnableNew)
            if (currentAppConfig.vlError != isVLErrorEnableNew) {
                PPLogger.getLogger(context).setDataSource("vl_error", isVLErrorEnableNew)
            }

            // ・vl_area_get_interval (AreaログのGET間隔)
            val newVLAreaGetInterval = AppConfigPreferences.getLongConfigParam(
                context,
                "vl_area_interval",
                15L
            )
            LogUtil.logInfo("[PPAppConfigManager][reflectAppConfig] newVLAreaGetInterval : $newVLAreaGetInterval")
            // The same preference key and default of 15 are used here and in the snapshot, so an
            // unset value compares equal and triggers nothing.
            if (currentAppConfig.vlAreaGetInterval.toLong() != newVLAreaGetInterval) {
                PPLogger.getLogger(context).setCfgInterval("vl_area_interval", newVLAreaGetInterval)
            }

            // ・vl_log_send_interval (ログ転送間隔)
            val newVLSendLogInterval = AppConfigPreferences.getLongConfigParam(
                context,
                "send_log_task_interval",
                1440
            )
            LogUtil.logInfo("[PPAppConfigManager][reflectAppConfig] newVLSendLogInterval : $newVLSendLogInterval")
            // Same pattern for send_log_task_interval with default 1440; the snapshot stored it
            // under vl_log_send_interval.
            if (currentAppConfig.vlLogSendInterval.toLong() != newVLSendLogInterval) {
                PPLogger.getLogger(context).setCfgInterval("send_log_task_interval", newVLSendLogInterval)
            }

            // ・vl_area_update (エリア情報更新)
            val isAreaUpdateEnableNew = AppConfigPreferences.isVlAreaUpdate(context)
            LogUtil.logInfo("[PPAppConfigManager][reflectAppConfig] isAreaUpdateEnableNew : " + isAreaUpdateEnableNew)
            if (currentAppConfig.vlAreaUpdate != isAreaUpdateEnableNew) {
                PPLogger.getLogger(context).setAreaUpdate(isAreaUpdateEnableNew)
            }

        } catch (ex: Exception) {
            LogUtil.logException("[PPAppConfigManager][reflectAppConfig] : " + ex.message, ex)
            LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(ex))
            // The error log is written before false is returned, so the caller of updateAppConfig
            // sees the failure only as that boolean.
            return false
        }
        return true
    }

    /**
     * 現在のAppConfig設定値を取得
     */
    private val currentAppConfig: AppConfig
        get() {
            // Builds a string map from the current preferences and parses it into an AppConfig,
            // with status_code fixed at 2000. Keys and defaults have to match what
            // reflectAppConfig reads, or its comparisons would report changes that did not happen.
            val currentConfig = HashMap<String, String>()
            currentConfig["status_code"] = 2000.toString()
            currentConfig["geoarea_detect_limit"] =
                AppConfigPreferences.getGeoareaDetectLimit(context).toString() // ジオエリア実行回数上限

            currentConfig["polygon_enable"] =
                AppConfigPreferences.isPolygonEnable(context).toString() // ポリゴン有効フラグ

            currentConfig["beacon_detect_limit"] =
                AppConfigPreferences.getBeaconDetectLimit(context).toString() // ビーコン実行回数上限設定
            currentConfig["stop"] =
                AppConfigPreferences.isStop(context).toString() // 全機能停止フラグ
            currentConfig["beacon_stop"] =
                AppConfigPreferences.isBeaconStop(context).toString() // ビーコン機能停止フラグ
            currentConfig["geoarea_stop"] =
                AppConfigPreferences.isGeoareaStop(context).toString() // ジオエリア機能停止フラグ
            currentConfig["wifi_stop"] =
                AppConfigPreferences.isWifiStop(context).toString() // WiFiエリア機能停止フラグ
            currentConfig["time_push_stop"] =
                AppConfigPreferences.isTimePushStop(context).toString() // 時刻Push配信停止フラグ
            currentConfig["ppm2_error"] =
                AppConfigPreferences.isPpm2Error(context).toString() // アプリエラーログ収集フラグ
            currentConfig["send_log_interval"] =
                (AppConfigPreferences.getSendLogInterval(context) / 1000).toString() // バッチ送信間隔(秒)
            val viewLogKeys = ViewLogKeys.keys
            // One entry for each key in ViewLogKeys, each holding the string form of its view_log
            // flag.
            for (viewLogKey in viewLogKeys) {
                currentConfig[viewLogKey] = AppConfigPreferences.getVlLogFlag(context, viewLogKey).toString()
            }
            // Stored under vl_area_get_interval but read from vl_area_interval, with the same
            // default of 15 that reflectAppConfig uses.
            currentConfig["vl_area_get_interval"] =
                AppConfigPreferences.getLongConfigParam(
                    context,
                    "vl_area_interval",
                    15L
                ).toString()
            currentConfig["vl_log_send_interval"] =
                AppConfigPreferences.getLongConfigParam(
                    context,
                    "send_log_task_interval",
                    1440
                ).toString()
            currentConfig["vl_area_update"] =
                AppConfigPreferences.isVlAreaUpdate(context).toString()
            LogUtil.logInfo("[PPAppConfigManager][getCurrentAppConfig] 現在の設定値を取得 : $currentConfig")
            return AppConfig(currentConfig)
        }

    /**
     * ジオエリア・ビーコンリセット時間の0時をセット
     */
    private fun setResetDateToMidnight() {
        // Takes the current time in the default time zone and zeroes the time fields, which gives
        // today's local midnight. For example, a call at 14:30 stores that day's 00:00:00.000 in
        // epoch milliseconds.
        val calendar = Calendar.getInstance(TimeZone.getDefault())
        calendar.set(Calendar.HOUR_OF_DAY, 0) // 時
        calendar.set(Calendar.MINUTE, 0) // 分
        calendar.set(Calendar.SECOND, 0) // 秒
        calendar.set(Calendar.MILLISECOND, 0) // ミリ秒

        LogUtil.logInfo("[PPAppConfigManager] リセット日の0時 : " + calendar.time)
        AppConfigPreferences.setConfigLimitResetDateTime(context, calendar.timeInMillis)
    }

    /**
     * バッチアラーム更新
     */
    private fun updateBatchAlarm() {
        // Clears the batch feedback, sets the last batch job time to zero and reschedules the
        // alarm from the current time.
        val task = object : Runnable {
            override fun run() {
                // Exceptions are caught inside the runnable because it runs later on the main
                // thread, outside reflectAppConfig's try block.
                try {
                    BatchPrefs.clearBatchFeedback(context)

                    // 最終送信時間を0にする
                    BatchPrefs.setBatchJobDoTime(context, 0, false)

                    BatchTaskManager.updateAlarm(context, Date()) // アラーム更新
                } catch (e: Exception) {
                    LogUtil.logException("[PPAppConfigManager][updateBatchAlarm] : " + e.message, e)
                }
            }
        }

        // メインスレッド上でタスクを実行
        PPMainHandlerThreadTask.getInstance(context).postToMainThread(task)
    }

    /**
     * Holds the single instance and the lock shared by getInstance and the instance's counting and
     * reset methods.
     */
    companion object {

        // インスタンス
        private var instance: PPAppConfigManager? = null

        // 排他制御用
        private val lock = Any()

        /**
         * シングルトンインスタンスを取得
         */
        @Synchronized
        fun getInstance(context: Context): PPAppConfigManager {
            // The first call builds the instance with its context. Later calls only replace the
            // context, so every call returns the same object. @Synchronized locks the companion
            // object, and the inner lock also orders this against the instance's locked sections.
            synchronized(lock) {
                if (instance == null) {
                    setInstance(PPAppConfigManager(context))
                } else {
                    instance!!.setContext(context)
                }
                return instance as PPAppConfigManager
            }
        }

        /**
         * インスタンスを設定
         * @param instance
         */
        private fun setInstance(instance: PPAppConfigManager) {
            PPAppConfigManager.instance = instance
        }
    }

}
