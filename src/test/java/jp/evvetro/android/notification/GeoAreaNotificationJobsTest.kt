/*
 * Runs the app under Robolectric against a local web API server on port 8089 and checks what the
 * SDK does with geo areas, tag notifications and Firebase messages. setUp resets the SDK's
 * process-wide state and registers one receiver that turns the SDK's geo-area and error-cause
 * broadcasts into strings in events. Each test then starts MainActivity, feeds positions, messages
 * or tag calls, and polls with waitFor. Results are read from three places: events, the shadow
 * NotificationManager by notice id, and the send-log rows the SDK stores.
 */
package jp.evvetro.android.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import jp.evvetro.android.FcmDevice
import jp.evvetro.android.PPErrorCause
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.PPSDKManager
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.beacon.db.SendLogOperator
import jp.evvetro.android.constants.NotificationConstants
import jp.evvetro.android.util.AppMeta
import jp.jalvedor.android.StartApp
import jp.jalvedor.android.listener.PPSDKListener
import jp.jalvedor.android.listener.PPSDKNotificationListener
import jp.jalvedor.android.notification.PPSDKFirebaseMessagingService
import jp.jalvedor.android.surface.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import stubserver.WebApiServer
import java.nio.file.Paths

/**
 * Geo-areas, tag notifications and push from the app's start: the SDK that
 * MainActivity starts, with the geo-area list and notice lists of the stand-in bucket
 * (stubs/data/sdk), the device's positions fed through Robolectric's location manager.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GeoAreaNotificationJobsTest {

    private lateinit var server: WebApiServer
    /**
     * The application context, shared by receiver registration, the system services and the SDK
     * calls below.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    /** The SDK's broadcasts: "at:7001", "left:7001", "inside:7003", "error:<cause>:<notice>". */
    private val events = ArrayList<String>()

    /**
     * Error-cause broadcasts carry a PPErrorCause and a notice id, and every other broadcast
     * carries one PPGeoAreaResult per extra key; for example a key ppsdk_action_geo_area_left
     * holding area 7001 becomes "left:7001". The !! make a broadcast without extras, or with an
     * extra of another kind, throw inside onReceive.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras!!
            // Returns early because an error broadcast's extras are not geo-area results and would
            // break the loop below.
            if (intent.action == "jp.evvetro.android.ERROR_CAUSE") {
                val cause = extras.getSerializable("ppsdk_action_key_error_cause") as PPErrorCause
                events.add("error:" + cause.cause + ":" + extras.getString("ppsdk_action_key_notice_id"))
                return
            }
            for (key in extras.keySet()) {
                val result = extras.getParcelable<PPGeoAreaResult>(key)!!
                events.add(key.removePrefix("ppsdk_action_geo_area_") + ":" + result.ppGeoArea.geoAreaID)
            }
        }
    }

    @Before
    fun setUp() {
        // Port 8089 matches the URLs held in the served data, such as the page opened in the tap
        // check.
        server = WebApiServer.start(8089, Paths.get("stubs/data"))
        // Firebase is initialised through its content provider, as in a running app, before
        // anything asks for a messaging instance.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "jp.jalvedor.android.railwaymap.firebaseinitprovider")
        FcmDevice.register()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // As a debug build's manifest does: the SDK tells the app why it refused a notice.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
            .metaData.putBoolean("PP_DEBUG_ERROR_CAUSE_NOTIFICATION", true)
        // AppMeta's metaMap is cleared so that the meta-data is read again with the flag just set,
        // and no map is kept from an earlier test in the same process.
        ReflectionHelpers.setField(AppMeta, "metaMap", null)
        // A new process: no listener context or geofence and location managers kept from before.
        ReflectionHelpers.setStaticField(PPSDKListener::class.java, "sContext", null)
        // Both managers keep a static instance; nulling it makes the SDK build new ones bound to
        // this test's application.
        for (manager in listOf("geoarea.GeofenceManager", "geoarea.LocationPollingManager")) {
            ReflectionHelpers.setStaticField(Class.forName("jp.evvetro.android.$manager"), "instance", null)
        }
        val filter = IntentFilter("jp.evvetro.android.GEOAREA")
        filter.addAction("jp.evvetro.android.ERROR_CAUSE")
        // The receiver is not exported, so only broadcasts sent from within the app reach it.
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        // Frees port 8089 for the next setUp.
        server.stop()
    }

    // The SDK that the app starts registers geofences for the circle areas of the bucket's
    // list; the device enters circle 7001 (AT: session, broadcast, "at" log, and the app's
    // PPSDKGeoAreaListener asks for tag 301's notice, which shows), then moves into polygon 7003
    // (circle 7001 EXIT: LEFT and its log; the polygon, judged at the geofence event, AT), then back
    // (circle AT, polygon LEFT).
    @Test
    fun enteringAndLeavingCircleAndPolygonAreas() {
        startApp()

        // A position inside circle 7001.
        move(35.6845, 139.7202)
        // The notice is asked for only after the AT event, so both are awaited, not the broadcast
        // alone.
        waitFor { events.contains("at:7001") && shown(1101) != null }
        assertEquals("Near station 810003", shown(1101)!!.extras.getString(Notification.EXTRA_TITLE))
        // Exactly one log of each: a repeated geofence event or a second notice would count two.
        assertEquals(1, logs("at", "cp_geo_id=7001"))
        assertEquals(1, logs("IMP", "cp_nid=1101"))

        // A position inside polygon 7003 and outside circle 7001.
        move(35.7250, 139.7155)
        waitFor { events.contains("at:7003") }
        // Error-cause strings are dropped, since only the order of geo events is checked here: the
        // circle is left before the polygon is entered.
        assertEquals(listOf("at:7001", "left:7001", "at:7003"), events.filter { !it.startsWith("error") })
        assertEquals(1, logs("left", "cp_geo_id=7001"))

        // Back at the station: circle 7001's ENTER is judged for the polygon too, which is left.
        move(35.6845, 139.7202)
        // Waits for the polygon's LEFT, the last of the two events this move sends.
        waitFor { events.contains("left:7003") }
        // The list grows by two, with the circle's AT before the polygon's LEFT.
        assertEquals(listOf("at:7001", "left:7001", "at:7003", "at:7001", "left:7003"), events.filter { !it.startsWith("error") })
        assertEquals(1, logs("left", "cp_geo_id=7003"))
    }

    // Inside push (the FCM path): an insidePush message names push 601, whose condition list
    // holds polygon 7003; the device has just been located inside it, so INSIDE is sent and the
    // app's listener shows the push's notice for tag 303.
    @Test
    fun insidePushMessageFindsTheDeviceInsideItsArea() {
        startApp()
        // The device is put inside polygon 7003 before the message arrives, so the inside check
        // has a position to judge.
        move(35.7250, 139.7155)
        StartApp.settle()
        // Events from the move are cleared, so only those of the push remain.
        events.clear()

        // request_type selects the inside-push handling and the id names push 601.
        receive(mapOf("request_type" to "insidePush", "pp2_asns_inside_push_id" to "601"))
        // Notice 1301 is looked up under id 1301 + 777777 = 779078.
        waitFor { shown(1301) != null }

        assertTrue(events.contains("inside:7003"))
        assertEquals("In the park", shown(1301)!!.extras.getString(Notification.EXTRA_TITLE))
        // The notice list is fetched by a path carrying the app key, tag 303 and push 601.
        assertTrue(WebApiServer.received("s3").any { it.contains("manager_v2_push/app_key/rm7a1f0c93e4b2d5/notice/geoarea_tag_id/303/601/") })
    }

    // A tag notification for beacon tag 201: its list (the user's info asked for its condition
    // notice) shows notice 1001 and stores its impression log; the condition notice that follows is
    // refused by the app's frequency config (60 minutes between notices): ERROR_CAUSE. Tapping
    // the notice opens its URL and stores the click log.
    @Test
    fun tagNotificationShowsItsNoticeAndTheTapOpensItsUrl() {
        startApp()

        // The listener passed is the app's own notification listener, so its handling decides what
        // is shown.
        PPSDKManager.sendTagNotification(app, PPiBeaconTag("201", "ticket gate", "i"), PPSDKNotificationListener.getInstance(app))
        // Three conditions, because the notice, its log and the error broadcast come from separate
        // steps; waiting on one alone could check the others too early.
        waitFor { shown(1001) != null && logs("IMP", "cp_nid=1001") == 1 && events.isNotEmpty() }
        assertEquals("Welcome to the gate", shown(1001)!!.extras.getString(Notification.EXTRA_TITLE))
        // One user-info request, made for the condition notice.
        assertEquals(1, WebApiServer.received("getuserinfo").size)
        // The only event is the refusal of notice 1002; a tag notification sends no geo broadcast.
        assertEquals(listOf("error:FREQUENCY_PER_DAY:1002"), events)

        // The PendingIntent's saved Intent is the one a tap would deliver.
        val tap = shadowOf(shown(1001)!!.contentIntent).savedIntent
        // The service is run with that Intent by hand, since Robolectric does not fire
        // PendingIntents on its own.
        Robolectric.buildService(PPNotificationService::class.java, tap).create().startCommand(0, 1)
        // The service's ACTION_VIEW start is recorded by the shadow application rather than
        // launched.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1:8089/pages/about.html", opened.dataString)
        // The click log is stored off the main path, so it is awaited.
        waitFor { logs("CLICK", "cp_nid=1001") == 1 }
    }

    // A serverPush message, as Firebase delivers it to the app's messaging service,
    // shows its notice; a new token (stored by the device, then handed to the service) sends the
    // user's input again, with it.
    @Test
    fun serverPushShowsItsNoticeAndANewTokenSendsTheUserAgain() {
        startApp()
        // Counts what startApp has already sent, so the later check looks only at new requests.
        val inputs = WebApiServer.received("user/input").size

        // The url is empty.
        receive(mapOf("request_type" to "serverPush", "pp2_asns_notice_id" to "2001", "title" to "Timetable change",
            "message" to "Line 81 runs every 10 minutes today", "url" to ""))
        waitFor { shown(2001) != null }
        assertEquals("Timetable change", shown(2001)!!.extras.getString(Notification.EXTRA_TITLE))

        // The new token is stored first, because the user input sent after onNewToken is expected
        // to carry it.
        FcmDevice.register("token-2")
        Robolectric.buildService(PPSDKFirebaseMessagingService::class.java).create().get().onNewToken("token-2")
        waitFor { WebApiServer.received("user/input").size > inputs }
        // The latest request's JSON holds the new token.
        assertTrue(WebApiServer.received("user/input").last().contains("\"device_token\":\"token-2\""))
    }

    /** The app starts as the launcher starts it, and the SDK that it starts starts geo monitoring. */
    private fun startApp() {
        // Location is turned on along with the GPS provider, so the SDK's location requests are
        // served by this shadow.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // setup runs create, start and resume, as a launcher start would.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Geo monitoring counts as started once this preference says so.
        waitFor { PermissionPreferences.isGeoareaStarted(app) }
    }

    /** The device's GPS reports a new position. */
    private fun move(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            // 10 m accuracy and both times set to now make the position read as a fresh, precise
            // GPS fix.
            accuracy = 10f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The shadow hands the position to the listeners registered with the location manager.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /** A data message from the SDK's sender, handed to the app's messaging service. */
    private fun receive(data: Map<String, String>) {
        val bundle = Bundle()
        // The SDK's sender id, so the message reads as coming from it.
        bundle.putString("from", NotificationConstants.senderId)
        // nanoTime gives every call its own message id.
        bundle.putString("google.message_id", "0:" + System.nanoTime())
        for ((key, value) in data) bundle.putString(key, value)
        // A new service per message; RemoteMessage wraps the bundle in the form Firebase delivers.
        Robolectric.buildService(PPSDKFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    /** The status-bar notification of notice noticeId (the SDK posts it as noticeId + 777777). */
    private fun shown(noticeId: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(noticeId + 777777)

    /** The stored logs of this type that hold this parameter. */
    private fun logs(type: String, parameter: String): Int =
        SendLogOperator.getSendLogDataList(app, type).orEmpty().count { it.sendLog!!.contains(parameter) }

    /** Lets the app's main looper and the SDK's threads run until the condition holds (30 s at most). */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 30 s of wall-clock time from now.
        val end = System.currentTimeMillis() + 30000
        // Each pass runs StartApp.settle once and then checks again.
        while (!condition() && System.currentTimeMillis() < end) StartApp.settle()
        // The condition is checked once more, so a timeout fails the assertion instead of
        // returning quietly.
        assertTrue(condition())
    }
}
