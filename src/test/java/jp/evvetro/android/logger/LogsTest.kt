package jp.evvetro.android.logger

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.net.Uri
import android.os.Looper
import com.google.firebase.provider.FirebaseInitProvider
import jp.evvetro.android.appconfig.LogsSharedPreferences
import jp.evvetro.android.appconfig.PermissionPreferences
import jp.evvetro.android.beacon.db.ErrorLogDataBaseOperator
import jp.evvetro.android.beacon.db.SendLogOperator
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.log.SendNetworkManager
import jp.evvetro.android.logger.database.DoTaskTimeStore
import jp.evvetro.android.logger.database.LoggingDbUtil
import jp.evvetro.android.logger.device.prefs.LogHistoryPrefs
import jp.evvetro.android.logger.task.TaskUtil
import jp.evvetro.android.schedule.PPJobService
import jp.jalvedor.android.StartApp
import jp.jalvedor.android.surface.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import stubserver.WebApiServer
import java.io.IOException
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Log sending and the logger, from the app's start with the SDK started by it. The SDK
 * keeps its managers for the life of the process, so each test has a sandbox of its own (the
 * instrumentedPackages names only tell them apart), as SdkStartTest does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogsTest {
    private lateinit var server: WebApiServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = WebApiServer.start(8089, Paths.get("stubs/data"))
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "jp.jalvedor.android.railwaymap.firebaseinitprovider")
    }

    @After
    fun tearDown() {
        server.stop()
    }

    // The logs that the SDK's start stored stay while the log server is down; the next run
    // (the network batch job, its SendLogsTask through LogSender) sends them and deletes them,
    // the error logs after the others in their own batch.
    @Test
    @Config(instrumentedPackages = ["sandbox.logs"])
    fun storedLogsAreSentAndDeleted() {
        startSdk()
        LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(IOException("disk gone")))
        // The start stores its user statistics and geo-area start logs on other threads.
        waitFor("logs stored") { SendLogOperator.getAllSendLogData(context).orEmpty().map { it.sendLogType }.containsAll(listOf("USER", "servicestart_geo")) }
        val stored = SendLogOperator.getAllSendLogData(context)!!.size
        val errors = ErrorLogDataBaseOperator.getAllSendErrorLogDataList(context)!!.size

        server.stop()
        assertEquals("REQUEST_NG", SendNetworkManager.getOrCreate(context).sendLogs(null))
        assertEquals(stored, SendLogOperator.getAllSendLogData(context)!!.size)
        assertEquals(errors, ErrorLogDataBaseOperator.getAllSendErrorLogDataList(context)!!.size)

        server = WebApiServer.start(8089, Paths.get("stubs/data"))
        val job = context.getSystemService(JobScheduler::class.java)!!.getPendingJob(3585)!!
        Robolectric.setupService(PPJobService::class.java)
                .onStartJob(JobParameters(null, null, 3585, job.extras, null, null, 0, false, false, false, null, null, null))
        waitFor("logs sent") { lines().any { it.getQueryParameter("cp_type") == "error" } }
        val types = lines().map { it.getQueryParameter("cp_type") }
        assertEquals(stored + errors, types.size)
        assertEquals(List(errors) { "error" }, types.takeLast(errors))
        assertTrue(WebApiServer.received("ppm2_log").last { it.contains("disk") }.contains("cp_type=error"))
        assertTrue(SendLogOperator.getAllSendLogData(context).isNullOrEmpty())
        assertTrue(ErrorLogDataBaseOperator.getAllSendErrorLogDataList(context).isNullOrEmpty())
    }

    // Error logs wait for the error send interval (a day, less 5 minutes) after their last batch,
    // while the other logs go at once.
    @Test
    @Config(instrumentedPackages = ["sandbox.logs.errors"])
    fun errorLogsWaitForTheirInterval() {
        LogCreateHandler.createErrorLog(context, ExceptionConverter.fromThrowable(IOException("disk gone")))
        LogCreateHandler.createClickLog(context, "701")
        LogsSharedPreferences.setLogTypeTime(context, "ppm2_error", System.currentTimeMillis() - 1430 * 60000L)
        assertEquals("REQUEST_OK", SendNetworkManager.getOrCreate(context).sendLogs(null))
        assertEquals(listOf("call_notification"), lines().map { it.getQueryParameter("cp_type") })
        assertEquals(1, ErrorLogDataBaseOperator.getAllSendErrorLogDataList(context)!!.size)

        LogsSharedPreferences.setLogTypeTime(context, "ppm2_error", System.currentTimeMillis() - 1436 * 60000L)
        assertEquals("REQUEST_OK", SendNetworkManager.getOrCreate(context).sendLogs(null))
        assertEquals(listOf("call_notification", "error"), lines().map { it.getQueryParameter("cp_type") })
    }

    // PPLogger.start (on the SDK's start) sends PP_LOGGER_ACTION; PPLoggerReceiver runs the
    // four tasks and registers the jobs 2432/2433 and the hourly check, which registers again a
    // job whose last run is more than 8 hours old and leaves the other.
    @Test
    @Config(instrumentedPackages = ["sandbox.logger"])
    fun loggerRunsItsTasksAndKeepsItsJobs() {
        startSdk()
        fire(alarm("jp.evvetro.android.logger.action.PP_LOGGER_ACTION"))
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        waitFor("logger jobs") { scheduler.getPendingJob(2432) != null && scheduler.getPendingJob(2433) != null }
        waitFor("task times") { DoTaskTimeStore.getDoTaskTimes(context, "do_task_time").size == 4 }
        assertEquals(setOf("vl_user", "vl_area", "delete_cache_log", "send_log_task"),
                DoTaskTimeStore.getDoTaskTimes(context, "do_task_time").keys)

        val network = scheduler.getPendingJob(2432)
        val other = scheduler.getPendingJob(2433)
        val prefs = LogHistoryPrefs(context)
        prefs.setJobStartDate("do_task_network_job", System.currentTimeMillis() - 9 * 3600000L)
        prefs.setJobStartDate("do_task_not_network_job", System.currentTimeMillis() - 3600000L)
        val check = alarm("jp.evvetro.android.logger.action.PP_LOGGER_ACTION") { it.getBooleanExtra("job_check_alarm", false) }
        fire(check)
        waitFor("network job registered again") { scheduler.getPendingJob(2432).let { it != null && it !== network } }
        assertSame(other, scheduler.getPendingJob(2433))
    }

    // A task runs again only once its interval (minutes) has passed since its stored last run:
    // send_log_task (1440) run 1439 minutes ago is skipped by the network job, 1441 minutes ago
    // it runs and posts the logger's stored logs.
    @Test
    @Config(instrumentedPackages = ["sandbox.logger.interval"])
    fun loggerTaskRunsOnlyOnceItsIntervalHasPassed() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val lastRun = format.format(Date(System.currentTimeMillis() - 1439 * 60000L))
        DoTaskTimeStore.setDoTaskTime(context, "do_task_time", "send_log_task", lastRun)
        LoggingDbUtil.insertLog(context, "?cp_type=logger_test")
        Thread.sleep(1100)
        TaskUtil.doScheduleTaskJob(context, true)
        assertEquals(lastRun, DoTaskTimeStore.getDoTaskTimes(context, "do_task_time")["send_log_task"])

        DoTaskTimeStore.setDoTaskTime(context, "do_task_time", "send_log_task",
                format.format(Date(System.currentTimeMillis() - 1441 * 60000L)))
        TaskUtil.doScheduleTaskJob(context, true)
        assertNotEquals(lastRun, DoTaskTimeStore.getDoTaskTimes(context, "do_task_time")["send_log_task"])
        assertEquals(listOf("cp_type=logger_test"), WebApiServer.received("ppm2_log"))
    }

    // The app starts with its permissions granted and starts the SDK (gettoken at the server).
    private fun startSdk() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StartApp.settle()
        waitFor("SDK started") { PermissionPreferences.isServiceStarted(context) }
    }

    private fun lines(): List<Uri> = WebApiServer.received("ppm2_log").map { Uri.parse("http://log/?$it") }

        private fun alarm(action: String, extra: (android.content.Intent) -> Boolean = { true }): ShadowAlarmManager.ScheduledAlarm {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        return alarms.lastOrNull { shadowOf(it.operation).savedIntent.let { i -> i.action == action && extra(i) } }
                ?: throw AssertionError("no alarm $action among " + alarms.map { shadowOf(it.operation).savedIntent.action })
    }

    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        shadowOf(context.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
