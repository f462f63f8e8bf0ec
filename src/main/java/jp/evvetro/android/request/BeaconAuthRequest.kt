/*
 * Sends a beacon's encrypted packet for authentication and turns the server's reply into a beacon
 * record. requestAuth cuts a 20-byte slice from the packet and Base64-encodes it into a shared
 * field. Outside sandbox mode it checks access first, then calls prepare to set the URL and
 * cleanup to append the JSON body, and posts through networkManager. parseBeaconDataEntity reads
 * the reply. requestFcmAuth builds the same slice and JSON but hands them to FcmManager instead of
 * the network. The field must be set before cleanup runs, because the body reads it.
 */
package jp.evvetro.android.request

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import jp.evvetro.android.ble.scan.BeaconDataCodec
import jp.evvetro.android.data.entity.BeaconDataEntity
import jp.evvetro.android.beacon.db.BeaconDataBaseOperator
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.tasks.FcmManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import org.json.JSONException
import org.json.JSONObject

class BeaconAuthRequest(context: Context) : BaseRequest(context) {

    companion object {}

    /**
     * Base64 text of the 20-byte packet slice, set by requestAuth or requestFcmAuth and read by
     * cleanup; with NO_WRAP, 20 bytes always encode to 28 characters with one padding sign.
     */
    private var encryptedPackets: String? = null

    /**
     * Builds the request body rather than clearing anything, and appends the JSON text to
     * paramNames, which requestWithURL receives as its parameters.
     */
    override fun cleanup() {
        try {
            val json = JSONObject().apply {
                put("os", "android")
                put("app", PackageUtil.getAppPackageName(appContext))
                put("app_key", authKey)
                put("uuid", PPSDKConfig.getInstance(appContext).getUuid())
                put("encrypted_packet", encryptedPackets)
            }
            paramNames.add(json.toString())
        } catch (e: Exception) {
            LogUtil.logException("[PPPPBeaconAuthRequest][setBody] : ${e.message}", e)
        }
    }

    /**
     * Sets url only when an auth key exists; with a null key url is left as it was.
     */
    override fun prepare() {
        if (authKey == null) {
            LogUtil.logInfo("[PPPPBeaconAuthRequest][setUrl] auth key is null")
        } else {
            url = NetworkParamsEditor.getApiUrl("ppbeaconauth")
            LogUtil.logInfo("[PPPPBeaconAuthRequest][setUrl] url : $url")
        }
    }

    /**
     * Adds nothing, so the setHeader call in requestAuth does not change the request.
     */
    override fun setHeader() {}

