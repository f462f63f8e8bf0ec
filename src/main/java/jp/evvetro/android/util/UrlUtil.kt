/*
 * Two string helpers for URLs. encodeUrl applies URLEncoder form encoding in UTF-8 and can restore
 * slashes afterwards. escapeSpecialChars percent-encodes the characters ! ' ( ) *.
 */
package jp.evvetro.android.util

import java.net.URLEncoder

@Suppress("unused")
object UrlUtil {

    /**
     * 特殊文字エスケープ
     * @param uriStr 特殊文字をエスケープするURI文字列
     * @return 特殊文字エスケープ済み文字列
     */
    fun escapeSpecialChars(uriStr: String): String {
        var uriStr = uriStr
        if (uriStr.isEmpty()) return uriStr
        try {
            // Each replace is literal, not a regex; for example, "a(b)!" becomes "a%28b%29%21".
            uriStr = uriStr.replace("!", "%21")
            uriStr = uriStr.replace("'", "%27")
            uriStr = uriStr.replace("(", "%28")
            uriStr = uriStr.replace(")", "%29")
            uriStr = uriStr.replace("*", "%2A")
        } catch (e: Exception) {
            // 例外の場合にはnullとせずに文字列をそのまま返す
        }
        return uriStr
    }

    /**
     * URLエンコード
     * @param url   エンコードする文字列
     * @param slash は true にするとスラッシュ「/」をエンコードしません
     * @return エンコードされた文字列
     */
    fun encodeUrl(url: String, slash: Boolean): String {
        var url = url
        try {
            url = URLEncoder.encode(url, "UTF-8")
        } catch (e: Exception) {
            return url
        }
        if (slash) {
            // With slash true, "a/b c" is encoded to "a%2Fb+c" and then becomes "a/b+c".
            url = url.replace("%2F", "/")
        }
        return url
    }
}
