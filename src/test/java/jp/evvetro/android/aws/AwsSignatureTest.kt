package jp.evvetro.android.aws

import jp.evvetro.android.network.NetworkParamsEditor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class AwsSignatureTest {

    // The SigV4 steps give the signature of the AWS documentation's S3 "GET Object" example.
    @Test
    fun signingStepsGiveThePublishedExample() {
        val headers = mapOf("Host" to "examplebucket.s3.amazonaws.com", "Range" to "bytes=0-9",
                "x-amz-content-sha256" to sha256Hex(""), "x-amz-date" to "20130524T000000Z")
        val names = AwsSigningBase.canonicalHeaderNames(headers)
        val request = AwsSigningBase.canonicalRequest(URL("https://examplebucket.s3.amazonaws.com/test.txt"), "GET",
                AwsSigningBase.canonicalQueryString(emptyMap()), names, AwsSigningBase.canonicalHeaders(headers), sha256Hex(""))
        val stringToSign = AwsSigningBase.stringToSign("AWS4", "HMAC-SHA256", "20130524T000000Z",
                "20130524/us-east-1/s3/aws4_request", request)
        assertEquals("AWS4-HMAC-SHA256\n20130524T000000Z\n20130524/us-east-1/s3/aws4_request\n" +
                "7344ae5b7ee6c3e7e6b0fe0640412a37625d1fbfff95c48bbb2dc43964946972", stringToSign)
        var key = "AWS4wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY".toByteArray()
        for (part in listOf("20130524", "us-east-1", "s3", "aws4_request")) {
            key = AwsSigningBase.hmacSha256(part, key, "HmacSHA256")
        }
        assertEquals("f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
                hex(AwsSigningBase.hmacSha256(stringToSign, key, "HmacSHA256")))
    }

    // The SDK's S3 file and list requests carry the signature of the URL they send, with the
    // session token and the empty body's hash, computed here from the spec.
    @Test
    fun s3RequestsAreSignedAsSent() {
        val fileUrl = NetworkParamsEditor.getS3FileUrl("KEY1", "beacon", "ppbeacon_list.json.gz", "uuid-1")
        val fileHeaders = hashMapOf("x-amz-content-sha256" to sha256Hex(""))
        val fileAuth = NetworkParamsEditor.requestAWS4S3FileAuthorization(fileUrl, fileHeaders, AK, SK, TOKEN, "uuid-1")
        assertEquals(expectedAuthorization(fileUrl, fileHeaders), fileAuth)

        val next = "1ueGcxLPRx1Tr/XYExHnhbYLgveDs2J+wm36Hy4vbOwM="
        val listUrl = NetworkParamsEditor.getS3ListUrl("KEY1", next)
        val listHeaders = hashMapOf("x-amz-content-sha256" to sha256Hex(""))
        val listAuth = NetworkParamsEditor.requestAWS4S3ListAuthorization(listUrl, listHeaders, "KEY1", AK, SK, TOKEN, next)
        assertEquals(expectedAuthorization(listUrl, listHeaders), listAuth)
    }

    private fun expectedAuthorization(url: String, sentHeaders: Map<String, String>): String {
        val u = URL(url)
        val date = sentHeaders.getValue("x-amz-date")
        val query = (u.query ?: "").split("&").filter { it.isNotEmpty() }.map {
            val (k, v) = it.split("=", limit = 2)
            encode(URLDecoder.decode(k, "UTF-8")) to encode(URLDecoder.decode(v, "UTF-8"))
        }.sortedWith(compareBy({ it.first }, { it.second })).joinToString("&") { "${it.first}=${it.second}" }
        val headers = sortedMapOf("host" to (if (u.port > -1) "${u.host}:${u.port}" else u.host), "x-amz-content-sha256" to sha256Hex(""),
                "x-amz-date" to date, "x-amz-security-token" to TOKEN)
        val signed = headers.keys.joinToString(";")
        val canonical = listOf("GET", u.path.ifEmpty { "/" }, query,
                headers.entries.joinToString("") { "${it.key}:${it.value}\n" }, signed, sha256Hex("")).joinToString("\n")
        val scope = date.substring(0, 8) + "/ap-northeast-1/s3/aws4_request"
        val stringToSign = "AWS4-HMAC-SHA256\n$date\n$scope\n${sha256Hex(canonical)}"
        var key = ("AWS4$SK").toByteArray()
        for (part in listOf(date.substring(0, 8), "ap-northeast-1", "s3", "aws4_request")) key = hmac(key, part)
        return "AWS4-HMAC-SHA256 Credential=$AK/$scope, SignedHeaders=$signed, Signature=${hex(hmac(key, stringToSign))}"
    }

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    private fun hmac(key: ByteArray, data: String): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun sha256Hex(s: String) = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private companion object {
        const val AK = "ASIAEXAMPLEKEY000001"
        const val SK = "secret/Key+Example0000000000000000000001"
        const val TOKEN = "session-token/with+chars=="
    }
}