    /**
     * Returns null when the packet is short, the access check fails, the network call throws, or
     * the reply is not a usable success.
     */
    fun requestAuth(encryptedPackets: ByteArray): BeaconDataEntity? {
        LogUtil.logInfo("[PPPPBeaconAuthRequest][S3] PP\u30d3\u30fc\u30b3\u30f3\u8a8d\u8a3c\u958b\u59cb")
        
        // The encrypted payload is the 20 bytes starting at offset 11
        if (encryptedPackets.size < 11 + 20) {
            LogUtil.logInfo("[PPPPBeaconAuthRequest][startApiRequest] packet too short length:${encryptedPackets.size}")
            return null
        }
        // Copies bytes 11 to 30; for a 31-byte packet, slice index 0 takes byte 11 and index 19
        // takes byte 30, so the length check above keeps every read in range.
        val subArray = ByteArray(20) { encryptedPackets[it + 11].toInt().toByte() }
        LogUtil.logInfo("[PPPPBeaconAuthRequest][startApiRequest] before base64Encrypt length:${subArray.size} data:${BeaconDataCodec.bytesToString(subArray)}")
        
        this.encryptedPackets = Base64.encodeToString(subArray, Base64.NO_WRAP)
        LogUtil.logInfo("[PPPPBeaconAuthRequest][startApiRequest] base64EncryptedPackets:${this.encryptedPackets!!}")

        // In non-sandbox mode the request goes on only if checkS3AccessKeyExpiration returns true
        // or a new AppAuthRequest reports success; the second is evaluated only when the first is
        // false.
        if (!AppMeta.isSandbox(appContext)) {
            if (checkS3AccessKeyExpiration() || AppAuthRequest(appContext).isRequestSucceeded()) {
                LogUtil.logInfo("[PPPPBeaconAuthRequest][startApiRequest] S3\u8a8d\u8a3c\u3059\u308b")
                setHeader()
            } else {
                return null
            }
        } else {
            LogUtil.logInfo("[PPPPBeaconAuthRequest][startApiRequest] S3\u8a8d\u8a3c\u3057\u306a\u3044")
        }

        // The URL comes first, then the body, which reads the encoded packet assigned above.
        prepare()
        cleanup()

        try {
            LogUtil.logDebug("[PPPPBeaconAuthRequest][startApiRequest] \u30b5\u30fc\u30d0\u51e6\u7406\u958b\u59cb\u3010PP\u30d3\u30fc\u30b3\u30f3\u8a8d\u8a3c\u3011 url: $url")
            // A null networkManager yields a null response, which parseBeaconDataEntity turns into
            // null.
            val response = networkManager?.requestWithURL(null, paramNames, url, null)
            LogUtil.logDebug("[PPPPBeaconAuthRequest][startApiRequest] \u30b5\u30fc\u30d0\u51e6\u7406\u7d42\u4e86\u3010PP\u30d3\u30fc\u30b3\u30f3\u8a8d\u8a3c\u3011response:$response")
            return parseBeaconDataEntity(response)
        } catch (e: Exception) {
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e))
            return null
        }
    }

    /**
     * Skips the sandbox and access checks and the HTTP call; the JSON and i go to FcmManager
     * unchanged.
     */
    fun requestFcmAuth(encryptedPackets: ByteArray, i: Int) {
        LogUtil.logInfo("[PPPPBeaconAuthRequest][FCM] PP\u30d3\u30fc\u30b3\u30f3\u8a8d\u8a3c\u958b\u59cb")
        
        if (encryptedPackets.size < 11 + 20) {
            LogUtil.logInfo("[PPPPBeaconAuthRequest][FCM] packet too short length:${encryptedPackets.size}")
            return
        }
        val subArray = ByteArray(20) { encryptedPackets[it + 11].toInt().toByte() }
        LogUtil.logInfo("[PPPPBeaconAuthRequest][FCM] before base64Encrypt length:${subArray.size} data:${BeaconDataCodec.bytesToString(subArray)}")
        
        this.encryptedPackets = Base64.encodeToString(subArray, Base64.NO_WRAP)
        LogUtil.logInfo("[PPPPBeaconAuthRequest][FCM] base64EncryptedPackets:${this.encryptedPackets!!}")

        try {
            LogUtil.logDebug("[PPPPBeaconAuthRequest][FCM] \u30b5\u30fc\u30d0\u51e6\u7406\u958b\u59cb\u3010PP\u30d3\u30fc\u30b3\u30f3\u8a8d\u8a3c\u3011")
            val json = JSONObject().apply {
                accumulate("os", "android")
                accumulate("app", PackageUtil.getAppPackageName(appContext))
                accumulate("app_key", authKey)
                accumulate("uuid", PPSDKConfig.getInstance(appContext).getUuid())
                accumulate("encrypted_packet", this@BeaconAuthRequest.encryptedPackets)
            }
            FcmManager.getManager(appContext).requestBeaconAuth(json, i)
        } catch (e: Exception) {
            LogUtil.logException("[PPPPBeaconAuthRequest][requestFCMBeaconAuth] : ${e.message}", e)
        }
    }

    fun parseBeaconDataEntity(str: String?): BeaconDataEntity? {
        var resultEntity: BeaconDataEntity? = null
        try {
            // Empty or null input gives no JSON object and an empty map, so the status code falls
            // to 0 and null is returned.
            val jSONObject = if (!TextUtils.isEmpty(str)) JSONObject(str!!) else null
            val flattenedMap = if (!TextUtils.isEmpty(str)) 
                JsonParser.flattenJsonObject(jSONObject!!) 
            else HashMap<String, String>()

            val defaultStatusCode = 0
            val statusCodeStr = flattenedMap["status_code"] as String?
            val rescode = statusCodeStr?.takeIf { !TextUtils.isEmpty(it) }?.let {
                try {
                    Integer.parseInt(it)
                } catch (e: NumberFormatException) {
                    LogUtil.logDebug("${javaClass.name} startApiRequest can not parse status code.")
                    defaultStatusCode
                }
            } ?: defaultStatusCode

            if (2000 == rescode && jSONObject != null) {
                val beaconDataEntity = BeaconDataEntity()
                try {
                    beaconDataEntity.apply {
                        setProductNo(jSONObject.getString("product_no"))
                        setBeaconKey(jSONObject.getString("beaconkey"))
                        setHashKey(jSONObject.getString("hashkey"))
                        setBeaconDate(jSONObject.getString("beacon_date"))
                        setServerDate(jSONObject.getString("server_date"))
                    }

                    // The result is the stored record for the returned product number, not the
                    // parsed one. The database row is updated from the reply, and the stored
                    // entity gets the reply's beacon and server dates. If no record is stored, the
                    // result stays null.
                    resultEntity = BeaconDataBaseOperator.getBeaconData(appContext, beaconDataEntity.getProductNo())?.also { beaconData ->
                        if (!BeaconDataBaseOperator.updateBeaconData(appContext, beaconDataEntity)) {
                            LogUtil.logInfo("[PPPPBeaconAuthRequest][getPPBeaconDataEntity] DB\u4fdd\u5b58\u5931\u6557 beaconkey: ${beaconDataEntity.getBeaconKey()}")
                        }
                        beaconData.setBeaconDate(beaconDataEntity.getBeaconDate())
                        beaconData.setServerDate(beaconDataEntity.getServerDate())
                    }
                } catch (e: Exception) {
                    // On failure the entity built from the response is returned
                    resultEntity = beaconDataEntity
                    // The rethrown error reaches one of the outer catches, which return the entity
                    // set just above. A missing field raises JSONException, which is logged only.
                    // Other errors also produce an error log.
                    throw e
                }
                LogUtil.logInfo("[PPPPBeaconAuthRequest][getPPBeaconDataEntity] \u6b63\u5e38\u7d42\u4e86")
            } else {
                LogUtil.logInfo("[PPPPBeaconAuthRequest][getPPBeaconDataEntity] \u7570\u5e38\u7d42\u4e86, statusCode:${flattenedMap["status_code"]}")
            }
            return resultEntity
        } catch (e: JSONException) {
            LogUtil.logException("[PPPPBeaconAuthRequest][getPPBeaconDataEntity] : ${e.message}", e)
            return resultEntity
        } catch (e: Exception) {
            LogUtil.logException("[PPPPBeaconAuthRequest][getPPBeaconDataEntity] : ${e.message}", e)
            LogCreateHandler.createErrorLog(appContext, ExceptionConverter.fromThrowable(e))
            return resultEntity
        }
    }
}
