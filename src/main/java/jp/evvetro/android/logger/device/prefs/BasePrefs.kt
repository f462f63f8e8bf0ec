/*
 * Wraps a private SharedPreferences file for subclasses and gives them typed getters and setters.
 * When the file could not be opened, setters do nothing and getters return null or the caller's
 * default. The file is opened once in init, so each subclass chooses it by passing a fixed name to
 * this constructor.
 */
package jp.evvetro.android.logger.device.prefs

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

abstract class BasePrefs(
    context: Context,
    prefName: String,
) {
    /**
     * Stays null when the context is null or the name is empty; every accessor checks hasPrefs
     * before the !! dereference.
     */
    private var prefs: SharedPreferences? = null

    init {
        initPrefs(context, prefName)
    }

    private fun initPrefs(
        context: Context?,
        prefName: String?,
    ) {
        if (context != null && !TextUtils.isEmpty(prefName)) {
            prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        }
    }

    fun hasPrefs() = prefs != null

    private fun isNull(obj: Any?) = obj == null

    protected fun putString2(
        prefKey: String,
        prefValue: String,
    ) {
        if (hasPrefs() && !isNull(prefKey)) {
            // apply queues the write asynchronously, so a failed disk write is not reported to the
            // caller.
            prefs!!.edit().putString(prefKey, prefValue).apply()
        }
    }

    protected fun putBoolean2(
        prefKey: String,
        prefValue: Boolean,
    ) {
        if (!hasPrefs()) {
            return
        }
        prefs!!.edit().putBoolean(prefKey, prefValue).apply()
    }

    protected fun getString(prefKey: String): String? =
        if (!hasPrefs() || isNull(prefKey)) {
            null
        } else {
            // Returns null both when the key is absent and when preferences are unavailable.
            prefs!!.getString(prefKey, null)
        }

    protected fun putLong2(
        prefKey: String,
        prefValue: Long,
    ) {
        if (!hasPrefs()) {
            return
        }
        prefs!!.edit().putLong(prefKey, prefValue).apply()
    }

    protected fun getBoolean(
        prefKey: String,
        defaultValue: Boolean,
    ): Boolean =
        if (!hasPrefs() || isNull(prefKey)) {
            defaultValue
        } else {
            prefs!!.getBoolean(prefKey, defaultValue)
        }

    protected fun getLong(
        prefKey: String,
        defaultValue: Long,
    ): Long =
        if (!hasPrefs() || isNull(prefKey)) {
            defaultValue
        } else {
            prefs!!.getLong(prefKey, defaultValue)
        }
}
