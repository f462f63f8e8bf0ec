package jp.evvetro.android.log

import android.content.Context
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.beacon.db.ErrorLogDataBaseOperator
import jp.evvetro.android.error.exception.PpException
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.SdkInfo

/**
 * Builds the SDK's logs (log/\*Entity) and stores them until SendLogsTask sends them.
 */
object LogCreateHandler {

    /** Callers reach the handler as LogCreateHandler.instance. */
    val instance get() = this

    /** At most this many different error logs wait in error_log_data; the oldest goes first. */
    private const val MAX_ERROR_LOG_COUNT = 100

    /**
     * Stores an error log (type ppm2_error) unless app_config turned error logs off (or no
     * context is at hand). additionalMsg is added to the message on a line of its own. An error
     * whose message is already stored only raises that log's duplicate count.
     */
    fun createErrorLog(context: Context?, exception: PpException, additionalMsg: String? = null) {
        try {
            if (context == null || !AppConfigPreferences.isPpm2Error(context)) {
                return
            }
            val log = if (additionalMsg == null) ErrorLogEntity(context, exception)
                    else ErrorLogEntity(context, exception, additionalMsg)
            val row = jp.evvetro.android.data.entity.ErrorLogEntity()
            row.sdkVersion = SdkInfo.getPlatformVersion()
            row.random = log.getRandomValue()
            row.appKey = log.getAppAuthKey()
            row.ppUuid = log.getCkpValue()
            row.packageName = log.appName
            row.logCreateTime = log.getTime()
            row.logCreateDate = log.getDate()
            row.sdkVersionCode = log.getCpId()
            row.locationState = log.getLocationPermission()
            row.sdkPushState = log.getPushPermission()
            row.bluetoothState = log.getBluetoothState()
            row.wifiState = log.getWifiState()
            row.networkState = log.getNetworkState()
            row.sdkStarted = log.getSdkStarted()
            row.beaconStarted = log.getBeaconStarted()
            row.geoStarted = log.getGeoAreaStarted()
            row.wifiStarted = log.getWifiStarted()
            row.totalStorage = log.getTotalStorage()
            row.freeStorage = log.getFreeStorage()
            row.stackTrace = log.getStackTrace()
            row.errorCode = log.getErrorCode()
            row.errorName = log.getErrorName()
            row.errorMessage = log.getErrorMessage()

            val sameId = ErrorLogDataBaseOperator.getSameErrorLogId(context, row.errorMessage ?: "")
            if (sameId != -1) {
                ErrorLogDataBaseOperator.updateErrorLogDataDuplicateCount(context, sameId)
                return
            }
            if (ErrorLogDataBaseOperator.getErrorLogCount(context) >= MAX_ERROR_LOG_COUNT) {
                ErrorLogDataBaseOperator.deleteOldestErrorLog(context)
            }
            ErrorLogDataBaseOperator.registerErrorLogData(context, row)
        } catch (e: Exception) {
            LogUtil.logException("[PPLogCreateHandler][createErrorLog] : " + e.message, e)
        }
    }
}
