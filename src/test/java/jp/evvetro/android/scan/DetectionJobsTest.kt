/*
 * Runs the app with Robolectric's Bluetooth LE scanner, Wi-Fi manager and alarm manager, and
 * checks beacon and Wi-Fi arrivals and departures, their tag sessions and the logs the SDK stores.
 * setUp starts the local web API server, grants permissions, turns BLE on and registers a
 * PPSdkApiReceiver subclass that records each callback as a string in events. Some tests go
 * through MainActivity. Others call BeaconVisitSender, BeaconArriveSession or SessionManager
 * directly to drive the session rules. Wi-Fi detection runs only while withWifiDetection, or the
 * permission check, holds SDK_INT at 25, and it is put back afterwards.
 */
package jp.evvetro.android.scan

import android.Manifest
import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.provider.FirebaseInitProvider
import jp.evvetro.android.FcmDevice
import jp.evvetro.android.PPAppleiBeacon
import jp.evvetro.android.PPSDKManager
import jp.evvetro.android.PPWifiTagVisit
import jp.evvetro.android.PPWifiVisit
import jp.evvetro.android.PPiBeaconTag
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.beacon.db.BeaconDbOperator
import jp.evvetro.android.beacon.db.SendLogOperator
import jp.evvetro.android.beacon.db.WifiDataRepository
import jp.evvetro.android.beacon.session.BeaconArriveSession
import jp.evvetro.android.data.entity.BeaconData
import jp.evvetro.android.data.entity.BeaconTag
import jp.evvetro.android.data.entity.WifiDataEntity
import jp.evvetro.android.session.SessionAction
import jp.evvetro.android.session.SessionManager
import jp.evvetro.android.session.SessionType
import jp.evvetro.android.tasks.BeaconSessionBaseManager
import jp.evvetro.android.tasks.BeaconVisitSender
import jp.evvetro.android.tasks.PPSdkApiReceiver
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.wifi.service.PPWifiScanService
import jp.jalvedor.android.StartApp
import jp.jalvedor.android.surface.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import stubserver.WebApiServer
import java.nio.file.Paths
import java.util.Base64
import java.util.Date
import android.net.wifi.ScanResult as WifiScanResult

