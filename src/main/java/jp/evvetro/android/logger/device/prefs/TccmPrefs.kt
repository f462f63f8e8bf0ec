/*
 * Stores two boolean logging flags in the tccm.cfg preference file.
 */
package jp.evvetro.android.logger.device.prefs

import android.content.Context

class TccmPrefs(context: Context) : BasePrefs(context, PREF_NAME) {

    companion object {
        private const val PREF_NAME = "tccm.cfg"

        private const val KEY_IS_ERROR_LOG = "error_log"
        private const val KEY_VL_LOG_RESET = "vl_log_reset"
    }
    fun setErrorLog(isErrorLog: Boolean) = putBoolean2(KEY_IS_ERROR_LOG, isErrorLog)

    /**
     * Defaults to true when the flag was never written or preferences are unavailable.
     */
    fun isVlLogReset() = getBoolean(KEY_VL_LOG_RESET, true)

    fun setVlLogReset(value: Boolean) = putBoolean2(KEY_VL_LOG_RESET, value)
}
