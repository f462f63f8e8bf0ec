package jp.evvetro.android.logger.task

import jp.evvetro.android.log.LocationHistoryLogEntity
import jp.evvetro.android.logger.LocationParamStore
import jp.evvetro.android.logger.database.LoggingDbUtil
import jp.evvetro.android.logger.location.LocationController
import jp.evvetro.android.util.MeshCode
import jp.evvetro.android.util.PackageUtil

/**
 * vl_area: asks for a GPS fix (LocationController keeps it in LocationParamStore) and stores the
 * fixes kept since the last run as one area log: their mesh codes ("loc", 3rd level, joined by
 * "|") and the fixes themselves ("point").
 */
internal class FetchMeshTask : BaseTask() {
    override fun execute(): Boolean {
        LocationController.getInstance(context).startGpsOperatorProcess()
        val points = LocationParamStore.popLocationParam(context) ?: return true
        val meshes = points.split("|").mapNotNull { point ->
            val values = point.split("_")
            val latitude = values.getOrNull(0)?.toDoubleOrNull()
            val longitude = values.getOrNull(1)?.toDoubleOrNull()
            if (latitude == null || longitude == null) null else MeshCode.toMeshCodes(latitude, longitude)[2]
        }
        val log = LocationHistoryLogEntity(context, meshes.joinToString("|"), points, PackageUtil.timeZoneOffset)
        LoggingDbUtil.insertLog(context, log.buildUrl())
        return true
    }
}
