/*
 * Keeps logger settings in three string maps that are persisted through DoTaskTimeStore.prefs
 * under the types "sys", "cfg" and "userdata", and builds a fallback map from
 * AppConfigPreferences. getInstance decides whether to rebuild the singleton, and the constructor
 * reloads the shared sys and cfg maps from the store. Getters read the stored map first and then
 * the fallback map. Setters change the in-memory map and save the same string to the store. Every
 * access runs under the one lock SYNC_OBJ.
 */
package jp.evvetro.android.logger

import android.Manifest
import android.content.Context
import jp.evvetro.android.constants.ViewLogKeys
import jp.evvetro.android.logger.database.DoTaskTimeStore
import jp.evvetro.android.logger.device.prefs.TccmPrefs
import jp.evvetro.android.logger.logging.DebugLogger
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.appconfig.AppConfigPreferences

/**
 * ロガー設定値管理クラス
 */
class PPLoggerCfgManager private constructor(context: Context) {
    /**
     * sSysHash, sCfgHash and sManager live here, so every instance reads and writes the same sys
     * and cfg maps, while mContext, mDefaultCfgHash and mUserdataHash belong to each instance.
     */
    companion object {

        /**
         * KEY_LOGGER_ENABLE
         *
         */
        const val KEY_LOGGER_ENABLE = "logger_enable"

        /**
         * These type names are passed to DoTaskTimeStore.prefs to keep the sys, cfg and userdata
         * key spaces apart.
         */
        private const val TYPE_CFG = "cfg"
        private const val TYPE_SYS = "sys"

        /**
         * USERDATA
         *
         */
        const val TYPE_USERDATA = "userdata"

        /**
         * VALUE_TRUE
         *
         */
        const val VALUE_TRUE = "true"

        /**
         * VALUE_FALSE
         *
         */
        const val VALUE_FALSE = "false"

        // KEY_POINT_MODE
        private const val KEY_POINT_MODE = "point_mode"
        private const val KEY_AREA_UPDATE = "area_update"
        private const val KEY_APP_AUTH_KEY = "app_auth_key"

        // デフォルトのインターバル設定値（読み込み失敗時の値）
        private val DEFAULT_INTERVAL_HASH: HashMap<String, String> = object : HashMap<String, String>() {
            private val serialVersionUID = 6103509116585902018L

            // Each value must parse as a Long, because loadDefaultCfgFile calls toLong on it
            // without a catch.
            init {
                put("vl_user_interval", "1440")
                put("delete_cache_log_interval", "180")
                put("cache_log_interval", "43200")
                put("send_log_interval", "180")
                put("vl_area_interval", "15")

                put("send_log_task_interval", "1440")
            }
        }

        /**
         * updateHash reassigns both maps on every construction, and accessors dereference them
         * with !!.
         */
        private var sSysHash: HashMap<String, String>? = null
        private var sCfgHash: HashMap<String, String>? = null
        private val SYNC_OBJ = Any()

        /**
         * マネージャーを取得します。
         *
         * @param context コンテキスト
         * @return ロガー設定値管理クラス
         */
        fun getInstance(context: Context): PPLoggerCfgManager {
            synchronized(SYNC_OBJ) {

                // Starts as true, so if TccmPrefs throws, the full rebuild path below is taken.
                var isTccm = true
                try {
                    isTccm = TccmPrefs(context).hasPrefs()
                } catch (e: java.lang.Exception) {
                    DebugLogger.instance.logError("[PPLoggerCfgManager][getManager]: " + e.message, e)
                }
                // With TccmPrefs present, every call rebuilds: it may clear the vl log reset flag,
                // empties the old maps, then constructs a new instance that reloads them from the
                // store.
                if (isTccm) {
                    resetSysValue(context)

                    sSysHash?.let {
                        if (it.size > 0) {
                            it.clear()
                        }
                    }

                    sCfgHash?.let {
                        if (it.size > 0) {
                            it.clear()
                        }
                    }

                    sManager = PPLoggerCfgManager(context)
                } else if (sCfgHash == null || sSysHash == null) {
                    sManager = PPLoggerCfgManager(context)
                }

                // A reused instance only gets the caller's context swapped in; a fresh one already
                // holds it from its constructor.
                if (sManager == null) {
                    sManager = PPLoggerCfgManager(context)
                } else {
                    sManager!!.mContext = context
                }

                return sManager!!
            }
        }

        /**
         * 未設定時のSysのデフォルト値をPrefへ保存する
         */
        fun resetSysValue(context: Context) {

            synchronized(SYNC_OBJ) {

                // Counts data-source keys that already have a stored value. Example: 5 keys with 4
                // stored leaves the flag untouched. An empty key list gives 0 == 0, so the flag is
                // cleared.
                var successCount = 0;
                for(key : String in ViewLogKeys.keys){
                    if (DoTaskTimeStore.prefs.hasValue(context,key)) {
                        successCount++;
                    }
                }

                if (successCount == ViewLogKeys.keys.size) {
                    try {
                        TccmPrefs(context).setVlLogReset(false);
                    } catch (e: java.lang.Exception) {
                        DebugLogger.instance.logError("[PPLoggerCfgManager][resetSysValue]: " + e.message, e)
                    }

                }
            }
        }

        private var sManager: PPLoggerCfgManager? = null

        /**
         * Throws IllegalArgumentException at the first missing permission, checking INTERNET, then
         * boot completed, then location only when the "vl_area" flag is true. A missing "vl_area"
         * entry makes !! throw.
         */
        private fun checkPermissions(context: Context, pSysValueHash: HashMap<String, Boolean>) {

            if (!PackageUtil.hasPermission(context, Manifest.permission.INTERNET)) {
                throw IllegalArgumentException("Permission INTERNET is not granted")
            }
            if (!PackageUtil.hasPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                throw IllegalArgumentException("Permission PERMISSION_RECEIVE_BOOT_COMPLETED is not granted")
            }
            // エリアログ取得許可の確認
            if (pSysValueHash["vl_area"]!!) {
                var granted = PackageUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                granted = granted || PackageUtil.hasPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)

                if (!granted) {
                    throw IllegalArgumentException("Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted")
                }
            }
        }

