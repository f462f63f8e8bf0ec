package jp.evvetro.android.logger.database

import android.content.Context

/**
 * The logger's stored values: each type ("sys", "cfg", "userdata", "do_task_time") is one private
 * preference file of key -> text.
 */
internal object DoTaskTimeStore {

    val prefs = Prefs()

    class Prefs {
        private fun file(context: Context, type: String) =
            context.getSharedPreferences("pplogger_$type", Context.MODE_PRIVATE)

        /** The data source flags are "sys" values. */
        fun hasValue(context: Context, key: String, type: String = "sys"): Boolean =
            file(context, type).contains(key)

        fun loadAll(context: Context, type: String): HashMap<String, String> {
            val values = HashMap<String, String>()
            for ((key, value) in file(context, type).all) {
                if (value is String) values[key] = value
            }
            return values
        }

        fun saveValue(context: Context, type: String, key: String, value: String) {
            file(context, type).edit().putString(key, value).apply()
        }
    }

    /** Each task's last run time ("yyyy-MM-dd HH:mm:ss") by task key. */
    fun getDoTaskTimes(context: Context, type: String): HashMap<String, String> = prefs.loadAll(context, type)

    fun setDoTaskTime(context: Context, type: String, key: String, time: String) {
        prefs.saveValue(context, type, key, time)
    }
}
