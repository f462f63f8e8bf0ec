/*
 * Finishes the activity when the dialog button is pressed. overridePendingTransition has to follow
 * finish so the closing uses no animation.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.app.Activity
import android.content.DialogInterface

/**
 * The disclosure dialog's OK: closes its activity with no animation.
 */
class OkButtonListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.finish()
        activity.overridePendingTransition(0, 0)
    }
}
