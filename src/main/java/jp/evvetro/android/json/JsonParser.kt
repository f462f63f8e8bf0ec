/*
 * Converts org.json objects and arrays into flat Kotlin string collections. Each function walks
 * the keys or indices once, and reads plain values with getString. The two map functions differ
 * only in how they treat nested containers.
 */
package jp.evvetro.android.json

import jp.evvetro.android.util.LogUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

object JsonParser {

    @Throws(JSONException::class)
    fun flattenJsonObject(json: JSONObject): HashMap<String, String> {
        val resultMap = HashMap<String, String>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)

            if (value is JSONObject) {
                resultMap.putAll(flattenJsonObject(value))
            } else {
                resultMap[key] = json.getString(key)
            }
        }
        return resultMap
    }

    @Throws(JSONException::class)
    fun toStringArray(jsonArray: JSONArray): Array<String> {
        LogUtil.logInfo("[PPJsonParser][chgJSONArrayToStringArray] jsonArray: $jsonArray")

        val length = jsonArray.length()
        // Filled with empty strings only to size the array; every slot is overwritten below.
        val stringArray = Array(length) { "" }

        for (i in 0 until length) {
            stringArray[i] = jsonArray.getString(i)
        }
        return stringArray
    }

    @Throws(JSONException::class)
    fun toStringMap(json: JSONObject): HashMap<String, String> {
        val resultMap = HashMap<String, String>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)

            // Nested objects and arrays are stored as their JSON text instead of being merged in,
            // unlike flattenJsonObject.
            if (value is JSONObject || value is JSONArray) {
                resultMap[key] = value.toString()
                continue
            }
            resultMap[key] = json.getString(key)
        }
        return resultMap
    }
}
