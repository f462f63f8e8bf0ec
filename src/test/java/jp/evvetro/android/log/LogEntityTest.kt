package jp.evvetro.android.log

import android.content.Context
import android.net.Uri
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.beacon.db.ErrorLogDataBaseOperator
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.error.exception.ExceptionConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class LogEntityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun query(log: String): Uri = Uri.parse("https://log.example/$log")

    // A log line is "?"-led query text: the common part (version, app key, device id, app, time)
    // then the entity's own fields; a dwell of "0" is left out.
    @Test
    fun proximityLogQuery() {
        CommonSharedPreferences.setCommonData(context, "app_auth_key", "APPKEY1")
        val line = BeaconProximityEntity(context, "PP-0001", "session-1", "-61", "20240501101010",
                "20240501101510", "0", "arrive", "80").buildUrl()
        assertTrue(line, line.startsWith("?ver="))
        val q = query(line)
        assertEquals("APPKEY1", q.getQueryParameter("app_key"))
        assertEquals(PPSDKConfig.getInstance(context).getUuid(), q.getQueryParameter("ckp"))
        assertEquals(context.packageName, q.getQueryParameter("cp_app"))
        assertEquals("ppbeacon_proximity", q.getQueryParameter("cp_type"))
        assertEquals("PP-0001", q.getQueryParameter("cp_id"))
        assertEquals("arrive", q.getQueryParameter("cp_proximity"))
        assertNull(q.getQueryParameter("cp_dwell"))
    }

    // An error log is kept once per message and sent with how often it came again.
    @Test
    fun errorLogsCountRepeats() {
        val error = ExceptionConverter.fromThrowable(IOException("socket closed (x=1&y=2)"))
        LogCreateHandler.createErrorLog(context, error)
        LogCreateHandler.createErrorLog(context, error)
        val logs = ErrorLogDataBaseOperator.getAllSendErrorLogDataList(context)!!
        assertEquals(1, logs.size)
        val q = query(logs[0].sendLog!!)
        assertEquals("error", q.getQueryParameter("cp_type"))
        assertEquals("ppm2_error", q.getQueryParameter("cp_act"))
        assertEquals("7900", q.getQueryParameter("error_code"))
        assertEquals("socket closed (x=1&y=2)", q.getQueryParameter("error_message"))
        assertEquals("1", q.getQueryParameter("duplicate_count"))
        assertFalse(q.getQueryParameter("stack_trace")!!.isEmpty())
    }
}
