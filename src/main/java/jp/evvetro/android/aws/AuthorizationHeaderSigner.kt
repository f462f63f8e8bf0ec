package jp.evvetro.android.aws

import android.text.TextUtils
import jp.evvetro.android.util.HexUtil
import jp.evvetro.android.util.LogUtil
import java.net.URL
import java.util.Date

/**
 * AWS Signature 生成処理 (v4)
 *
 * @param[endpointUrl] エンドポイント URL
 * @param[httpMethod] HTTP Method
 * @param[serviceName] サービス名
 * @param[regionName] リージョン
 */
internal class AuthorizationHeaderSigner(

    endpointUrl: URL,
    httpMethod: String,
    serviceName: String,
    regionName: String
) : AwsSigningBase(endpointUrl, httpMethod, serviceName, regionName) {


    // ------------------------------
    //
    // Computes an AWS4 signature for request parameters following the
    // AWS4 signing protocol using an HTTP Authorization header to pass
    // signature information.
    //
    // [Parameters]
    // - [headers] The HTTP headers in the request; x-amz-date, Host and
    //   (if a session token is given) x-amz-security-token are added to it.
    // - [queryParameters] parameters object with string/string key-values.
    // - [bodyHash] SHA256 hash of the request body content.
    // - [awsAccessKey] The AWS developer's access key for the account making the
    // HTTP request
    // - [awsSecretKey] The AWS developer's secret key for the account making the
    // HTTP request
    // - [sessionToken] セッショントークン
    //
    // ------------------------------
    fun computeAuthorizationHeader(
        headers: MutableMap<String, String>,
        queryParameters: Map<String, String>,
        bodyHash: String,
        awsAccessKey: String,
        awsSecretKey: String,
        sessionToken: String
    ): String
    {
        // One timestamp feeds both x-amz-date and the scope date, so the two always agree even
        // when signing runs across midnight.
        val now: Date = Date()
        val datetime: String = dateTimeFormat.format(now)

        // The headers are added to the caller's map before canonicalizing, so they are signed; the
        // request must be sent with this same map.
        headers["x-amz-date"] = datetime
        // URL.getPort() returns -1 when no port is written, so Host is the bare host; with an
        // explicit 8443 it becomes "host:8443".
        var endpoint: String = endpointUrl.getHost()
        val port: Int = endpointUrl.getPort()
        if (port > -1) {
            endpoint += ":" + Integer.toString(port)
        }

        headers["Host"] = endpoint

        // An empty or null token adds no header, so it is neither sent nor signed.
        if (!TextUtils.isEmpty(sessionToken)) {
            headers["x-amz-security-token"] = sessionToken
        }
        // Names are taken only after every header above is set, so SignedHeaders lists the same
        // set that canonicalHeaders signs.
        val canonicalizedHeaderNames : String = AwsSigningBase.canonicalHeaderNames(headers)

        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- Canonicalized HeaderNames ---------")
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] " + canonicalizedHeaderNames)
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] -------------------------------------")

        val canonicalizedHeaders: String = AwsSigningBase.canonicalHeaders(headers)
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- Canonicalized Headers ---------")
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] -------------------------------------")

        val canonicalizedQueryParameters: String = AwsSigningBase.canonicalQueryString(queryParameters)
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- Query Parameters ---------")
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] " + canonicalizedQueryParameters)
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] -------------------------------------")

        val canonicalRequest: String = AwsSigningBase.canonicalRequest(
            endpointUrl, httpMethod,
            canonicalizedQueryParameters, canonicalizedHeaderNames,
            canonicalizedHeaders, bodyHash
        )
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- Canonical request ---------")
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] -------------------------------------")

        val dateStamp = dateFormat.format(now)

        // The scope is repeated verbatim in the string to sign and in Credential; the two must
        // match.
        val scope =  dateStamp + "/" + regionName + "/" + serviceName + "/aws4_request"

        val stringToSign : String = AwsSigningBase.stringToSign("AWS4", "HMAC-SHA256", datetime, scope, canonicalRequest)

        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- String to sign ---------")
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] " + stringToSign)
        LogUtil.logInfo("[PPAWS4SignerForAuthorizationHeader][computeSignature] ----------------------------------")

        // Signing key derivation: date -> region -> service -> "aws4_request"
        val kSecret = "AWS4" + awsSecretKey
        // Each HMAC result becomes the key for the next step, starting from "AWS4" plus the secret
        // key.
        val signBytesDate = AwsSigningBase.hmacSha256(dateStamp, kSecret.toByteArray(Charsets.UTF_8), "HmacSHA256")
        val signBytesDateRegion = AwsSigningBase.hmacSha256(regionName, signBytesDate, "HmacSHA256")
        val signBytesDateRegionService = AwsSigningBase.hmacSha256(serviceName, signBytesDateRegion, "HmacSHA256")
        val signBytes = AwsSigningBase.hmacSha256("aws4_request", signBytesDateRegionService, "HmacSHA256")
        val signature = AwsSigningBase.hmacSha256(stringToSign, signBytes, "HmacSHA256")

        val sb = StringBuilder()
        sb.append("AWS4-HMAC-SHA256")
        sb.append(" ")
        sb.append("Credential=").append(awsAccessKey).append("/").append(scope)
        sb.append(", ")
        sb.append("SignedHeaders=").append(canonicalizedHeaderNames)
        sb.append(", ")
        // The raw HMAC bytes go out as hex, so 32 bytes give 64 characters.
        sb.append("Signature=").append(HexUtil.bytesToHex(signature))
        return sb.toString()
    }

}
