package jp.evvetro.android.beacon.db

import android.content.Context
import android.location.Location
import jp.evvetro.android.data.entity.BeaconData
import jp.evvetro.android.data.entity.BeaconDataEntity
import jp.evvetro.android.data.entity.BeaconTag
import jp.evvetro.android.data.entity.GeoAreaDataEntity
import jp.evvetro.android.data.entity.GeoAreaEntity
import jp.evvetro.android.data.entity.GeoAreaTag
import jp.evvetro.android.data.entity.S3Content
import jp.evvetro.android.data.entity.SendLogData
import jp.evvetro.android.database.S3ListDbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Each test uses its own database files, as the helpers are kept for the process.
@RunWith(RobolectricTestRunner::class)
class DatabaseOperatorsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun tag(owner: String, id: String, kind: String) = BeaconTag().apply {
        beaconDataId = owner; beaconTagId = id; beaconTagName = "name of $id"; beaconKind = kind
    }

    // Both beacon lists come back with their tags and their exact coordinates.
    @Test
    fun beaconListsRoundTrip() {
        val iBeacon = BeaconData().apply {
            beaconUuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0"; major = 1; minor = 2; beaconName = "Gate"
            latitude = 35.681236; longitude = 139.767125; beaconProperty = "{}"
            tags = listOf(tag("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0_1_2", "t1", "i"))
        }
        assertTrue(BeaconDbOperator.registerBeaconData(context, listOf(iBeacon)))
        val found = BeaconDbOperator.getBeaconData(context, "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "1", "2")!!
        assertEquals("Gate", found.name)
        assertEquals(listOf("t1"), found.tags!!.map { it.tagId })
        assertEquals(35.681236, BeaconDbOperator.getAllBeaconData(context)!![0].latitude, 0.0)

        val ppBeacon = BeaconDataEntity().apply {
            productNo = "pp-0001"; name = "Door"; latitude = 34.702485; longitude = 135.495951; property = "{}"
            beaconKey = "key-1"; hashKey = "hash-1"; beaconDate = "2024-01-01"; serverDate = "2024-01-02"
            tags = listOf(tag("PP-0001", "t2", "p"))
        }
        assertTrue(BeaconDataBaseOperator.registerBeaconData(context, listOf(ppBeacon)))
        val byKey = BeaconDataBaseOperator.getBeaconDataListByBeaconKey(context, "key-1")!!
        assertEquals("PP-0001", byKey.productNo)
        assertEquals(135.495951, byKey.longitude, 0.0)
        assertEquals(listOf("t2"), byKey.tags.map { it.beaconTagId })
        assertTrue(BeaconDbOperator.deleteBeaconTagData(context, "p"))
        assertEquals(emptyList<BeaconTag>(), BeaconDataBaseOperator.getBeaconData(context, "PP-0001")!!.tags)
    }

    // The S3 list keeps key, time and size per file, with its row's creation time; the local
    // record per file type is found and updated by type.
    @Test
    fun s3ListRoundTrip() {
        val content = S3Content().apply {
            s3Key = "manager_v2/app_key/K/beacon/ppbeacon_list.json.gz"; fileLastModified = "2024-05-01T10:00:00.000Z"; fileSize = "1234"
        }
        assertTrue(S3ListDataBaseOperator.registerData(context, listOf(content)))
        assertEquals("1234", S3ListDataBaseOperator.getAll(context)!!.single { it.s3Key == content.s3Key }.fileSize)
        S3ListDbHelper.getOrCreate(context)!!.readableDatabase
                .rawQuery("SELECT _created, _update_class FROM s3_file_data", null).use {
                    it.moveToFirst()
                    assertTrue(it.getString(0), it.getString(0).matches(Regex("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}")))
                    assertTrue(it.getString(1).endsWith("S3ListDataDao"))
                }

        assertTrue(S3ListDataBaseOperator.registerLocal(context, "ppbeacon", content))
        val local = S3ListDataBaseOperator.getLocalByType(context, "ppbeacon")!!
        content.fileLastModified = "2024-06-01T10:00:00.000Z"
        assertTrue(S3ListDataBaseOperator.updateLocal(context, local.id, content))
        assertEquals("2024-06-01T10:00:00.000Z", S3ListDataBaseOperator.getLocalByType(context, "ppbeacon")!!.fileLastModified)
        assertNull(S3ListDataBaseOperator.getLocalByType(context, "geoarea"))
    }

    // Geo areas come back with their tags and points: circles near a place, polygons around it.
    @Test
    fun geoAreasRoundTrip() {
        fun area(id: Int, shape: Int, radius: Int) = GeoAreaEntity().apply {
            geoAreaId = id; geoAreaName = "area $id"; shapeType = shape; type = 1
            southWestLat = 35.60; southWestLon = 139.70; northEastLat = 35.70; northEastLon = 139.80
            tags = listOf(GeoAreaTag().apply { geoAreaId = id; geoAreaTagId = "g$id"; geoAreaTagName = "tag $id" })
            dataList = listOf(GeoAreaDataEntity().apply {
                geoAreaId = id; geoAreaLocationNum = 1; latitude = 35.65; longitude = 139.75; this.radius = radius
            })
        }
        assertTrue(GeoAreaDataOperator.registerGeoAreaData(context, listOf(area(501, 1, 200), area(502, 2, 0))))
        val here = Location("test").apply { latitude = 35.651; longitude = 139.751 }

        val close = GeoAreaDataOperator.getCloseGeoAreas(context, here)!!
        assertEquals(listOf(501), close.map { it.geoAreaId })
        assertEquals("g501", close[0].tags!![0].geoAreaTagId)

        val inside = GeoAreaDataOperator.getInsideGeoAreas(context, here)!!
        assertEquals(listOf(502), inside.map { it.geoAreaId })
        assertEquals("tag 502", inside[0].tags!![0].geoAreaTagName)
        assertEquals(35.65, inside[0].dataList!![0].latitude, 0.0)
    }

    // Logs waiting to be sent are found by type and by id, and leave once deleted.
    @Test
    fun sendLogsRoundTrip() {
        fun log(type: String) = SendLogData().apply { sendLog = "?cp_type=$type"; sendLogType = type }
        val arrive = SendLogOperator.registerSendLogData(context, log("arrive"))
        SendLogOperator.registerSendLogData(context, log("depart"))
        assertEquals(listOf("?cp_type=arrive"), SendLogOperator.getSendLogDataList(context, "arrive")!!.map { it.sendLog })
        assertEquals("arrive", SendLogOperator.getSendLogDataById(context, arrive)!!.sendLogType)
        assertTrue(SendLogOperator.deleteSendLogDataById(context, arrive))
        assertEquals(listOf("depart"), SendLogOperator.getAllSendLogData(context)!!.map { it.sendLogType })
    }
}
