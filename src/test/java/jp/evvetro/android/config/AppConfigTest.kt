package jp.evvetro.android.config

import android.content.Context
import jp.evvetro.android.appconfig.AppConfigPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun apply(vararg pairs: Pair<String, String?>) {
        @Suppress("UNCHECKED_CAST")
        AppConfigPreferences.saveAppConfigData(context, AppConfig(hashMapOf(*pairs) as HashMap<String, String>))
    }

    // A key that is set is stored, a missing or unreadable one keeps the stored value, and a null
    // one ("null" or JSON null) removes it so the default applies again.
    @Test
    fun setMissingAndNullKeys() {
        apply("ppm2_error" to "false", "loc_accuracy" to "30")
        assertFalse(AppConfigPreferences.isPpm2Error(context))
        assertEquals(30, AppConfigPreferences.getLocAccuracy(context))

        apply("loc_accuracy" to "45", "ppm2_error" to "True")
        assertFalse(AppConfigPreferences.isPpm2Error(context))
        assertEquals(45, AppConfigPreferences.getLocAccuracy(context))

        apply("ppm2_error" to "null", "loc_accuracy" to null)
        assertTrue(AppConfigPreferences.isPpm2Error(context))
        assertEquals(60, AppConfigPreferences.getLocAccuracy(context))
    }

}
