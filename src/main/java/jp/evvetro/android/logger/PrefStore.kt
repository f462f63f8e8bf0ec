package jp.evvetro.android.logger

import android.content.Context
import android.text.TextUtils

/**
 * Plain SharedPreferences access in private mode. With an empty file name or key, writes do
 * nothing and getValue returns null.
 */
object PrefStore {

    fun getValue(context: Context, prefName: String, key: String): String? {
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
            return null
        }
        val sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return sp.getString(key, null)
    }

    fun putValue(context: Context, prefName: String, key: String, value: String) {
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
            return
        }
        val sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously, but the new value is visible to the next read
        // straight away.
        sp.edit().putString(key, value).apply()
    }


    fun removeValue(context: Context, prefName: String, key: String) {
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
            return
        }
        val sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        sp.edit().remove(key).apply()
    }
}
