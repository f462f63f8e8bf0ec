/*
 * Abstract base for keyed configuration tasks: subclasses give a key, a default value, a reset
 * interval and a maximum count, and equals and hashCode depend on the key alone.
 */
package jp.evvetro.android.tasks

import android.content.Context

abstract class AppConfigTask {
    abstract fun getDefaultValue(): Long
    abstract fun getKey(): String

    abstract fun getResetIntervalMillis(context: Context): Long
    abstract fun getMaxCount(context: Context): Int

    fun isPersistent(): Boolean = false

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is AppConfigTask -> getKey() == other.getKey()
            else -> false
        }
    }

    override fun hashCode(): Int {
        return getKey().hashCode()
    }

    companion object
}
