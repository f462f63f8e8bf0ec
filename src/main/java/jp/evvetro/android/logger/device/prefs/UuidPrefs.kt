/*
 * Reads a stored uuid string from its own preference file and returns null when it is absent;
 * nothing here writes it.
 */
package jp.evvetro.android.logger.device.prefs

import android.content.Context

class UuidPrefs(context: Context) : BasePrefs(context, PREF_NAME) {

    companion object {
        private const val PREF_NAME = "UUIDPrefs"
        private const val KEY_IS_UUID = "uuid"
    }
    fun getUuid() = getString(KEY_IS_UUID)
}
