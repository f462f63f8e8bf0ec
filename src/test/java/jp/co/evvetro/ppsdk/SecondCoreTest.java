/*
 * Drives the core end to end in Robolectric. setUp clears the core's static singletons and re-runs
 * the app's start, and tearDown clears WorkManager's statics so no instance outlives its app.
 * Events arrive as the system would send them, as broadcasts or launch intents. Results are read
 * from Robolectric's shadows: started activities, pending jobs, loaded URLs and captured log
 * lines. Work runs on WorkManager's threads, so the waiting helpers poll in real time with a
 * 20-second limit, and tests that need the job worker call startWorkManager first.
 */
package jp.co.evvetro.ppsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.evvetro.ppsdk.core.l2.taskmanager.PP3CJobWorkerJobWorker;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.PP3CUserInformationDisclosureEntity;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureDialogActivity;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureLowerHalfActivity;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity;
import jp.co.evvetro.ppsdk.geo.GeoEvent;
import jp.co.evvetro.ppsdk.geo.PPGEOResult;
import jp.co.evvetro.ppsdk.notice.PP3NNoticeService;
import jp.jalvedor.android.StartApp;
import jp.jalvedor.android.notification.PPSDKNotificationTopActivity;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import sdkcore.SdkCore;
import taskqueue.JobManager;

