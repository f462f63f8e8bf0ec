/*
 * Robolectric tests take the app through install with MainActivityTest's helpers, then check the
 * tutorial overlay and the rate dialog across restarts. The rate test moves the rate library's
 * stored install date back between restarts, so that one test can reach each combination of launch
 * count and days since install.
 */
package jp.jalvedor.android.surface;

import static jp.jalvedor.android.surface.MainActivityTest.assertMapShown;
import static jp.jalvedor.android.surface.MainActivityTest.click;
import static jp.jalvedor.android.surface.MainActivityTest.install;
import static jp.jalvedor.android.surface.MainActivityTest.showcase;
import static jp.jalvedor.android.surface.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;



/** The tutorial overlay and the rate dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialAndRateTest extends ServerAndDeviceSetup {
    /**
     * One day in milliseconds, used to shift the stored install date.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    // After the first run the railway map shows the tutorial: OK through its four steps (map,
    // own position, menu, area) ends it and saves the versions seen; the next start shows the map
    // with no tutorial.
    @Test
    public void tutorialRunsToItsEndOnce() throws Exception {
        ActivityController<MainActivity> first = start();
        MainActivity activity = install(first.get());
        // Each click on the overlay's button moves the tutorial on one step, and the tutorial has
        // four steps.
        for (int step = 0; step < 4; step++) {
            click(showcase(activity).findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button));
        }
        assertNull(showcase(activity));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both stored versions are compared as floats, within 0.001.
        assertEquals(7.7f, pref.getFloat("TUTORIAL_SURFACE_VERSION", 0f), 0.001f);
        assertEquals(7.7f, pref.getFloat("TUTORIAL_MENU_VERSION", 0f), 0.001f);

        first.pause().stop().destroy();
        MainActivity second = start().get();
        assertMapShown(second);
        assertNull(showcase(second));
    }

    // The rate dialog (android-rate, 5 launches and 5 days since the install) shows at the first
    // start that meets both: not at launches 2 to 4 though installed days ago, not at launch 5
    // four days after the install, then at launch 6 five days after it.
    @Test
    public void rateDialogAfterFiveLaunchesAndFiveDays() throws Exception {
        ActivityController<MainActivity> run = start();
        MainActivity activity = install(run.get());
        // android-rate's own record of the install date, moved back as days pass.
        SharedPreferences rate = activity.getSharedPreferences("android_rate_pref_file", 0);
        long installed = rate.getLong("android_rate_install_date", 0);
        // With the date five days back, only the launch count can hold the dialog back at launches
        // 2 to 4; the install run was launch 1.
        rate.edit().putLong("android_rate_install_date", installed - 5 * DAY).commit();
        for (int launch = 2; launch <= 4; launch++) {
            run = restart(run);
            // The first activity is passed only to resolve the title string; the shown dialogs are
            // searched across all activities.
            assertNull(rateDialog(activity));
        }
        // At launch 5 the count is met, but four days are too few, so only the date holds the
        // dialog back.
        rate.edit().putLong("android_rate_install_date", installed - 4 * DAY).commit();
        run = restart(run);
        assertNull(rateDialog(activity));

        rate.edit().putLong("android_rate_install_date", installed - 5 * DAY).commit();
        run = restart(run);
        // A count of 6 shows that each start, the install run included, was counted once.
        assertEquals(6, rate.getInt("android_rate_launch_times", 0));
        assertTrue(rateDialog(activity).isShowing());
    }

    // The rate dialog being shown, or null.
    private static AlertDialog rateDialog(Context context) {
        // A dialog is recognised by its title matching the rate library's title string, and only
        // if it is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && context.getString(hotchemi.android.rate.R.string.rate_dialog_title)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static ActivityController<MainActivity> restart(ActivityController<MainActivity> run) throws InterruptedException {
        // The old activity is destroyed before the new one starts, as when a user leaves and
        // reopens the app.
        run.pause().stop().destroy();
        return start();
    }
}
