/*
 * Runs the app's check services in Robolectric against a local web API server and reads what each
 * sent through WebApiServer.received. A new server starts on port 8089 before each test and stops
 * after it. Service work runs on the service's own thread, so tests poll with await instead of
 * idling the looper.
 */
package jp.co.evrerio.c2apppass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class C2ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        // Serves files under stubs/data, resolved against the working directory.
        server = WebApiServer.start(8089, Paths.get("stubs/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits up to 10 s, in real time, for what the service's own thread does. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 tries at 50 ms each. The condition is checked once more after the loop, so a timeout
        // fails the test instead of passing quietly.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    // Started with the app's id, the check service reports it and this device's id to the log
    // server, then stops; started without one, it stops at once.
    @Test
    public void checkServiceReportsTheAppToTheLogServer() throws Exception {
        // startCommand(0, 1) calls onStartCommand with no flags and start ID 1.
        C2CheckService service = Robolectric.buildService(C2CheckService.class,
                new Intent(app, C2CheckService.class).putExtra("KEY_APP_ID", "railwaymap")).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        // Exactly one request, with usrid taken from C2Utils.getIdentifier for this app.
        assertEquals(List.of("svid=railwaymap&usrid=" + C2Utils.getIdentifier(app)), WebApiServer.received("c2"));

        // Without an app ID, the service stops during the start call itself, so no waiting is
        // needed.
        C2CheckService idle = Robolectric.buildService(C2CheckService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(idle).isStoppedBySelf());
        // Still one, so the idle start sent nothing.
        assertEquals(1, WebApiServer.received("c2").size());
    }

    // The version check, started as its daily alarm starts it, in the foreground: the licence check
    // refuses and stops the service, and the code goes on as written: the alarm is set again and the
    // app's id (from the manifest) reaches the log server.
    @Test
    public void versionCheckGoesOnWhenTheLicenceIsRefused() throws Exception {
        // onReceive is called directly, as the alarm's broadcast would call it.
        new C2AlarmReceiver().onReceive(app, new Intent(app, C2AlarmReceiver.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(C2BVCService.class.getName(), started.getComponent().getClassName());
        ServiceController<C2BVCService> controller = Robolectric.buildService(C2BVCService.class, started).create().startCommand(0, 1);

        assertEquals(12002, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats daily and targets C2AlarmReceiver again, which keeps the cycle going.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(C2AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The report comes from another thread, so it is awaited rather than asserted at once.
        await(() -> WebApiServer.received("c2").size() == 1);
        assertTrue(WebApiServer.received("c2").get(0).startsWith("svid=railwaymap&usrid="));
    }

    // The store holds a newer version (10190) than the installed one (10189): the check shows the
    // update notice, which opens the app's store page.
    @Test
    public void newerStoreVersionShowsTheUpdateNotice() throws Exception {
        Robolectric.buildService(C2BVCService.class).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notice is posted from the service's thread, so the test waits for ID 12003 to
        // appear.
        await(() -> shadowOf(manager).getNotification(12003) != null);

        Notification notice = shadowOf(manager).getNotification(12003);
        assertEquals(app.getString(R.string.C2BVC_notif_msg), shadowOf(notice).getContentText());
        // The saved intent is the one the notice opens when tapped.
        Intent store = shadowOf(notice.contentIntent).getSavedIntent();
        assertNotNull(store);
        assertEquals("market://details?id=jp.jalvedor.android.railwaymap", store.getDataString());
    }
}