        private fun updateDataSource(context: Context,
                                     dataSourceHash: HashMap<String, Boolean>,
                                     pSysHash: HashMap<String, String>) {

            // A permission failure is only logged, and the flags are still written below.
            try {
                checkPermissions(context, dataSourceHash)
            } catch (e: java.lang.Exception) {
                DebugLogger.instance.logError("[PPLoggerCfgManager][updateDataSource]: " + e.message, e)
            }
            for (dataSource in ViewLogKeys.keys) {
                // Every ViewLogKeys key must be in dataSourceHash or !! throws. The flags are
                // stored as the strings "true" or "false".
                pSysHash[dataSource] = if (dataSourceHash[dataSource]!!) VALUE_TRUE else VALUE_FALSE
            }

            DebugLogger.instance.log("[PPLoggerCfgManager][updateDataSource] pSysHash:" + pSysHash)
        }

        /**
         * Builds the fallback map: one flag per data-source key, each interval read from
         * AppConfigPreferences with the DEFAULT_INTERVAL_HASH value as its default (for example
         * 180 for "send_log_interval"), plus area_update.
         */
        private fun loadDefaultCfgFile(context: Context): HashMap<String, String> {

            val defaultCfgHash: HashMap<String, String> = HashMap()
            val dataSource: HashMap<String, Boolean> = HashMap()
            for(key : String in ViewLogKeys.keys) {
                dataSource[key] = AppConfigPreferences.getVlLogFlag(context, key)
            }

            LogUtil.logInfo("[PPLoggerCfgManager][loadDefaultCfgFile] dataSourceStr : $dataSource")
            try {
                // If updateDataSource throws partway through, some flag entries are missing, but
                // the interval entries are still added.
                updateDataSource(context, dataSource, defaultCfgHash)
            } catch (e: java.lang.Exception){
                DebugLogger.instance.logError("[PPLoggerCfgManager][loadDefaultCfgFile]: " + e.message, e)
            }

            for ((key, value) in DEFAULT_INTERVAL_HASH) {
                val defaultTime: Long = value.toLong()

                val storeLongParam = AppConfigPreferences.getLongConfigParam(context, key, defaultTime)
                val result = storeLongParam.toString()
                defaultCfgHash[key] = result
            }
            // Boolean.toString gives "true" or "false", matching VALUE_TRUE and VALUE_FALSE for
            // the getter.
            defaultCfgHash[KEY_AREA_UPDATE] = AppConfigPreferences.isVlAreaUpdate(context).toString()

            DebugLogger.instance.log("[PPLoggerCfgManager][loadDefaultCfgFile] $defaultCfgHash")

            return defaultCfgHash
        }
    }

    private var mContext: Context
    private var mDefaultCfgHash: HashMap<String, String>? = null

    /**
     * mContext must be set before updateHash, which reads it.
     */
    init {

        mContext = context
        updateHash()
    }

    /**
     * The fallback map is per instance, but the two loadAll results replace the shared companion
     * maps seen by every instance.
     */
    private fun updateHash() {
        mDefaultCfgHash = loadDefaultCfgFile(mContext)
        sSysHash = DoTaskTimeStore.prefs.loadAll(context = mContext, type = TYPE_SYS)
        sCfgHash = DoTaskTimeStore.prefs.loadAll(context = mContext, type = TYPE_CFG)
    }


    var appAuthKey: String
        get() {
            synchronized(SYNC_OBJ) {
                // The fallback map has no app_auth_key entry, so a value must have been saved
                // first; otherwise result!! throws NullPointerException.
                var result: String? = sCfgHash!!.get(KEY_APP_AUTH_KEY)
                if (null == result) {
                    //読み込めなかった場合、デフォルトが読み込まれる
                    result = mDefaultCfgHash!!.get(KEY_APP_AUTH_KEY)
                }

                return result!!
            }
        }

        set(appAuthKey) {
            // Writing both memory and store keeps this session's reads and a later reload in
            // agreement.
            synchronized(SYNC_OBJ) {
                sCfgHash!!.put(KEY_APP_AUTH_KEY, appAuthKey)
                DoTaskTimeStore.prefs.saveValue(context = mContext, type = TYPE_CFG, key = KEY_APP_AUTH_KEY, value = appAuthKey)
            }
        }

    /**
     * エリアログ設定を更新
     */
    var cfgAreaUpdate: Boolean
        get() {
            synchronized(SYNC_OBJ) {

                var area: String? = sCfgHash!!.get(KEY_AREA_UPDATE)
                // When the value is absent from both maps, the result stays false.
                if (null == area && null != mDefaultCfgHash) {
                    //読み込めなかった場合、デフォルトが読み込まれる
                    area = mDefaultCfgHash!!.get(KEY_AREA_UPDATE)
                }
                var isAreaUpdate = false
                area?.let {
                    isAreaUpdate = VALUE_TRUE == area
                }
                return isAreaUpdate
            }
        }
        set(value) {
            synchronized(SYNC_OBJ) {
                val strCfgStatus = if (value) VALUE_TRUE else VALUE_FALSE

                sCfgHash!!.put(KEY_AREA_UPDATE, strCfgStatus)
                DoTaskTimeStore.prefs.saveValue(context = mContext, type = TYPE_CFG, key = KEY_AREA_UPDATE, value = strCfgStatus)
            }
        }

    /**
     * キーを指定してインターバル時間を取得します。
     * @param key キー名
     * *
     * @return 時間
     */
    fun getCfgInterval(key: String): Int {
        synchronized(SYNC_OBJ) {
            // Looks in cfg, then in the fallback, then trims characters <= ' ' and parses an Int.
            // Example: " 180 " gives 180. A missing value or a parse failure gives 0, as does a
            // Long saved by setCfgInterval beyond Int range, such as 3000000000.
            var resultStr: String? = sCfgHash!!.get(key)
            if (null == resultStr) {
                //読み込めなかった場合、デフォルトが読み込まれる
                resultStr = mDefaultCfgHash!!.get(key)
            }
            var resultInt = 0 // 変換できなかった場合は０が入る
            if (null != resultStr) {
                try {
                    resultInt = resultStr.trim { it <= ' ' }.toInt()
                } catch (ignore: Exception) {
                    DebugLogger.instance.logError("[PPLoggerCfgManager][getCfgInterval]: " + ignore.message, ignore)
                }
            }

            return resultInt
        }
    }

    var cfgPointMode: Boolean
        get() {
            synchronized(SYNC_OBJ) {

                // The fallback has no point_mode entry, so an unsaved value reads as true. Any
                // saved string other than "true" reads as false.
                var pointMode: String? = sCfgHash!!.get(KEY_POINT_MODE)
                if (null == pointMode && null != mDefaultCfgHash) {
                    //読み込めなかった場合、デフォルトが読み込まれる
                    pointMode = mDefaultCfgHash!!.get(KEY_POINT_MODE)
                }
                return null == pointMode || VALUE_TRUE == pointMode
            }
        }
        set(value) {
            synchronized(SYNC_OBJ) {

                val strCfgStatus = if (value) VALUE_TRUE else VALUE_FALSE
                sCfgHash!!.put(KEY_POINT_MODE, strCfgStatus)
                DoTaskTimeStore.prefs.saveValue(context = mContext, type = TYPE_CFG, key = KEY_POINT_MODE, value = strCfgStatus)
            }
        }

    /**
     * キーを指定して値を取得します。
     * @param key キー名
     * *
     * @return 値
     */
    fun getLongTypeValue(key: String): Long {
        synchronized(SYNC_OBJ) {
            // Unlike getCfgInterval, there is no fallback lookup, so a key never saved returns 0.
            var resultStr: String? = sCfgHash!!.get(key)
            var resultInt: Long = 0
            if (null != resultStr) {
                try {
                    resultInt = resultStr.trim { it <= ' ' }.toLong()
                } catch (ignore: Exception) {
                    DebugLogger.instance.logError("[PPLoggerCfgManager][getLongTypeValue]: " + ignore.message, ignore)
                }
            }
            return resultInt
        }
    }

    /**
     * データソースからデータ取得するか確認
     * @param key データソースを特定するキー
     * *
     * @return　true: データを取得する false: データを取得しない
     */
    fun getSysValue(key: String): Boolean {
        synchronized(SYNC_OBJ) {
            // Fallback flags come from AppConfigPreferences via loadDefaultCfgFile, and only the
            // exact string "true" yields true.
            var sreDataSource: String? = sSysHash!!.get(key)
            if (null == sreDataSource) {
                //読み込みできない場合デフォルト値を取得
                sreDataSource = mDefaultCfgHash!!.get(key)
            }
            return VALUE_TRUE == sreDataSource
        }
    }

    /**
     *
     * @param key String
     * @return String
     */
    fun getUserData(key: String): String? {
        synchronized(SYNC_OBJ) {
            // Loaded once per instance; an instance rebuilt by getInstance reloads it from the
            // store.
            if (null == mUserdataHash) {
                mUserdataHash = DoTaskTimeStore.prefs.loadAll(context = mContext, type = TYPE_USERDATA)
            }
            return mUserdataHash!!.get(key)
        }
    }
    private var mUserdataHash: java.util.HashMap<String,String>? = null

    /**
     *
     * @return HashMap<String, String>
     */
    val userDataHash: java.util.HashMap<String, String>
        get(){
            synchronized(SYNC_OBJ) {
                if (null == mUserdataHash) {
                    mUserdataHash = DoTaskTimeStore.prefs.loadAll(context = mContext, type = TYPE_USERDATA)
                }

                // Returns a copy, so changes by the caller do not reach the cache.
                return java.util.HashMap(mUserdataHash as MutableMap<String, String>)
            }
        }

    /**
     * インターバル時間を保存します。
     *
     * @param key
     * *            キー名
     * @param interval
     * *            時間
     */
    fun setCfgInterval(key: String, interval: Long) {
        // Writes into the same cfg map that getCfgInterval reads back as an Int.
        synchronized(SYNC_OBJ) {
            val value = java.lang.Long.toString(interval)
            sCfgHash!!.put(key, value)
            DoTaskTimeStore.prefs.saveValue(context = mContext, type = TYPE_CFG, key = key, value = value)
        }
    }

    /**
     * キーを指定して値を保存します。
     *
     * @param key
     * *            キー名
     * @param lngVal
     * *            値
     */
    fun setLongTypeValue(key: String, lngVal: Long) {
        // Shares the cfg namespace with the intervals, so a key written here is also visible to
        // getCfgInterval.
        synchronized(SYNC_OBJ) {
            val value = java.lang.Long.toString(lngVal)
            sCfgHash!!.put(key, value)
            DoTaskTimeStore.prefs.saveValue(context = mContext, type = TYPE_CFG, key = key, value = value)
        }
    }

    /**
     * データソースからデータ取得するかの値をセットする
     *
     * @param key　データソースを紐そくKEY
     * @param isTrue true: データ取得する false: データ取得しない
     */
    fun setSysValue(key: String, isTrue: Boolean) {
        synchronized(SYNC_OBJ) {
            // エリアログ取得許可の確認
            if ("vl_area" == key && !PackageUtil.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !PackageUtil.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                throw IllegalArgumentException("Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted")
            }

            val value = if (isTrue) VALUE_TRUE else VALUE_FALSE
            sSysHash!!.put(key, value)
            DoTaskTimeStore.prefs.saveValue(context = mContext, type = TYPE_SYS, key = key, value = value)
        }
    }

    /**
     * ユーザーデータを保存
     *
     * @param key   KEY
     * @param value VALUE
     */
    fun setUserData(key: String, value: String) {
        synchronized(SYNC_OBJ) {
            // The cache is updated only if it is already loaded; otherwise the next lazy load
            // reads this value back from the store.
            if (null != mUserdataHash) {
                mUserdataHash!!.put(key, value)
            }
            DoTaskTimeStore.prefs.saveValue(context = mContext, type = TYPE_USERDATA, key = key, value = value)
        }
    }
}
