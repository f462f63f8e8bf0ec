/*
 * Registers the device user with the server and records when that succeeded. register() calls
 * prepare, cleanup and setHeader in that order to fill the inherited url, paramNames and headers.
 * It then sends them through the network manager taken from credentials and reads status_code from
 * the flattened JSON reply. The request body is one JSON string built in cleanup from package,
 * config, preference and preset values. Errors are logged and give false instead of propagating.
 */
package jp.evvetro.android.request

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import java.util.Date
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.log.LogCreateHandler
import jp.evvetro.android.network.PPNetworkManager
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.json.JsonParser
import jp.evvetro.android.util.DateUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.appconfig.PPSettingsSharedPreferences
import jp.evvetro.android.appconfig.SegmentStore.PresetStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserInputRequest(context: Context) : BaseRequest(context) {

    override fun prepare() {

        // With no auth key, url is not assigned here and keeps whatever value it already had.
        if (authKey == null) {
            LogUtil.logInfo("[PPUserInputRequest][setUrl] auth key is null.")
        } else {
            url = NetworkParamsEditor.getAsnsInputUrl()
            LogUtil.logInfo("[PPUserInputRequest][setUrl] url : $url")
        }
    }

    override fun cleanup() {

        try {

            // Any exception while reading settings or filling this object is caught below, and
            // then nothing is added to paramNames.
            val params = JSONObject()

            params.put("os", "android")

            val appPackageName = PackageUtil.getAppPackageName(sharedContext)
            params.put("app_id", appPackageName)

            val uuid = PPSDKConfig.getInstance(sharedContext).getUuid()
            params.put("uuid", uuid)

            val offsetHours = PackageUtil.timeZoneOffset
            params.put("time_zone", offsetHours)

            val sdkVersionCode = PPSDKConfig.getSdkVersionCode().toString()
            params.put("sdk_ver", sdkVersionCode)

            params.put("pp_ver", "2")

            val registrationId = CommonSharedPreferences.getFcmRegistrationId(sharedContext)

            // A null or empty FCM registration id is sent as JSON null, so the device_token key is
            // always present.
            params.put("device_token", if (TextUtils.isEmpty(registrationId)) JSONObject.NULL else registrationId)

            val id = PPSettingsSharedPreferences.getAppValue(sharedContext)
            params.put("member_id", id)

            // Presets are copied into a mutable map, and each value is wrapped in a one-element
            // array, e.g. a preset "area" → "x" becomes {"area":["x"]}.
            val presets = mutableMapOf<String, Any?>()
            presets += PresetStore.getPresets(sharedContext)
            val preset = JSONObject()
            for ((key, value1) in presets) {
                val list = JSONArray()
                list.put(value1)
                preset.put(key, list)
            }
            params.put("Preset", preset)
            params.put("push_type", "fcm")
            val data = params.toString()
            // The whole JSON text becomes a single entry of paramNames, which register passes to
            // requestWithURL as its parameter list.
            paramNames.add(data)
            LogUtil.logInfo("[PPUserInputRequest][setBody] INPUT USER:$data")

        } catch (e: Exception) {
            LogUtil.logException("[PPUserInputRequest][setBody] : " + e.message, e)
        }

    }

    override fun setHeader() {

        headers.add(Pair("Content-Type", "application/x-www-form-urlencoded"))
        LogUtil.logInfo("[PPUserInputRequest][setHeader]: \n$headers")

    }

    /**
     * Returns true only when the reply's status_code equals the string "2000". A missing reply, a
     * null credentials value or any exception leaves false.
     */
    fun register(): Boolean {

        LogUtil.logInfo("[PPUserInputRequest] ユーザ登録開始")
        var result = false

        prepare()
        cleanup()
        setHeader()

        try {

            // If credentials is null, response stays null, the empty check skips parsing and the
            // result is false.
            val networkManager: PPNetworkManager? = credentials

            val response = networkManager?.requestWithURL(null, paramNames, url, null)

            // Only status_code 2000 counts as success (offline, the network manager answers 10001).
            if (!TextUtils.isEmpty(response)) {

                LogUtil.logInfo("[PPUserInputRequest] ユーザ登録結果 : $response")
                LogUtil.logInfo(
                    "[PPUserInputRequest] PPSDK通知フラグ : "
                            + PPSettingsSharedPreferences.isActiveNotification(
                        sharedContext
                    )
                )
                val params = JSONObject(response!!)
                val properties = JsonParser.flattenJsonObject(params)
                LogUtil.logInfo("status_code:" + properties["status_code"])
                result = "2000" == properties["status_code"]
                if (result) {
                    // Only a successful registration stores the current time, in milliseconds, as
                    // the last user-input request time.
                    CommonSharedPreferences.setRequestUserInput(sharedContext, DateUtil.toMillis(Date()))
                }
            }

        } catch (e: JSONException) {
            // A malformed JSON reply is only logged, while other exceptions also produce an error
            // log record.
            LogUtil.logError("JSONException", e)
        } catch (e: Exception) {
            LogUtil.logError("Exception", e)
            LogCreateHandler.createErrorLog(sharedContext, ExceptionConverter.fromThrowable(e))

        }

        return result
    }

}
