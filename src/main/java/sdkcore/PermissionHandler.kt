/*
 * Runs on each call from the app. It first stores every option as a boolean preference, then lists
 * the runtime permissions those options name. It drops any already asked or granted and shows one
 * system dialog for the rest.
 */
package sdkcore

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The core's permission steps: the app hands on its options (isRequestLocationPermit,
 * isRequestBackgroundLocationPermit, isRequestBluetoothPermit, isRequestPushPermit, as "true" or
 * "false"); the core keeps them and asks for the permissions they name that are not granted yet,
 * with request code 62301. The app's permission result calls it back (background location as a
 * second step, then requesting = false).
 */
class PermissionHandler(val environment: Environment) {

    /** A permission dialog of the core is open. */
    var requesting = false

    /** Each permission is asked once per process, so a denial doesn't bring the dialog back on every resume. */
    private val asked = HashSet<String>()

    fun requestPermissions(activity: Activity, options: Map<String, String>) {
        for ((key, value) in options) {
            // Options are saved even when a dialog is already open and the next line returns. A
            // value counts as true only if it reads "true" in any case, so "yes" is stored as
            // false.
            environment.prefs.putBoolean(key, value.toBoolean())
        }
        if (requesting) return
        val requestList = ArrayList<String>()
        // A missing option is null, and null.toBoolean() is false. The background-location option
        // is only stored here, never requested.
        if (options["isRequestLocationPermit"].toBoolean()) {
            requestList.add("android.permission.ACCESS_FINE_LOCATION")
            requestList.add("android.permission.ACCESS_COARSE_LOCATION")
        }
        // BLUETOOTH_SCAN and POST_NOTIFICATIONS are runtime permissions only from API 31 and 33,
        // so older devices skip them.
        if (options["isRequestBluetoothPermit"].toBoolean() && Build.VERSION.SDK_INT >= 31) {
            requestList.add("android.permission.BLUETOOTH_SCAN")
        }
        if (options["isRequestPushPermit"].toBoolean() && Build.VERSION.SDK_INT >= 33) {
            requestList.add("android.permission.POST_NOTIFICATIONS")
        }
        // Example: fine location granted, coarse not, nothing asked yet. Only coarse remains, and
        // the dialog asks for it alone.
        requestList.removeAll {
            it in asked || ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        if (requestList.isEmpty()) return
        // Recorded before the dialog shows, so a denial also counts as asked.
        asked.addAll(requestList)
        requesting = true
        environment.logger.debug("権限ダイアログ表示(リクエスト権限:$requestList)")
        ActivityCompat.requestPermissions(activity, requestList.toTypedArray(), 62301)
    }
}
