/*
 * Exposes a single, process-wide logger object whose methods read and write settings held by
 * PPLoggerCfgManager. After changes that affect scheduling, it asks AlarmScheduler to send its
 * intent at once. Callers get the one instance through getLogger, which creates it on first use
 * and otherwise swaps in the latest Context. Every instance method holds the same companion lock,
 * so reads and writes of the configuration are serialized across threads. Construction checks the
 * app manifest for the required receiver and its actions, but a failed check is only logged, so
 * the object is still usable.
 */
package jp.evvetro.android.logger

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import jp.evvetro.android.logger.device.prefs.TccmPrefs
import jp.evvetro.android.logger.location.LocationController
import jp.evvetro.android.logger.logging.DebugLogger
import jp.evvetro.android.logger.task.TaskUtil
import jp.evvetro.android.logger.validator.ValidationRunner
import jp.evvetro.android.logger.validator.factory.DataSourceValidatorFactory
import jp.evvetro.android.logger.validator.factory.DataSourcesValidatorFactory

/**
 * context is a var because getLogger replaces it with the caller's Context on every later call.
 */
class PPLogger private constructor(private var context: Context) {

    /**
     * Fetched from PPLoggerCfgManager while holding the shared lock.
     */
    val userDataHash: HashMap<String, String>
        get() = synchronized(syncObj) {
            val instance = PPLoggerCfgManager.getInstance(context)
            instance.userDataHash
        }

    /**
     * True when the stored logger_enable system value is set; start writes true and stop writes
     * false.
     */
    val startFlag: Boolean
        get() {
            synchronized(syncObj) {
                return PPLoggerCfgManager.getInstance(context)
                    .getSysValue(PPLogger.SYS_KEY_LOGGER_ENABLE)
            }
        }