/**
 * Beacons and Wi-Fi from the app's start: the SDK that MainActivity starts detects what
 * Robolectric's Bluetooth LE scanner and Wi-Fi manager report, against the lists of the stand-in
 * bucket (stubs/data/sdk).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetectionJobsTest {

    /**
     * Started fresh in every setUp and stopped in tearDown.
     */
    private lateinit var server: WebApiServer
    private val app: Context = RuntimeEnvironment.getApplication()

    /** What the SDK's broadcasts brought to a PPSdkApiReceiver, as "event:id". */
    private val events = ArrayList<String>()
    /**
     * Keeps the visits themselves, so the arrive and depart session ids can be compared.
     */
    private val beaconVisits = ArrayList<PPiBeaconVisit>()

    /**
     * Each callback appends "event:id"; for example onBeaconTagArrive for tag 201 gives "tag
     * arrive:201". The !! make a null visit throw.
     */
    private val receiver = object : PPSdkApiReceiver() {
        override fun onBeaconArrive(context: Context, visit: PPiBeaconVisit) { beaconVisits.add(visit); events.add("arrive:" + visit.getPPiBeacon().beaconID) }
        override fun onBeaconDepart(context: Context, visit: PPiBeaconVisit) { beaconVisits.add(visit); events.add("depart:" + visit.getPPiBeacon().beaconID) }
        override fun onBeaconTagArrive(context: Context, visit: PPiBeaconTagVisit?) { events.add("tag arrive:" + visit!!.getPPiBeaconTag().tagId) }
        override fun onBeaconTagDepart(context: Context, visit: PPiBeaconTagVisit) { events.add("tag depart:" + visit.getPPiBeaconTag().tagId) }
        override fun onWifiArrive(context: Context, visit: PPWifiVisit) { events.add("wifi arrive:" + visit.getPpWifi().bssid) }
        override fun onWifiDepart(context: Context, visit: PPWifiVisit) { events.add("wifi depart:" + visit.getPpWifi().bssid) }
        override fun onWifiTagArrive(context: Context, visit: PPWifiTagVisit?) { events.add("wifi tag arrive:" + visit!!.getPpWifiTag().tagId) }
    }

    @Before
    fun setUp() {
        // Port 8089, as the served lists expect.
        server = WebApiServer.start(8089, Paths.get("stubs/data"))
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "jp.jalvedor.android.railwaymap.firebaseinitprovider")
        // The same Firebase set-up the app has at launch, done before MainActivity starts.
        FcmDevice.register()
        // The user has granted the permissions the SDK asks for; the device has BLE, on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        // The device reports the BLE feature and an enabled adapter, so beacon detection has a
        // working scanner to use.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val filter = IntentFilter()
        // One filter for the four actions the receiver handles, such as jp.evvetro.android.BEACON.
        for (action in listOf("BEACON", "BEACON_TAG", "WIFI", "WIFI_TAG")) filter.addAction("jp.evvetro.android.$action")
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        // Frees the port for the next setUp.
        server.stop()
    }

    // The SDK that the app starts starts beacon detection; the listed iBeacon's advertisement
    // arrives (visit and its tag broadcast, arrive logs stored), the unlisted one of the same uuid
    // starts nothing; with no more advertisements, the depart alarm (once the 60 s depart decision
    // time has passed) ends the beacon's and its tag's sessions.
    @Test
    @Config(instrumentedPackages = ["sandbox.beacon"])
    fun knownBeaconArrivesAndTheDepartAlarmEndsItsSession() {
        // Beacon ids take the form uuid_major_minor, here with major 810 and minor 3.
        val gate = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0_810_3"
        // Both advertisements are added before the app starts, so they are present for its first
        // scan.
        advertise(iBeacon("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 810, 3), -60)
        // Same uuid, but minor 99 is not in the list.
        advertise(iBeacon("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 810, 99), -60)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { events.contains("tag arrive:201") }

        // An exact list, so any arrive for minor 99 would fail it.
        assertEquals(listOf("arrive:$gate", "tag arrive:201"), events)
        // One arrive log each for the beacon and for its tag.
        assertEquals(1, SendLogOperator.getSendLogDataList(app, "arrive_ibeacon_proximity")!!.size)
        assertEquals(1, SendLogOperator.getSendLogDataList(app, "arrive_ibeacon_tag_proximity")!!.size)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single fails unless exactly one scheduled alarm's PendingIntent carries the
        // beacon_depart_alarm action.
        val departAlarm = alarms.scheduledAlarms.single { it.operation?.let { op -> shadowOf(op).savedIntent.action } == "beacon_depart_alarm" }

        // A real 61-second wait, one second past the 60 s depart decision time, before the alarm
        // fires.
        Thread.sleep(61000)
        // fireAlarm sends the alarm's PendingIntent now instead of at its set time.
        alarms.fireAlarm(departAlarm)
        // The tag depart is the last broadcast of this round, so waiting on it covers the beacon's
        // depart too.
        waitFor { events.contains("tag depart:201") }

        assertEquals(listOf("arrive:$gate", "tag arrive:201", "depart:$gate", "tag depart:201"), events)
        // The beacon's arrive and depart share one session id.
        assertEquals(beaconVisits[0].getBeaconSessionID(), beaconVisits[1].getBeaconSessionID())
        assertEquals(1, SendLogOperator.getSendLogDataList(app, "depart_ibeacon_proximity")!!.size)
        // Every session has ended, so no further depart alarm is set.
        assertTrue(alarms.scheduledAlarms.none { it.operation?.let { op -> shadowOf(op).savedIntent.action } == "beacon_depart_alarm" })
    }

    // A listed PP beacon: no local decryption scheme, so the SDK sends its packet (the 20 payload
    // bytes) to ppbeaconauth, whose answer (the beacon's product number) starts its session; a PP
    // beacon that the list lacks is not sent and starts nothing.
    @Test
    @Config(instrumentedPackages = ["sandbox.beacon.pp"])
    fun listedPPBeaconIsIdentifiedByTheServer() {
        // Keys 8100030A1B2C (listed) and 8100990A1B2C (not listed) differ in one byte.
        advertise(ppBeacon("8100030A1B2C"), -60)
        advertise(ppBeacon("8100990A1B2C"), -60)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { events.contains("tag arrive:201") }

        // The server's answer names the beacon PP81000301.
        assertEquals(listOf("arrive:PP81000301", "tag arrive:201"), events)
        // The packet is bytes 11 to 30 of the advertisement: 3 + 4 + 4 = 11 bytes come before the
        // key, then the 6 key bytes and 14 zero bytes make 20.
        val packet = Base64.getEncoder().encodeToString(ppBeacon("8100030A1B2C").copyOfRange(11, 31))
        // One request only, since the unlisted beacon is never sent.
        assertEquals(1, WebApiServer.received("ppbeaconauth").size)
        assertTrue(WebApiServer.received("ppbeaconauth")[0].contains(packet))
        assertEquals(1, SendLogOperator.getSendLogDataList(app, "arrive_ppbeacon_proximity")!!.size)
        assertEquals(1, SendLogOperator.getSendLogDataList(app, "arrive_ppbeacon_tag_proximity")!!.size)
    }

    // A tag session of three beacons whose depart check finds two of them departed goes on with
    // the third alone, and no tag depart is broadcast; the third's depart then ends the tag.
    @Test
    @Config(instrumentedPackages = ["sandbox.beacon.tags"])
    fun aTagSessionKeepsTheBeaconsNotYetDeparted() {
        val uuid = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"
        // The ids uuid_1_1, uuid_1_2 and uuid_1_3.
        val ids = (1..3).map { "${uuid}_1_$it" }
        // Three listed beacons of major 1, each carrying tag 201.
        BeaconDbOperator.registerBeaconData(app, (1..3).map { n ->
            BeaconData().apply {
                beaconUuid = uuid; major = 1; minor = n; beaconName = "B$n"
                tags = listOf(BeaconTag().apply { beaconDataId = ids[n - 1]; beaconTagId = "201"; beaconTagName = "ticket gate"; beaconKind = "i" })
            }
        })
        // One tag session for 201 holding all three ids comma-joined, with the session id
        // tag-session.
        BeaconArriveSession.addNewSessionInfo(app, "201", ids.joinToString(","), "tag-session", Date())
        // A depart visit of beacon n with its own session id, sn.
        fun depart(n: Int) = PPiBeaconVisit(PPAppleiBeacon(uuid, 1, n, "B$n", null), 0, Date(), Date(), 0, "s$n",
            PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART)

        // Two of the three members leave in one call.
        BeaconVisitSender.processExpiredVisits(app, listOf(depart(1), depart(2)))
        // settle lets any broadcast arrive before events is checked.
        StartApp.settle()
        val sessions = BeaconSessionBaseManager.loadBeaconTagSessions(app)
        // The session remains and holds only the third id.
        assertEquals(listOf(ids[2]), sessions.map { BeaconSessionBaseManager.parseBeaconTagSession(it).sessionBeaconIds })
        // No tag depart while a member is left.
        assertTrue(events.isEmpty())

        // The last member departs.
        BeaconVisitSender.processExpiredVisits(app, listOf(depart(3)))
        StartApp.settle()
        // No tag session is left, and exactly one tag depart was sent.
        assertTrue(BeaconSessionBaseManager.loadBeaconTagSessions(app).isEmpty())
        assertEquals(listOf("tag depart:201"), events)
    }

    // A beacon sighted with the tag of a session joins its members, also when its id begins
    // another member's (…_1_2 beside …_1_23).
    @Test
    @Config(instrumentedPackages = ["sandbox.beacon.members"])
    fun aSightedBeaconJoinsItsTagSession() {
        val uuid = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"
        // A session whose only member is uuid_1_23.
        BeaconArriveSession.addNewSessionInfo(app, "201", "${uuid}_1_23", "tag-session", Date())
        val tag = PPiBeaconTag("201", "ticket gate", "i")
        // A sighting of uuid_1_2 that carries tag 201, passed through onVisitExited.
        BeaconVisitSender.onVisitExited(app, "${uuid}_1_2", PPiBeaconVisit(PPAppleiBeacon(uuid, 1, 2, "B2", listOf(tag)),
            0, Date(), Date(), 0, "s2", PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING))
        StartApp.settle()
        val sessions = BeaconSessionBaseManager.loadBeaconTagSessions(app)
        // Expected: the new id appended after a comma, even though uuid_1_2 is a prefix of
        // uuid_1_23.
        assertEquals(listOf("${uuid}_1_23,${uuid}_1_2"), sessions.map { BeaconSessionBaseManager.parseBeaconTagSession(it).sessionBeaconIds })
    }

    // Wi-Fi sessions: two access points share the tag 401; one leaves, the app restarts (a new
    // manager loads the stored sessions), the other leaves, and the tag's session ends with it.
    @Test
    @Config(instrumentedPackages = ["sandbox.wifi.sessions"])
    fun aSharedTagSessionEndsWithItsLastAccessPointAfterARestart() {
        // A Wi-Fi session keyed by BSSID, carrying tag 401.
        fun ap(key: String) = SessionManager.Session(SessionType.WIFI, key, listOf("401"))
        val before = SessionManager()
        // Both access points arrive, and tag 401 gets a session.
        before.updateSessionStatus(app, listOf(ap("02:00:81:00:03:01"), ap("02:00:81:00:03:02")))
        // The first access point leaves; the tag still has the second.
        before.departSessions(app, listOf(ap("02:00:81:00:03:01")))

        // A new SessionManager sees only the stored sessions, as after a restart; !! requires
        // departSessions to return a list.
        val departs = SessionManager().departSessions(app, listOf(ap("02:00:81:00:03:02")))!!
        // The access point's session and tag 401's session both depart, in that order.
        assertEquals(listOf("02:00:81:00:03:02", "401"), departs.map { it.session!!.key })
        assertTrue(departs.all { it.action == SessionAction.DEPART })
    }

    // On a device below Android 8.0 (the SDK runs Wi-Fi detection only there), startWifiDetection
    // starts the scan service; a scan holding the listed BSSID arrives (visit, its tag, logs).
    @Test
    @Config(instrumentedPackages = ["sandbox.wifi"])
    fun listedWifiArrives() {
        withWifiDetection {
            // A scan result whose BSSID is in the Wi-Fi list.
            val wifi = WifiScanResult().apply { BSSID = "02:00:81:00:03:01"; SSID = "Station810003-Free"; level = -50 }
            shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(wifi))
            // The service is built from the first recorded start Intent, because Robolectric
            // records startService without running the service.
            Robolectric.buildService(PPWifiScanService::class.java, scanServiceStarts()[0]).create().startCommand(0, 1)
            waitFor { events.contains("wifi tag arrive:401") }
        }

        assertTrue(PermissionPreferences.isWifiStarted(app))
        // Only Wi-Fi events are compared; the filter leaves out any beacon events from the app's
        // start.
        assertEquals(listOf("wifi arrive:02:00:81:00:03:01", "wifi tag arrive:401"), events.filter { it.startsWith("wifi") })
        assertEquals(1, SendLogOperator.getSendLogDataList(app, "arrive_wifi")!!.size)
        assertEquals(1, SendLogOperator.getSendLogDataList(app, "arrive_wifi_tag")!!.size)
    }

    // After a restart, the kept session of a listed Wi-Fi that has no tag departs at the first
    // scan that lacks it (its visit and log).
    @Test
    @Config(instrumentedPackages = ["sandbox.wifi.restored"])
    fun aRestoredSessionOfAnUntaggedWifiDeparts() {
        withWifiDetection {
            // Wi-Fi 503 is listed with an empty tag list.
            WifiDataRepository.registerWifiData(app, listOf(WifiDataEntity().apply {
                wifiId = "503"; wifiUuid = "wf-810005"; bssid = "02:00:81:00:05:01"; wifiName = "Station810005-Free"
                latitude = "35.690"; longitude = "139.700"; visibility = 1; tags = ArrayList()
            }))
            // A kept session for 503 with no tags, set through the shared instance, as a restart
            // would find it.
            SessionManager.getInstance().updateSessionStatus(app, listOf(SessionManager.Session(SessionType.WIFI, "503", null)))
            // No scan results are set here, so this scan lacks 02:00:81:00:05:01.
            Robolectric.buildService(PPWifiScanService::class.java, scanServiceStarts()[0]).create().startCommand(0, 1)
            waitFor { events.contains("wifi depart:02:00:81:00:05:01") }
        }

        // One depart log for the restored session.
        assertEquals(1, SendLogOperator.getSendLogDataList(app, "depart_wifi")!!.size)
    }

    // Starts the app, then the SDK's Wi-Fi detection on a device below Android 8.0 (the SDK runs it
    // only there); [scan] runs once the device runs the scan service that the SDK started.
    private fun withWifiDetection(scan: () -> Unit) {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits for the SDK's own start before granting the Wi-Fi permissions and changing
        // SDK_INT.
        waitFor { PermissionPreferences.isServiceStarted(app) }
        // Granted only here, so the Wi-Fi permissions exist only in the tests that go through
        // withWifiDetection.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE)
        val sdk = Build.VERSION.SDK_INT
        // 25 is below Android 8.0 (API 26), the only range in which the SDK runs Wi-Fi detection.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            PPSDKManager.startWifiDetection(app)
            // The scan service's start is recorded asynchronously, so it is awaited before scan
            // runs.
            waitFor { scanServiceStarts().isNotEmpty() }
            scan()
        } finally {
            // Restored in finally, so a failed wait does not leave SDK_INT at 25 for later tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    // Without the Wi-Fi state permission: the SDK's controller reports it as it does (its log
    // line) and starts nothing: no list, no scan service, detection stays off.
    @Test
    @Config(instrumentedPackages = ["sandbox.wifi.denied"])
    fun wifiDetectionWithoutItsPermissionsDoesNotStart() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { PermissionPreferences.isServiceStarted(app) }
        // The app's manifest lacks the Wi-Fi state permission (Robolectric grants every one it has).
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // The indices of every requested permission except ACCESS_WIFI_STATE.
        val kept = info.requestedPermissions!!.indices.filter { info.requestedPermissions!![it] != Manifest.permission.ACCESS_WIFI_STATE }
        // The flags are rebuilt from the same indices before the permissions are, which keeps the
        // two arrays aligned.
        info.requestedPermissionsFlags = kept.map { info.requestedPermissionsFlags!![it] }.toIntArray()
        info.requestedPermissions = kept.map { info.requestedPermissions!![it] }.toTypedArray()
        // Without this, the line checked below would not be written.
        LogUtil.initialize(app) // the SDK's log output, as its develop flag turns it on
        val sdk = Build.VERSION.SDK_INT
        // The same version change as in withWifiDetection, so the permission check is what stops
        // the start.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            PPSDKManager.startWifiDetection(app)
            // One settle runs the start attempt.
            StartApp.settle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        // The exact line the controller writes under tag PPSDK, matched as a substring.
        assertTrue(ShadowLog.getLogsForTag("PPSDK").any { it.msg.contains("[startWifiDetectionControl] 設定パーミッションのため起動開始を停止") })
        // No scan service was started.
        assertTrue(scanServiceStarts().isEmpty())
        assertFalse(PermissionPreferences.isWifiStarted(app))
    }

    /**
     * Only starts of PPWifiScanService, matched by class name, in the order recorded.
     */
    private fun scanServiceStarts(): List<Intent> = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices
        .filter { it.component?.className == PPWifiScanService::class.java.name }

    /** Robolectric's scanner reports this advertisement to scans whose filters match it. */
    private fun advertise(record: ByteArray, rssi: Int) {
        // The LE scanner of the adapter that setUp turned on.
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // Every result uses one fixed device address and timestamp 0.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0L))
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data 02 15 uuid major minor power. */
    private fun iBeacon(uuid: String, major: Int, minor: Int): ByteArray {
        // For example, major 810 and minor 3 give 032A and 0003; with the 32 uuid digits the
        // string holds 60 hex digits, which is 30 bytes.
        val hex = "0201061AFF4C000215" + uuid.replace("-", "") + "%04X%04X".format(major, minor) + "C5"
        // Each pair of hex digits becomes one byte.
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** A PP beacon advertisement: flags, battery service 0x180F and its service data, the payload led by the key. */
    private fun ppBeacon(key: String): ByteArray {
        // 3 + 4 + 4 bytes come first, then the 6-byte key and 14 zero bytes, for 31 bytes in all.
        val hex = "020106" + "03030F18" + "17160F18" + key + "00".repeat(14)
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** Lets the app's main looper and the SDK's threads run until the condition holds (30 s at most). */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 30 s of wall-clock time from now.
        val end = System.currentTimeMillis() + 30000
        // Each pass runs StartApp.settle once and then checks again.
        while (!condition() && System.currentTimeMillis() < end) StartApp.settle()
        // The condition is checked once more, so a timeout fails the assertion.
        assertTrue(condition())
    }
}
