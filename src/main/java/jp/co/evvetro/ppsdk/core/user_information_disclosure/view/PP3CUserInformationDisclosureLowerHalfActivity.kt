/*
 * Shows the disclosure message from a serialized entity in the intent, using a text view in a
 * lower-half layout. Back is ignored, so the only exits are the close button and the error path in
 * onCreate. Both of these finish with no animation.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import jp.co.evvetro.ppsdk.core.user_information_disclosure.PP3CUserInformationDisclosureEntity

import jp.jalvedor.android.railwaymap.R

/**
 * Activity that shows the user information disclosure in the lower half of the screen
 *
 */
internal class PP3CUserInformationDisclosureLowerHalfActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The layout is inflated inside the try, so a failure here also closes the activity,
            // just as a missing or wrong-typed extra does.
            setContentView(R.layout.pp3c_user_information_disclosure_lower_half)
            // read data
            val entity = intent.getSerializableExtra(
                "INTENT_KEY_DATA_ENTITY"
            ) as PP3CUserInformationDisclosureEntity

            // Set contents
            val mContentText = findViewById<TextView>(R.id.mContentText)
            // Only the message is shown. The entity's title is not used in this layout.
            mContentText.text = entity.message
        } catch (e: Exception) {
            finish()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Prevent back from working
     */
    override fun onBackPressed() {
    }

    /**
     * Close button listener
     */
    fun onClickCloseBtn(view: View) {
        // Closes with no animation, the same way as the error path in onCreate.
        finish()
        overridePendingTransition(0, 0)
    }
}
