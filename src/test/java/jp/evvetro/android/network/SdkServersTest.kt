package jp.evvetro.android.network

import android.content.Context
import jp.evvetro.android.beacon.db.BeaconDataBaseOperator
import jp.evvetro.android.beacon.db.S3ListDataBaseOperator
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.data.entity.SendLogData
import jp.evvetro.android.log.LogSender
import jp.evvetro.android.request.AppAuthRequest
import jp.evvetro.android.request.BeaconListRequest
import jp.evvetro.android.request.S3ListDataRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.WebApiServer
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class SdkServersTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: WebApiServer

    @Before
    fun setUp() {
        server = WebApiServer.start(8089, Paths.get("stubs/data"))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    // The SDK's requests go to the servers that the app's manifest names: gettoken's temporary
    // credentials sign the S3 list and a list object, which land in the SDK's databases, and the
    // log lines sent reach the log endpoint.
    @Test
    fun requestsReachTheServersTheManifestNames() {
        val key = "rm7a1f0c93e4b2d5"
        PPSDKConfig.getInstance(context).setAuthKey(key)
        assertTrue(AppAuthRequest(context).isRequestSucceeded())

        val list = S3ListDataRequest(context)
        list.setS3ListUrl(NetworkParamsEditor.getS3ListUrl(key, null))
        assertTrue(list.fetchS3List(true))
        val keys = S3ListDataBaseOperator.getAll(context)!!.map { it.s3Key }
        assertTrue(keys.toString(), keys.contains("manager_v2/app_key/$key/beacon/ppbeacon_list.json.gz"))
        assertTrue(BeaconListRequest(context).startApiRequest())
        assertEquals("Kiosk 810003", BeaconDataBaseOperator.getBeaconData(context, "PP81000301")!!.name)
        assertEquals(2, WebApiServer.received("s3").count { it.startsWith("GET ") })

        val log = SendLogData().apply { id = 1; sendLog = "?ver=1&cp_type=location" }
        LogSender.sendLogList(context, listOf(log), null)
        assertEquals(listOf("ver=1&cp_type=location"), WebApiServer.received("ppm2_log"))
    }
}
