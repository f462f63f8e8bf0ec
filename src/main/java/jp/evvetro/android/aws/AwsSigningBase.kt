/*
 * Supplies the steps of an AWS Signature Version 4 signature for a subclass to chain. The header
 * and query helpers normalize the request, canonicalRequest joins them with a payload hash,
 * stringToSign hashes that, and hmacSha256 signs it with a key derived by further hmacSha256
 * calls. Instances only carry the endpoint, method, service, region and two UTC formatters; the
 * companion methods keep no state.
 */
package jp.evvetro.android.aws

import jp.evvetro.android.util.HexUtil
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The steps of AWS Signature Version 4 that a signer builds on: the canonical request (method,
 * path, query, headers, payload hash), the string to sign and the HMAC-SHA256 of the key chain.
 *
 * @param[endpointUrl] エンドポイント URL
 * @param[httpMethod] HTTP Method
 * @param[serviceName] サービス名
 * @param[regionName] リージョン
 */
internal abstract class AwsSigningBase(
    protected val endpointUrl: URL,
    protected val httpMethod: String,
    protected val serviceName: String,
    protected val regionName: String
) {

    /** x-amz-date, e.g. 20130524T000000Z, in UTC. */
    protected val dateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
        // Locale.US keeps the digits ASCII whatever the device's locale. SimpleDateFormat is
        // mutable, so each formatter suits one thread at a time.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** The date of the credential scope, e.g. 20130524, in UTC. */
    protected val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {

        /**
         * SignedHeaders: the header names in lower case, sorted, joined by ";".
         */
        fun canonicalHeaderNames(headers: Map<String, String>): String {
            // Keys Host and X-Amz-Date give "host;x-amz-date". Sorting happens after lower-casing,
            // so the order ignores case.
            return headers.keys.map { it.lowercase(Locale.US) }.sorted().joinToString(";")
        }

        /**
         * CanonicalHeaders: one "name:value\n" per header, names in lower case and sorted, values
         * trimmed with inner runs of spaces made one.
         */
        fun canonicalHeaders(headers: Map<String, String>): String {
            val sb = StringBuilder()
            // Sorting on the lower-case name gives the same order as canonicalHeaderNames. A value
            // of "  a   b  " becomes "a b", and the pattern also folds tabs and line breaks. Each
            // entry ends in a newline, so canonicalRequest's separator leaves a blank line after
            // the headers.
            for (name in headers.keys.sortedBy { it.lowercase(Locale.US) }) {
                sb.append(name.lowercase(Locale.US)).append(":")
                        .append(headers[name]!!.trim().replace("\\s+".toRegex(), " ")).append("\n")
            }
            return sb.toString()
        }

        /**
         * CanonicalQueryString: each name and value URI-encoded (unreserved characters kept, "/"
         * encoded), sorted by name, joined by "&".
         */
        fun canonicalQueryString(parameters: Map<String, String>): String {
            // Pairs sort by encoded name, then by encoded value, so {b=2, a=x y} gives
            // "a=x%20y&b=2"; an empty map gives an empty string.
            return parameters.entries
                    .map { uriEncode(it.key, true) to uriEncode(it.value, true) }
                    .sortedWith(compareBy({ it.first }, { it.second }))
                    .joinToString("&") { it.first + "=" + it.second }
        }

        /**
         * CanonicalRequest: method, URI-encoded path ("/" when empty), query, headers, signed
         * header names and the payload hash, one per line.
         */
        fun canonicalRequest(endpointUrl: URL, httpMethod: String, queryParameters: String,
                             canonicalizedHeaderNames: String, canonicalizedHeaders: String,
                             bodyHash: String): String {
            val path = endpointUrl.path
            // Slashes in the path are kept while other reserved bytes are encoded, so a path of /a
            // b/c becomes /a%20b/c.
            val canonicalPath = if (path.isNullOrEmpty()) "/" else uriEncode(path, false)
            return httpMethod + "\n" +
                    canonicalPath + "\n" +
                    queryParameters + "\n" +
                    canonicalizedHeaders + "\n" +
                    canonicalizedHeaderNames + "\n" +
                    bodyHash
        }

        /**
         * StringToSign: "AWS4-HMAC-SHA256", the request time, the scope and the hex SHA-256 of the
         * canonical request, one per line.
         */
        fun stringToSign(scheme: String, algorithm: String, dateTime: String, scope: String,
                         canonicalRequest: String): String {
            // The digest covers the UTF-8 bytes of the canonical request. With scheme "AWS4" and
            // algorithm "HMAC-SHA256", the first line reads "AWS4-HMAC-SHA256".
            val hash = MessageDigest.getInstance("SHA-256").digest(canonicalRequest.toByteArray(Charsets.UTF_8))
            return scheme + "-" + algorithm + "\n" +
                    dateTime + "\n" +
                    scope + "\n" +
                    HexUtil.bytesToHex(hash)
        }

        /**
         * The HMAC of data (UTF-8) under key, with the given algorithm ("HmacSHA256").
         */
        fun hmacSha256(data: String, key: ByteArray, algorithm: String): ByteArray {
            // Mac.getInstance throws for an algorithm name the provider doesn't know. The raw
            // result bytes can serve as the next call's key in the signing-key chain.
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(key, algorithm))
            return mac.doFinal(data.toByteArray(Charsets.UTF_8))
        }

        /**
         * Percent-encodes every byte but A-Z a-z 0-9 - _ . ~ (and "/" unless encodeSlash), with
         * upper-case hex, as SigV4 asks.
         */
        private fun uriEncode(value: String, encodeSlash: Boolean): String {
            val sb = StringBuilder()
            for (b in value.toByteArray(Charsets.UTF_8)) {
                // Masking maps a signed byte to 0-255, so each byte of a multi-byte character
                // falls outside the kept ranges: "é" (C3 A9) becomes %C3%A9. Without the mask,
                // %02X would print FFFFFFC3.
                val c = (b.toInt() and 0xff).toChar()
                if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_' || c == '.' || c == '~'
                        || (c == '/' && !encodeSlash)) {
                    sb.append(c)
                } else {
                    sb.append('%').append(String.format(Locale.US, "%02X", b.toInt() and 0xff))
                }
            }
            return sb.toString()
        }
    }
}