// The second SDK core (jp.co.evvetro.ppsdk), from the app's start: its permission steps through
// MainActivity, geofence events to the app's geo receiver through the job worker, a notice tap,
// the disclosure screens.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondCoreTest {
    /**
     * Reassigned in setUp, since each test gets its own application.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps static fields from one test to the next, where a device starts a new
        // process: the core starts again for this test's app, as App.onCreate started it.
        SdkCore.Companion.setInstance(null);
        JobManager.Companion.setInstance(null);
        // Moving the worker's last job-1001 run time back to 0 means the 3-minute gap has already
        // passed, so a test's first event is not held back by an earlier test's run.
        setLastJob1001Time(0);
        PPSDKManager.init(app);
        // Runs Firebase's init provider under the app's authority, as the manifest would at
        // process start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.jalvedor.android.railwaymap.firebaseinitprovider");
    }

    @After
    public void tearDown() throws Exception {
        // WorkManager's instance (and androidx.startup's record of having made it), kept the same
        // way, belongs to this test's app.
        for (String name : new String[]{"androidx.work.impl.WorkManagerImpl.sDefaultInstance",
                "androidx.work.impl.WorkManagerImpl.sDelegatedInstance", "androidx.startup.AppInitializer.sInstance"}) {
            // Each name splits at its last dot: androidx.startup.AppInitializer.sInstance gives
            // the class androidx.startup.AppInitializer and the field sInstance.
            Field field = Class.forName(name.substring(0, name.lastIndexOf('.'))).getDeclaredField(name.substring(name.lastIndexOf('.') + 1));
            field.setAccessible(true);
            // A null receiver sets the static field, so nothing built for this test's app stays in
            // it.
            field.set(null, null);
        }
    }

    // With the app's options on, the core asks for location (62301) when MainActivity resumes (the
    // embedded SDK's own request that follows is cancelled while this dialog is open); once fine
    // location is granted, the app's permission result asks for background location (62303).
    @Test
    public void permissionsAskForLocationThenBackgroundLocation() throws Exception {
        // setup() takes the activity through create, start and resume, the point where the core
        // asks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        StartApp.settle();
        // Only fine location is granted, and the list asked for must contain it.
        assertTrue(answer(activity, 62301, "android.permission.ACCESS_FINE_LOCATION").contains("android.permission.ACCESS_FINE_LOCATION"));
        // With nothing granted, the follow-up dialog asks for background location alone.
        assertEquals(Collections.singletonList("android.permission.ACCESS_BACKGROUND_LOCATION"), answer(activity, 62303, null));

        // The core asks once: resuming after the dialogs asks for none of the denied ones again.
        controller.pause().resume();
        StartApp.settle();
        // Drains every dialog started for a result since the resume; neither request code may
        // appear among them.
        for (ShadowActivity.IntentForResult dialog; (dialog = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertTrue(dialog.requestCode != 62301 && dialog.requestCode != 62303);
        }
    }

    // The person answers the permission dialog that is open, granting only `granted`; the system's
    // result ends the request. Gives the permissions it asked for.
    private List<String> answer(MainActivity activity, int requestCode, String granted) throws InterruptedException {
        // Takes the next recorded dialog. A different request code means the order of the asks has
        // changed.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, dialog.requestCode);
        // Robolectric records a permission request as an activity started for a result, with the
        // names in this extra.
        String[] asked = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        for (int i = 0; i < results.length; i++) {
            // Example: asked fine then coarse with fine granted gives granted then denied. With
            // granted null, every entry is denied.
            results[i] = asked[i].equals(granted) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting on the app makes later self-permission checks agree with the results sent.
        if (granted != null) shadowOf(app).grantPermissions(granted);
        // The result intent carries names and results in the same order, as the system's
        // permission result would.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        StartApp.settle();
        return Arrays.asList(asked);
    }

    // A geofence event reaches the app's PPSDKGeoReceiver through job 1001's worker, which logs the
    // event's geo ID, name and tags.
    @Test
    public void geofenceEventReachesTheAppsGeoReceiver() throws Exception {
        // WorkManager is started before the event, since work runs only once the app's process is
        // named and WorkManager is initialised.
        startWorkManager();
        geofenceEvent(7, "Tokyo Station");

        awaitLog("ジオ検知(ジオID): 7");
        assertTrue(logged("ジオ検知(ジオ名): Tokyo Station"));
        // The tag ID is geoId * 10 + 1, so geo 7 gives tag 71.
        assertTrue(logged("ジオ検知(ジオタグ情報): 71:North exit"));
    }

    // The worker runs a job's tasks at most once per 3 minutes: an event within 3 minutes of the
    // last run waits in the queue, and the next run once they have passed takes it with the new one.
    @Test
    public void jobWorkerRunsQueuedTasksOncePerThreeMinutes() throws Exception {
        startWorkManager();
        geofenceEvent(1, "first");
        awaitLog("ジオ検知(ジオID): 1");

        // The first run finishes before the second event, so the second run falls within its 3
        // minutes.
        awaitWorkDone();

        // The second run comes within 3 minutes of the first and leaves its task queued.
        geofenceEvent(2, "second");
        awaitWorkDone();
        StartApp.settle();
        assertFalse(logged("ジオ検知(ジオID): 2"));
        // The held-back task is still counted, since tasks leave the queue only when reported
        // done.
        assertEquals(1, JobManager.Companion.getInstance().getQueue1001().getCount());

        // 180001 ms is one past 3 minutes (180000 ms), so the next run is no longer held back.
        setLastJob1001Time(System.currentTimeMillis() - 180001L);
        // This event's run drains the queue and takes the waiting second task along with the new
        // one.
        geofenceEvent(3, "third");
        awaitLog("ジオ検知(ジオID): 3");
        // Both lines are awaited in turn, so their order in the log does not matter.
        awaitLog("ジオ検知(ジオID): 2");
        // Zero once both tasks have reported done and left the queue.
        assertEquals(0, JobManager.Companion.getInstance().getQueue1001().getCount());
    }

    // A notice tap opens PPSDKNotificationTopActivity (PP_NOTICE_CLICK), whose NoticeClickHandler
    // opens the notice's page and closes; the notification receiver enqueues the same tap to
    // PP3NNoticeService.
    @Test
    public void noticeTapOpensTheNotice() throws Exception {
        // The tap as the notification sends it: the click action, the top activity as target, and
        // the notice's ID and URL extras.
        Intent tap = new Intent("jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK")
                .setClass(app, PPSDKNotificationTopActivity.class)
                .putExtra("notification_id", "n1")
                .putExtra("notification_url", "https://notice.test/n1");
        PPSDKNotificationTopActivity top = Robolectric.buildActivity(PPSDKNotificationTopActivity.class, tap).setup().get();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://notice.test/n1", opened.getDataString());
        // The top activity finishes once it has handed the tap on.
        assertTrue(top.isFinishing());

        // Goes to the receiver by class name, with the flag and URL extras a notice carries.
        app.sendBroadcast(new Intent().setClassName(app, "jp.co.evvetro.ppsdk.notice.l2.notification.PP3NNoticeOpenReceiver")
                .putExtra("pp3_notification_flg", true)
                .putExtra("notification_url", "https://notice.test/n2"));
        // Idling the main looper delivers the broadcast and runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // The job is looked up by the service's own JOB_ID, so any other scheduled job is ignored.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(PP3NNoticeService.JOB_ID);
        assertEquals(PP3NNoticeService.class.getName(), job.getService().getClassName());
    }

    // The app opened from a notice (its intent carries the notice's URL) opens the page once, not
    // again on the next resume.
    @Test
    public void appOpenedFromANoticeOpensItsPageOnce() throws Exception {
        Intent launch = new Intent(app, MainActivity.class).putExtra("notification_url", "https://notice.test/n3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        StartApp.settle();
        // Exactly one page is opened: the launch intent's URL.
        assertEquals(Collections.singletonList("https://notice.test/n3"), pagesOpened());
        // A second resume with the same intent must open nothing more.
        controller.pause().resume();
        assertEquals(Collections.emptyList(), pagesOpened());
    }

    // The pages opened since the last call (other started activities, such as the permission
    // dialog, left aside).
    private List<String> pagesOpened() {
        List<String> pages = new java.util.ArrayList<>();
        // Each call drains the started-activity queue, so the next call sees only newer starts.
        // Anything but ACTION_VIEW is skipped.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) pages.add(next.getDataString());
        }
        return pages;
    }

    // In night mode the disclosure web view loads the page for the dark mode.
    @Test
    @Config(qualifiers = "night")
    public void disclosureWebViewLoadsTheDarkModePageAtNight() {
        PP3CUserInformationDisclosureWebViewActivity web = Robolectric.buildActivity(PP3CUserInformationDisclosureWebViewActivity.class,
                new Intent(app, PP3CUserInformationDisclosureWebViewActivity.class).putExtra("INTENT_KEY_HTML_URL_PATH", "https://disclosure.test/policy")).setup().get();
        // The given path gains /darkmode.html.
        assertEquals("https://disclosure.test/policy/darkmode.html", shadowOf((WebView) web.findViewById(R.id.mWebview)).getLastLoadedUrl());
    }

    // Each disclosure screen shows its part: the dialog the entity's title and message (OK closes
    // it), the lower half its message, the web view the page for the light mode under the path.
    @Test
    public void disclosureScreensShowTheEntity() {
        PP3CUserInformationDisclosureEntity entity = new PP3CUserInformationDisclosureEntity("Location data", "We use your location for nearby stations.");

        ActivityController<PP3CUserInformationDisclosureDialogActivity> dialog = Robolectric.buildActivity(PP3CUserInformationDisclosureDialogActivity.class,
                new Intent(app, PP3CUserInformationDisclosureDialogActivity.class).putExtra("INTENT_KEY_DATA_ENTITY", entity)).setup();
        // The dialog activity shows a platform AlertDialog, read here through its shadow.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location data", shadowOf(shown).getTitle().toString());
        assertEquals("We use your location for nearby stations.", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.get().isFinishing());

        PP3CUserInformationDisclosureLowerHalfActivity lower = Robolectric.buildActivity(PP3CUserInformationDisclosureLowerHalfActivity.class,
                new Intent(app, PP3CUserInformationDisclosureLowerHalfActivity.class).putExtra("INTENT_KEY_DATA_ENTITY", entity)).setup().get();
        assertEquals("We use your location for nearby stations.", ((TextView) lower.findViewById(R.id.mContentText)).getText().toString());

        PP3CUserInformationDisclosureWebViewActivity web = Robolectric.buildActivity(PP3CUserInformationDisclosureWebViewActivity.class,
                new Intent(app, PP3CUserInformationDisclosureWebViewActivity.class).putExtra("INTENT_KEY_HTML_URL_PATH", "https://disclosure.test/policy")).setup().get();
        // Without the night qualifier, the same path gains /lightmode.html instead.
        assertEquals("https://disclosure.test/policy/lightmode.html", shadowOf((WebView) web.findViewById(R.id.mWebview)).getLastLoadedUrl());
    }

    // What the system does when the process starts: the process is named after the package
    // (Robolectric leaves the name null, and WorkManager runs work only in the app's own process),
    // and the manifest's androidx.startup provider initialises WorkManager.
    private void startWorkManager() {
        app.getApplicationInfo().processName = app.getPackageName();
        // The authority is the package name plus .androidx-startup, the form the androidx.startup
        // provider registers under.
        Robolectric.setupContentProvider(InitializationProvider.class, "jp.jalvedor.android.railwaymap.androidx-startup");
    }

    // A geofence detection as the core's PendingIntent sends it to PP3GGeoEventReceiver.
    private void geofenceEvent(int geoId, String name) {
        // Only the geo ID, the name and the one tag's ID vary; the other fields are the same for
        // every event.
        PPGEOResult result = new PPGEOResult(geoId, name, GeoEvent.ENTER, 0L, new java.util.Date(), null, "circle",
                new PPGEOResult.PPGEOLocation(35.681, 139.767), 200.0, null,
                Collections.singletonList(new PPGEOResult.PPGEOTagResult(geoId * 10 + 1, "North exit", GeoEvent.ENTER, 0L, null, null)));
        // The action falls under the jp.pp.geofence. prefix that SdkCore.handleIntent sends to the
        // geo handler. setPackage keeps delivery within this app.
        app.sendBroadcast(new Intent("jp.pp.geofence.detect").setPackage(app.getPackageName()).putExtra("geo_result", result));
    }

    /**
     * Sets the worker's private static last-run time through reflection, with a null receiver.
     */
    private static void setLastJob1001Time(long time) throws Exception {
        Field last = PP3CJobWorkerJobWorker.class.getDeclaredField("lastJob1001Time");
        last.setAccessible(true);
        last.setLong(null, time);
    }

    private void awaitWorkDone() throws Exception {
        // Work in any of these states may still run. An empty result means every item succeeded,
        // failed or was cancelled.
        WorkQuery unfinished = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            StartApp.settle();
            // getWorkInfos returns a future, and get() blocks until the query's answer is ready.
            if (WorkManager.getInstance(app).getWorkInfos(unfinished).get().isEmpty()) return;
        }
        // Reached only after 20 seconds of real time with work still left.
        throw new AssertionError("work still unfinished");
    }

    private static void awaitLog(String text) throws InterruptedException {
        // The log is checked before each settle, so a line already there returns at once.
        for (long end = System.currentTimeMillis() + 20000; !logged(text) && System.currentTimeMillis() < end; ) {
            StartApp.settle();
        }
        // The text is the failure message, naming the missing line.
        assertTrue(text, logged(text));
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Exact match, so the line for geo ID 1 does not match the one for ID 12.
            if (item.msg.equals(text)) return true;
        }
        return false;
    }
}
