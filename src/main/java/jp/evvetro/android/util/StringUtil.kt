/*
 * Small string and JSON helpers with fixed behaviour on empty input: parsing a number with a zero
 * fallback, joining non-empty items, building a JSON object from a map, reading a JSON object's
 * plain values back as text, splitting on a regex, and doubling single quotes.
 */
package jp.evvetro.android.util

import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * 文字列用ユーティリティクラス.
 */
object StringUtil {

    /**
     * StringからDoubleへ変換を試みる。失敗時は0を返す。
     */
    fun toDoubleOrZero(num: String): Double {
        // "" gives 0.0, "abc" gives 0.0 and "1.5" gives 1.5.
        if (TextUtils.isEmpty(num)) return 0.0
        try {
            // Parsing follows the platform's Double parsing, so text such as "NaN" or "1e3" is
            // accepted rather than turned into 0.
            return num.toDouble()
        } catch (e: NumberFormatException) {
            return 0.0
        }
    }

    /**
     * 文字列を指定の区切り文字で繋ぐ.
     *
     * @param inputs  入力文字群
     * @param bondStr 継ぎ文字
     * @return 継ぎ合わせ結果
     */
    fun joinNonEmpty(inputs: List<String>?, bondStr: String?): String? {
        // A null or empty list, or a null separator, gives null.
        if (inputs == null || inputs.isEmpty() || bondStr == null) {
            return null
        }
        val result = StringBuilder("")
        for (input in inputs) {
            // Empty items are skipped, so no separator is doubled. ["a", "", "b"] with "," gives
            // "a,b", and a list of only empty items gives "".
            if (TextUtils.isEmpty(input)) {
                continue
            }
            // The builder is empty only until the first item is added, so the separator goes only
            // between items. An empty bondStr simply joins the items with nothing between them.
            if (!TextUtils.isEmpty(result.toString())) {
                result.append(bondStr)
            }
            result.append(input)
        }
        return result.toString()
    }

    /**
     * mapをJSON文字列に変換する。
     *
     * @param map map
     * @return JSON文字列
     */
    fun mapToJson(map: Map<String, String>): String {
        val jsonObj = JSONObject()
        for ((key, value) in map) {
            // Entries with an empty key or value are left out. An empty map gives "{}".
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue
            }
            try {
                // A failed put is logged and only that entry is dropped; the remaining entries are
                // still written.
                jsonObj.put(key, value)
            } catch (e: JSONException) {
                LogUtil.logException("[PPStringUtil][createJson] : " + e.message, e)
            }

        }
        return jsonObj.toString()
    }

    /**
     * JSONのkey-valueをすべてstringで取得.
     *
     * @return key-valueのHashMap
     */
    @Throws(JSONException::class)
    fun jsonToStringMap(`object`: JSONObject): HashMap<String, String> {
        val mape = HashMap<String, String>()
        val keys = `object`.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // JSONArray、JSONObjectの値はスルー
            val key2 = `object`.get(key)
            // Nested arrays and objects are skipped. Numbers and booleans are returned as text, so
            // 1 becomes "1".
            if (key2 is JSONArray || key2 is JSONObject) {
                continue
            }
            // getString returns the value as text, so a boolean true becomes "true".
            val value = `object`.getString(key)
            mape[key] = value
        }
        return mape
    }

    /**
     * 文字列を区切り文字で分割.
     *
     * @param inputs 入力文字列
     * @param connectChar 区切り文字
     * @return 配列
     */
    fun splitString(inputs: String?,
                    connectChar: String): Array<String>? {
        if (TextUtils.isEmpty(inputs) || TextUtils.isEmpty(connectChar)) {
            return null
        }
        // connectChar is used as a regular expression, so characters such as "." or "|" keep their
        // regex meaning. Trailing empty parts are dropped: "a,b,," gives ["a", "b"].
        val result = inputs!!.split(connectChar.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (inputs.isEmpty()) null else result
    }

    /**
     * Singlequoteをエスケープする。
     *
     * @param str string
     * @return エスケープ後の文字列
     */
    fun escapeSingleQuote(str: String): String {
        // Each single quote is doubled, so "it's" becomes "it''s".
        return str.replace("'".toRegex(), "''")
    }

}
