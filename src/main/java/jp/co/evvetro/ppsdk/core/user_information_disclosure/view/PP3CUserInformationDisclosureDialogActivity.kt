/*
 * Reads a serialized disclosure entity from the launching intent and shows its title and message
 * in an alert dialog that cannot be cancelled and has a single OK button. If the extra is missing
 * or has the wrong type, the cast throws and the activity closes at once. The shown dialog is kept
 * so that onDestroy can dismiss it.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.app.AlertDialog
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import jp.co.evvetro.ppsdk.core.user_information_disclosure.PP3CUserInformationDisclosureEntity

/**
 * Activity that shows the user information disclosure as a dialog
 */
internal class PP3CUserInformationDisclosureDialogActivity :  AppCompatActivity() {

    /**
     * Set only once the dialog has been shown, and stays null when onCreate fails, which is why
     * onDestroy uses a safe call.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra makes the cast to a non-null type throw, and so does an object of
        // another type, so both cases end up in the catch below.
        try {
            // read data
            val entity = intent.getSerializableExtra(
                "INTENT_KEY_DATA_ENTITY") as PP3CUserInformationDisclosureEntity
            showDialogView(entity)
        } catch (e: Exception) {
            finish()
            // A zero animation resource means the activity closes with no exit animation.
            overridePendingTransition(0, 0)
        }
    }

    private fun showDialogView(entity: PP3CUserInformationDisclosureEntity) {
        val builder: AlertDialog.Builder
        // A value above 28 means API 29 and later. For example, a device on API 29 in night mode
        // gets the DeviceDefault dark alert theme, while an undefined night mode falls back to the
        // light theme. Older versions use the builder's default theme.
        if (Build.VERSION.SDK_INT > 28) {
            // API 29 and later: pick the dialog theme from the night mode
            when (applicationContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                Configuration.UI_MODE_NIGHT_NO -> builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                else -> builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
            }
        } else {
            builder = AlertDialog.Builder(this)
        }
        // Because the dialog cannot be cancelled, neither back nor an outside tap dismisses it, so
        // the OK button's listener is the only way out.
        dialog = builder.setTitle(entity.title)
            .setMessage(entity.message)
            .setCancelable(false)
            .setPositiveButton("OK", OkButtonListener(this))
            .show()
    }

    /**
     * Runs on finish and on configuration changes, and dismisses the dialog so its window is not
     * leaked past the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Prevent dialog leaks
        dialog?.dismiss()
    }
}
