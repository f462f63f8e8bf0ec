/*
 * Wraps Android SharedPreferences so that callers name a preference file and a key on every call;
 * each call opens that file in MODE_PRIVATE, reads or writes one value and returns. Most methods
 * first reject an empty file name or key: they log and return a fallback (null, false, zero or the
 * caller's default) or skip the write. Writes use an editor finished with apply(), which updates
 * the in-memory values at once and persists them in the background, so a read right after a write
 * already sees the new value. The methods whose names end in 2 only delegate to the plain readers.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.content.SharedPreferences
import jp.evvetro.android.util.LogUtil

object SharedPrefsAccessor {

    /**
     * A null value is allowed and, by the SharedPreferences editor contract, acts like removing
     * the key.
     */
    fun putString(context: Context, pref: String, key: String, value: String?) {
        if (pref.isEmpty() || key.isEmpty()) {
            LogUtil.logInfo("validation check error")
        } else {
            val prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
            with(prefs.edit()) {
                putString(key, value)
                // apply() does not block and reports no result, unlike commit(), so a failed disk
                // write is not seen here.
                apply()
            }
        }
    }

    fun putBoolean(context: Context, pref: String, key: String, value: Boolean) {
        if (pref.isEmpty() || key.isEmpty()) {
            LogUtil.logInfo("validation check error")
        } else {
            val prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
            with(prefs.edit()) {
                putBoolean(key, value)
                apply()
            }
        }
    }

    fun putInt(context: Context, pref: String, key: String, value: Int) {
        if (pref.isEmpty() || key.isEmpty()) {
            LogUtil.logInfo("validation check error")
        } else {
            val prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
            with(prefs.edit()) {
                putInt(key, value)
                apply()
            }
        }
    }

    fun putLong(context: Context, pref: String, key: String, value: Long) {
        if (pref.isEmpty() || key.isEmpty()) {
            LogUtil.logInfo("validation check error")
        } else {
            val prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
            with(prefs.edit()) {
                putLong(key, value)
                apply()
            }
        }
    }

    /**
     * Returns null both on a validation failure and when the key holds no value, so callers cannot
     * tell the two apart.
     */
    fun getString(context: Context, pref: String, key: String): String? =
        if (pref.isEmpty() || key.isEmpty()) {
            LogUtil.logInfo("validation check error")
            null
        } else {
            context.getSharedPreferences(pref, Context.MODE_PRIVATE).getString(key, null)
        }

    /**
     * The default covers both an empty name or key and an absent key.
     */
    fun getInt(context: Context, pref: String, key: String, defaultValue: Int): Int =
        if (pref.isEmpty() || key.isEmpty()) {
            LogUtil.logInfo("validation check error")
            defaultValue
        } else {
            context.getSharedPreferences(pref, Context.MODE_PRIVATE).getInt(key, defaultValue)
        }

    fun getLong(context: Context, pref: String, key: String, defaultValue: Long): Long =
        if (pref.isEmpty() || key.isEmpty()) {
            LogUtil.logInfo("validation check error")
            0L
        } else {
            context.getSharedPreferences(pref, Context.MODE_PRIVATE).getLong(key, defaultValue)
        }

    /**
     * Like getString, but never null: a missing value (or no context) reads as "".
     */
    fun getString2(context: Context?, pref: String, key: String): String =
        if (context == null) "" else getString(context, pref, key) ?: ""

    // Callers also read through these names; they are the readers above.

    fun getInt2(context: Context, pref: String, key: String, defaultValue: Int): Int = getInt(context, pref, key, defaultValue)

    fun getLong2(context: Context, pref: String, key: String, defaultValue: Long): Long = getLong(context, pref, key, defaultValue)

    fun getBoolean2(context: Context, pref: String, key: String): Boolean = getBoolean(context, pref, key)

    /**
     * Removes every key in the named file in one edit; the name is not checked for emptiness.
     */
    fun clearPrefs(context: Context, pref: String) {
        val prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        with(prefs.edit()) {
            clear()
            apply()
        }
    }

    /**
     * An absent key and a validation failure both read as false.
     */
    fun getBoolean(context: Context, pref: String, key: String): Boolean =
        if (pref.isEmpty() || key.isEmpty()) {
            LogUtil.logInfo("validation check error")
            false
        } else {
            context.getSharedPreferences(pref, Context.MODE_PRIVATE).getBoolean(key, false)
        }

    /**
     * Fixed default of 0, so an absent key and a stored 0 read the same.
     */
    fun getLongOrZero(context: Context, pref: String, key: String): Long =
        if (pref.isEmpty() || key.isEmpty()) {
            LogUtil.logInfo("validation check error")
            0
        } else {
            context.getSharedPreferences(pref, Context.MODE_PRIVATE).getLong(key, 0)
        }

    /**
     * Only the file name is checked, because no key is involved.
     */
    fun getPreferences(context: Context, pref: String): SharedPreferences? =
        if (pref.isEmpty()) {
            LogUtil.logInfo("[getSharedPreferences] validation check error")
            null
        } else {
            context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        }

    /**
     * Every value in the file must be a String: any other stored type makes the cast throw, and
     * the exception leaves this method without returning a map.
     */
    fun getAllStrings(context: Context, pref: String): HashMap<String, String> {
        val allValues: Map<String?, *>
        val hashMap = HashMap<String, String>()
        if (pref.isEmpty()) {
            LogUtil.logInfo("validation check error")
        } else {
            allValues = context.getSharedPreferences(pref, Context.MODE_PRIVATE).all
            for (entry in allValues.entries) {
                // An empty file name leaves the map empty, so callers get an empty map rather than
                // null.
                hashMap[entry.key!!] = entry.value as String
            }
        }
        return hashMap
    }

    /**
     * Only the key is validated; the file name goes straight to getSharedPreferences.
     */
    fun removeKey(context: Context, pref: String, key: String) {
        if (key.isEmpty()) {
            LogUtil.logInfo("validation check error")
        } else {
            val prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
            with(prefs.edit()) {
                remove(key)
                apply()
            }
        }
    }

    /**
     * SharedPreferences に値があればそれを、無ければ [defaultValue] を返す。
     */
    fun getBooleanWithDefault(context: Context, prefName: String, prefKey: String, defaultValue: Boolean): Boolean {
        // Unlike the other readers, an empty name or key returns the default without logging.
        if (prefName.isEmpty() || prefKey.isEmpty()) return defaultValue
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .getBoolean(prefKey, defaultValue)
    }
}
