/*
 * Builds the core's shared services from one context: a logger writing to logcat under one tag, a
 * config read once from the app's flags, and a key-value store in one private preferences file.
 */
package sdkcore

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * What the core's parts share: the application context, the logger, the build's config and the
 * core's preferences.
 */
class Environment(var context: Context) {

    val logger = Logger()

    val config = Config(context)

    val prefs = Prefs(context)

    class Logger {
        fun debug(message: String) {
            Log.d("PPSDK", message)
        }
    }

    /**
     * ENVIRONMENT is "debug" in a debuggable build of the app, else "release".
     */
    class Config(context: Context) {
        /**
         * Read once at construction. `and` binds tighter than `!=`, so this tests (flags and
         * FLAG_DEBUGGABLE) != 0.
         */
        val ENVIRONMENT =
            if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release"
    }

    class Prefs(context: Context) {
        private val preferences = context.getSharedPreferences("pp3c_prefs", Context.MODE_PRIVATE)

        fun getString(key: String): String? = preferences.getString(key, null)

        fun putString(key: String, value: String) {
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // a read straight after sees the new value.
            preferences.edit().putString(key, value).apply()
        }

        fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

        fun putBoolean(key: String, value: Boolean) {
            preferences.edit().putBoolean(key, value).apply()
        }
    }
}
