/*
 * Robolectric tests drive MainActivity from a cold start against the stub web API server, acting
 * as a person or the device would. Each static helper does one action (a click, a permission
 * answer, a GPS fix, an agreement) and then calls StartApp.settle(), so that posted work and
 * server replies finish before the next step. install chains these helpers in the order the app
 * asks for them. TutorialAndRateTest reuses the helpers, and assertMapShown is the shared check
 * that the railway map has really loaded.
 */
package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import jp.jalvedor.android.StartApp;
import jp.jalvedor.android.install.InstallFragment;
import jp.jalvedor.android.railwaymap.R;
import stubserver.WebApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends ServerAndDeviceSetup {
    // A first start (nothing agreed, no country, no map) opens the install screen with its welcome.
    @Test
    public void firstStartShowsTheInstallScreen() throws Exception {
        MainActivity activity = start().get();

        InstallFragment install = activity.getInstallFragment();
        assertNotNull(install);
        // isResumed separates the fragment that is the active screen from one that is only added.
        assertTrue(install.isResumed());
        TextView title = install.getView().findViewById(R.id.install_title);
        assertEquals(activity.getString(R.string.welcome), title.getText().toString());
    }

    // First run: the embedded SDK's permission dialog (denied), both agreements, the location
    // notice and its permission (the device gets a fix, which ends the notice), the country list
    // from the server, the device's position (Tokyo) that picks Japan and its map, the map's
    // download, then the railway map shows the map. A second start opens the map directly.
    @Test
    public void firstRunInstallsAndShowsTheRailwayMap() throws Exception {
        ActivityController<MainActivity> first = start();
        MainActivity activity = install(first.get());

        assertMapShown(activity);
        // The downloaded image must be exactly 5234 bytes long, so a download cut short fails
        // here, while a file that is merely present would not.
        assertEquals(5234, activity.getFileStreamPath("81001en_1.png").length());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(81001, pref.getInt("FC", 0));
        assertEquals(1, pref.getInt("FV", 0));
        assertEquals(960, pref.getInt("FX", 0));
        // The map opens at the station nearest the device (Minatomae), not at its centre.
        assertEquals(900, pref.getInt("X", 0));
        assertEquals("en", pref.getString("lang", ""));

        // The first activity goes through pause, stop and destroy before the next start, so the
        // second activity is a new one and can rely only on what the first run stored.
        first.pause().stop().destroy();
        MainActivity second = start().get();
        // No install fragment means the start skipped the install screen entirely.
        assertNull(second.getInstallFragment());
        assertMapShown(second);
    }

    // A start by an intent (a new TM) in the language already set keeps the settings: the map
    // shows, not the install.
    @Test
    public void intentInTheSameLanguageKeepsTheSettings() throws Exception {
        ActivityController<MainActivity> first = start();
        install(first.get());
        first.pause().stop().destroy();
        // The extras carry the language set at install ("en") and the Tokyo coordinates of
        // install(); the coordinates are passed as strings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("LANG", "en")
                .putExtra("LONGITUDE", "139.7510").putExtra("LATITUDE", "35.6861").putExtra("TM", "1");
        // setup() takes the activity through create, start and resume with this intent instead of
        // the default launch intent.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StartApp.settle();
        assertNull(second.getInstallFragment());
        assertMapShown(second);
    }

    // Declining the terms of use ends the app.
    @Test
    public void decliningTheTermsEndsTheActivity() throws Exception {
        MainActivity activity = start().get();
        agreement(activity, R.id.bt_not_agree);
        // isFinishing is true once finish() has been called, even though Robolectric has not yet
        // destroyed the activity.
        assertTrue(activity.isFinishing());
    }

    // With the server down the country list fails and the install shows Retry, which succeeds once
    // the server answers (the install goes on to the location step).
    @Test
    public void countryListRetrySucceedsOnceTheServerAnswers() throws Exception {
        // With the server stopped before the start, the later country request has nothing to
        // connect to.
        server.stop();
        MainActivity activity = start().get();
        answerPermissions(activity, false);
        agreement(activity, R.id.bt_agree);
        agreement(activity, R.id.bt_agree);
        click(activity.getMyLocationFragment().getView().findViewById(R.id.action_ok));
        // These steps repeat install() up to the location permission, which is denied here.
        answerPermissions(activity, false);
        View retry = activity.getInstallFragment().getView().findViewById(R.id.action_retry);
        // The install waits 10 s for the reply.
        for (long end = System.currentTimeMillis() + 20000; !retry.isShown() && System.currentTimeMillis() < end; ) {
            StartApp.settle();
        }
        assertTrue(retry.isShown());

        // A new server on the same port and data replaces the stopped one; reassigning the field
        // makes tearDown stop this instance.
        server = WebApiServer.start(8089, Paths.get("stubs/data"));
        click(retry);
        assertTrue(activity.getInstallFragment().getView().findViewById(R.id.action_continue).isShown());
        // The stored country list must begin with the JP entry, which shows that the retried
        // request was answered and saved.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("countries_str", "").startsWith("JP|81|"));
    }

    // The first run's steps up to the railway map of Japan, with the device in Tokyo: the embedded
    // SDK's permission dialog at the first start denied, location granted at the app's notice.
    static MainActivity install(MainActivity activity) throws InterruptedException {
        return install(activity, 35.6861, 139.7510);
    }

    // The same with the device at (lat, lon), which picks the country and its map.
    static MainActivity install(MainActivity activity, double lat, double lon) throws InterruptedException {
        // The first dialog at start is denied, and the app goes on past it.
        answerPermissions(activity, false);
        agreement(activity, R.id.bt_agree);
        agreement(activity, R.id.bt_agree);
        click(activity.getMyLocationFragment().getView().findViewById(R.id.action_ok));
        answerPermissions(activity, true);
        // simulateLocation reaches only the listeners registered at that moment, so the second fix
        // serves a listener that the app registers after handling the first.
        locate(lat, lon);
        locate(lat, lon);
        return activity;
    }

    // A person answers the system's permission dialog that is open (the last request): all that
    // it asks for granted, or all denied.
    static void answerPermissions(MainActivity activity, boolean grant) throws InterruptedException {
        // If the activity never asked for a permission, request is null and the lines below throw.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent dialog = null;
        // Every intent started for a result is drained, and the last permission request is kept:
        // receiveResult needs that started intent to route the answer, and draining leaves no
        // stale intents for a later call.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) dialog = started.intent;
        }
        // Granting also changes what later permission checks return; for a denial nothing is
        // recorded, so the permissions stay ungranted.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The names and results go in the extras that Android's permission dialog returns, which
        // the activity receives as its permission result.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        StartApp.settle();
    }

    // The device's GPS gets a fix at the position (Robolectric's location manager hands it to the
    // listeners waiting then).
    static void locate(double lat, double lon) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix gets a current time stamp, since a new Location otherwise carries time 0.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        StartApp.settle();
    }

    static ActivityController<MainActivity> start() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.settle();
        return controller;
    }

    static void click(View view) throws InterruptedException {
        // performClick runs the click listener at once; settle then lets the work it posted
        // finish.
        view.performClick();
        StartApp.settle();
    }

    // Next on the welcome opens the agreement page; Robolectric's WebView loads nothing, so the
    // test tells its client that the page has finished (which shows the buttons), then answers.
    static void agreement(MainActivity activity, int button) throws InterruptedException {
        // Each call begins with the install screen's Next, so after the first agreement the
        // install screen must show Next again for the second call.
        click(activity.getInstallFragment().getView().findViewById(R.id.action_next));
        View page = activity.getAgreementFragment().getView();
        WebView web = page.findViewById(R.id.web);
        // The client is told the page finished, using the URL the WebView was last asked to load.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        click(page.findViewById(button));
    }

    // The list row showing the text.
    static View row(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is by contained text and ignores case, so a longer label that holds the text
        // also matches; with no match, get(0) throws.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    // The tutorial's overlay over the activity's content, or null.
    static ShowcaseView showcase(MainActivity activity) {
        // Only the direct children of the content view are searched, and only one that is shown
        // counts.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            if (view instanceof ShowcaseView && view.isShown()) return (ShowcaseView) view;
        }
        return null;
    }

    // A person's way past the tutorial's overlays (OK on each) and the confirm that may follow
    // them (Cancel), which lie over the screen's buttons.
    static void endTutorial(MainActivity activity) throws InterruptedException {
        // OK is clicked on each overlay until none is shown, however many steps the tutorial has.
        for (ShowcaseView overlay; (overlay = showcase(activity)) != null; ) {
            click(overlay.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button));
        }
        // The confirm view is looked up even when no confirm follows, so it must exist in the
        // layout or this line throws.
        View cancel = activity.findViewById(R.id.main_confirm_left);
        if (cancel.isShown()) click(cancel);
    }

    static void assertMapShown(MainActivity activity) {
        SurfaceFragment surface = activity.getSurfaceFragment();
        assertTrue(surface.isResumed());
        // isReady requires the image view to have loaded an image, which is more than the fragment
        // being visible.
        assertTrue(((SubsamplingScaleImageView) surface.getView().findViewById(R.id.surface)).isReady());
    }
}
