/*
 * Reports whether the device's location setting is on. Before KitKat it reads the secure settings
 * list of allowed providers, and from KitKat on it reads the location mode integer.
 * isLocationEnabled requires a GPS-backed setting and turns any exception into false.
 * isLocationEnabledCompat accepts any enabled provider or mode.
 */
package jp.evvetro.android.logger.device

import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import jp.evvetro.android.logger.logging.DebugLogger

object LocationSettings {
    /**
     * Check if GPS-based location is enabled
     *
     * @return true if GPS-based location is enabled
     */
    fun isLocationEnabled(context: Context): Boolean {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                val locationProviders =
                    Settings.Secure.getString(
                        context.applicationContext.contentResolver,
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                    )
                return if (TextUtils.isEmpty(locationProviders)) {
                    false
                } else {
                    // This is a substring match on the allowed-providers string, so only a list
                    // that names the GPS provider counts.
                    locationProviders.contains(LocationManager.GPS_PROVIDER)
                }
            } else {
                try {
                    val locationMode =
                        Settings.Secure.getInt(
                            context.applicationContext.contentResolver,
                            Settings.Secure.LOCATION_MODE,
                        )
                    // Battery-saving mode gives false here; only high-accuracy and sensors-only
                    // modes pass.
                    return locationMode != Settings.Secure.LOCATION_MODE_OFF &&
                        (
                            locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
                                locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                        )
                } catch (e: Settings.SettingNotFoundException) {
                    // do nothing
                }
                // Reached when LOCATION_MODE is missing, which is reported as disabled rather than
                // as an error.
                return false
            }
        } catch (e: Exception) {
            // Any other failure is logged and falls through to the final false.
            DebugLogger.instance.log("Exception: ${e.message}")
        }
        return false
    }

    /**
     * Unlike isLocationEnabled, this accepts battery-saving mode, uses the given context's
     * resolver directly and catches only SettingNotFoundException.
     */
    fun isLocationEnabledCompat(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val locationProviders =
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                )
            // Any non-empty provider list counts, even one without GPS.
            !TextUtils.isEmpty(locationProviders)
        } else {
            try {
                val locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
                locationMode != Settings.Secure.LOCATION_MODE_OFF &&
                    (
                        locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY ||
                            locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING ||
                            locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                    )
            } catch (e: Settings.SettingNotFoundException) {
                false
            }
        }
}