    /**
     * Both the getter and the deprecated setter go through PPLoggerCfgManager while holding the
     * shared lock.
     */
    var appAuthKey: String
        get() = synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).appAuthKey
        }
        @Deprecated("")
        set(authKey) = synchronized(syncObj) {
            val instance = PPLoggerCfgManager.getInstance(context)
            instance.appAuthKey = authKey
        }

    /**
     * checkManifest throws IllegalStateException at the first missing receiver or action. Catching
     * it here means a bad manifest is logged rather than failing construction.
     */
    init {
        try {
            checkManifest(this.context)
        } catch (e: Exception) {
            DebugLogger.instance.logError("[PPLogger][init]: " + e.message, e)
        }
    }

    /**
     * Returns false without reading the store when DataSourcesValidatorFactory's rules reject
     * sourceKey. Otherwise it returns the stored boolean for that key.
     */
    fun getDataSource(sourceKey: String): Boolean {
        var ret = false
        synchronized(syncObj) {
            val validatorFactory = DataSourcesValidatorFactory()
            val validator = ValidationRunner()
            if (validator.validate(context, validatorFactory, sourceKey)) {
                ret = PPLoggerCfgManager.getInstance(context)
                    .getSysValue(
                        sourceKey
                    )
            }
        }
        return ret
    }

    /**
     * Validates with DataSourceValidatorFactory, a different factory from the one getDataSource
     * uses, and does nothing on rejection. On success it stores the flag and then triggers
     * AlarmScheduler so the change takes effect.
     */
    fun setDataSource(sourceKey: String, execute: Boolean) {
        synchronized(syncObj) {
            val validatorFactory = DataSourceValidatorFactory()
            val validator = ValidationRunner()
            if (validator.validate(context, validatorFactory, sourceKey)) {
                try {
                    PPLoggerCfgManager.getInstance(context)
                        .setSysValue(
                            sourceKey,
                            execute
                        )
                } catch (e: Exception) {
                    DebugLogger.instance.logError("[PPLogger][setDataSource]: " + e.message, e)
                }
                // Runs even if the store above threw, since that exception is only logged.
                AlarmScheduler.instance.sendIntentNow(context)
            }
        }
    }

    /**
     * Returns 0 for a null key. Keys are normalized to end in _interval, so "gps" and
     * "gps_interval" both read the "gps_interval" entry.
     */
    fun getCfgInterval(tgtkey: String?): Int {
        if (tgtkey == null) {
            return 0
        }

        synchronized(syncObj) {
            var k: String = tgtkey
            if (!k.endsWith("_interval")) {
                k = k + "_interval"
            }
            return PPLoggerCfgManager.getInstance(context)
                .getCfgInterval(k)
        }
    }

    /**
     * A null key is ignored. It uses the same _interval suffix rule as getCfgInterval, so a value
     * written here is read back there. The alarm intent is re-sent so the new interval applies.
     */
    fun setCfgInterval(tgtkey: String?, interval: Long) {
        if (tgtkey == null) {
            return
        }

        synchronized(syncObj) {
            var k: String = tgtkey
            if (!k.endsWith("_interval")) {
                k = k + "_interval"
            }
            PPLoggerCfgManager.getInstance(context)
                .setCfgInterval(
                    k,
                    interval
                )
            AlarmScheduler.instance.sendIntentNow(context)
        }
    }

    fun setUserData(key: String, value: String) {
        synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context)
                .setUserData(key, value)
        }
    }

    fun getUserData(key: String): String? {
        synchronized(syncObj) {
            return PPLoggerCfgManager.getInstance(context).getUserData(
                key
            )
        }
    }

    /**
     * Logs once before taking the lock and once with the context inside it. It then sets
     * logger_enable to true and sends the alarm intent; the intent is sent even if the write
     * throws.
     */
    fun start() {
        DebugLogger.instance.log("[PPLogger][start]")
        synchronized(syncObj) {
            DebugLogger.instance.logWithContext(context, "PPLOG", "[PPLogger][start]")
            try {
                PPLoggerCfgManager.getInstance(context)
                    .setSysValue(
                        SYS_KEY_LOGGER_ENABLE,
                        true
                    )
            } catch (e: Exception) {
                DebugLogger.instance.logError("[PPLogger][start]: " + e.message, e)
            }
            AlarmScheduler.instance.sendIntentNow(context)
        }
    }

    /**
     * Cancels the pending alarm before clearing logger_enable. The later steps share one try
     * block, so an exception in any of them skips the ones after it; for example, a failed
     * setSysValue skips cancelAllJob and the location release.
     */
    fun stop() {
        DebugLogger.instance.log("[PPLogger][stop]")
        synchronized(syncObj) {
            AlarmScheduler.instance.cancelSendIntent(context)
            try {
                PPLoggerCfgManager.getInstance(context)
                    .setSysValue(
                        SYS_KEY_LOGGER_ENABLE,
                        false
                    )
                // Job cancelling is only attempted on API 21 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TaskUtil.instance.cancelAllJob(context)
                }
                val locationController =
                    LocationController.getInstance(context)
                locationController.release()
            } catch (e: Exception) {
                DebugLogger.instance.logError("[PPLogger][stop]: " + e.message, e)
            }
        }
    }

    /**
     * Builds a new TccmPrefs on each call and stores the flag there; any failure is logged and
     * dropped.
     */
    fun setStopFlagOfErrorLog(flag: Boolean) {
        synchronized(syncObj) {
            try {
                val tccmPrefs =
                    TccmPrefs(
                        context
                    )
                tccmPrefs.setErrorLog(flag)
            } catch (e: Exception) {
                DebugLogger.instance.logError("[PPLogger][setStopFlagOfErrorLog]: " + e.message, e)
            }
        }
    }

    fun setAreaUpdate(flg: Boolean) {
        synchronized(syncObj) {
            PPLoggerCfgManager.getInstance(context).cfgAreaUpdate = flg
        }
    }

    companion object {

        /**
         * The single shared instance, read and written only while holding syncObj.
         */
        private var logger: PPLogger? = null
        /**
         * The lock shared by getLogger and every instance method, because it lives in the
         * companion rather than in each instance.
         */
        private val syncObj = Any()

        /**
         * The first call creates the instance, which runs the manifest check, and sends the alarm
         * intent at once if logging was left enabled in stored settings. Later calls return the
         * same instance after replacing its context with the one passed in.
         */
        @JvmStatic
        fun getLogger(context: Context): PPLogger {
            DebugLogger.instance.logWithContext(context, "DEBUG", "LoggerLogInitialization")
            synchronized(syncObj) {
                if (logger == null) {
                    logger = PPLogger(context)
                    val lcm = PPLoggerCfgManager.getInstance(context)
                    if (lcm.getSysValue(SYS_KEY_LOGGER_ENABLE)) {
                        AlarmScheduler.instance.sendIntentNow(context)
                    }
                } else {
                    logger!!.context = context
                }

                return logger!!
            }
        }

        /**
         * Throws IllegalStateException unless PPLoggerReceiver is declared and resolves for
         * PACKAGE_REPLACED, BOOT_COMPLETED, PP_LOGGER_ACTION, TIME_CHANGED and TIMEZONE_CHANGED.
         * Each action is checked by asking which receivers in this package would receive such a
         * broadcast.
         */
        @JvmStatic
        private fun checkManifest(context: Context) {
            val packageManager = context.getPackageManager()
            val packageName = context.getPackageName()
            var receivers: Array<ActivityInfo>? = null
            try {
                @Suppress("DEPRECATION")
                val packageInfo: PackageInfo = packageManager
                    .getPackageInfo(packageName, PackageManager.GET_RECEIVERS)
                receivers = packageInfo.receivers
            } catch (e: PackageManager.NameNotFoundException) {
                throw IllegalStateException("Could not get receivers for package " + packageName)
            }

            // An app with no receivers at all fails here, before the name check.
            if (receivers == null || receivers.size == 0) {
                throw IllegalStateException("No receiver for package " + packageName);
            }

            val receiverNames: MutableSet<String> = HashSet()
            for (receiver in receivers) {
                receiverNames.add(receiver.name)
            }

            val pid = "jp.evvetro.android.logger.PPLoggerReceiver"
            if (!receiverNames.contains(pid)) {
                throw IllegalStateException("Receiver $pid is not defined in manifest ")
            }

            var actions: Array<String> = arrayOf<String>(Intent.ACTION_PACKAGE_REPLACED)

            val actPkgRep = actions[0]
            // PACKAGE_REPLACED is queried with a package-scheme data URI, because intent filter
            // matching compares the intent's data against the filter's data rules.
            var intent = Intent(actPkgRep)
            intent.setPackage(packageName)
            intent.setData(Uri.parse("package://test/$packageName"))
            @Suppress("DEPRECATION")
            val rinfo: List<ResolveInfo> = packageManager.queryBroadcastReceivers(
                intent,
                PackageManager.GET_INTENT_FILTERS
            )
            if (rinfo.isEmpty()) {
                throw IllegalStateException(" Action $actPkgRep defined in $pid of Manifest is not correct.")
            }
            var flg = false
            // The action may resolve to other receivers too; only a match on PPLoggerReceiver's
            // name passes.
            for (ri in rinfo) {
                if (pid == ri.activityInfo.name) {
                    flg = true
                    break
                }
            }
            if (!flg) {
                throw IllegalStateException(" Action $actPkgRep defined in $pid of Manifest is not correct.")
            }
            actions = arrayOf<String>(
                Intent.ACTION_BOOT_COMPLETED,
                "jp.evvetro.android.logger.action.PP_LOGGER_ACTION",
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED
            )
            for (action in actions) {
                intent = Intent(action)
                intent.setPackage(packageName)
                @Suppress("DEPRECATION")
                val rinfo2: List<ResolveInfo> = packageManager.queryBroadcastReceivers(
                    intent,
                    PackageManager.GET_INTENT_FILTERS
                )
                if (rinfo2.isEmpty()) {
                    throw IllegalStateException(" Action $action in $pid of Manifest is not correct.")
                }

                flg = false
                for (ri in rinfo2) {
                    if (pid == ri.activityInfo.name) {
                        flg = true
                        break
                    }
                }
                if (!flg) {
                    throw IllegalStateException(" Action $action in $pid of Manifest is not correct.")
                }
            }
        }

        private const val SYS_KEY_LOGGER_ENABLE = "logger_enable"
    }
}
