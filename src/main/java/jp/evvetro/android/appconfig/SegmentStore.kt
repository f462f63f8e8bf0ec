/*
 * Keeps user segments as string pairs in one preference file. The outer object gives read access,
 * and PresetStore wraps SharedPrefsAccessor for reading, writing, deleting and clearing by key.
 * All state lives in that file, so every caller shares the same segments.
 */
package jp.evvetro.android.appconfig

import android.content.Context

/**
 * The app's user segments (PPSettingsManager.setUserDataWithKey): key/value pairs kept as presets
 * and sent with every user input as its "Preset".
 */
internal object SegmentStore {

    fun getUserData(context: Context, key: String): String? {
        // Reads straight through PresetStore, so a value written with setPreset is seen here.
        return PresetStore.getPreset(context, key)
    }

    fun getUserDataHash(context: Context): HashMap<String, String> {
        return PresetStore.getPresets(context)
    }

    /**
     * The segments' storage, one preference per key in "pp_user_segment_data".
     */
    object PresetStore {

        /**
         * clearPresets empties this whole file, removing every segment at once.
         */
        private const val PREF_FILE_NAME = "pp_user_segment_data"

        fun getPreset(context: Context, key: String): String? {
            return SharedPrefsAccessor.getString(context, PREF_FILE_NAME, key)
        }

        fun setPreset(context: Context, key: String, value: String) {
            SharedPrefsAccessor.putString(context, PREF_FILE_NAME, key, value)
        }

        fun deletePreset(context: Context, key: String) {
            SharedPrefsAccessor.removeKey(context, PREF_FILE_NAME, key)
        }

        fun getPresets(context: Context): HashMap<String, String> {
            return SharedPrefsAccessor.getAllStrings(context, PREF_FILE_NAME)
        }

        fun clearPresets(context: Context) {
            SharedPrefsAccessor.clearPrefs(context, PREF_FILE_NAME)
        }
    }
}
