// Stand-in for the embedded SDK's servers, which can't be had (not the real services): its API
// (gettoken, ppbeaconauth, getuserinfo), its user-input and log endpoints, and its S3 bucket
// (ListObjectsV2 and gzipped JSON objects, each request's AWS SigV4 signature checked against the
// temporary credentials that gettoken issued). Apps and their objects come from stubs/data/sdk.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SdkApi {
    /** Path of the bucket on this server (path-style addressing, as S3 allows). */
    static final String BUCKET = "manager-v2-s3";
    private static final String REGION = "ap-northeast-1";
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Temporary credentials issued by gettoken, by access key id; they stay valid when the server restarts, as real ones would. */
    private static final Map<String, String[]> CREDENTIALS = new ConcurrentHashMap<>();

    private final Path dir;
    private final SecureRandom random = new SecureRandom();

    SdkApi(Path dir) {
        this.dir = dir;
    }

    /** Answers the request when its path is one of the SDK's; false otherwise. */
    boolean handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/" + BUCKET + "/")) {
            bucket(ex, path.substring(BUCKET.length() + 2));
            return true;
        }
        String route = path.equals("/api/gettoken/") ? "gettoken" : path.equals("/api/ppbeaconauth") ? "ppbeaconauth"
                : path.equals("/api/getuserinfo") ? "getuserinfo" : path.equals("/asns/user/input") ? "user/input"
                : path.equals("/ppm2_log/") ? "ppm2_log" : null;
        if (route == null) return false;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (route.equals("ppm2_log")) {
            for (String line : body.split("\n")) if (!line.isEmpty()) WebApiServer.record(route, line);
            send(ex, 200, "text/plain", new byte[0]);
            return true;
        }
        WebApiServer.record(route, body);
        Map<String, String> app = route.equals("user/input") ? appOfPackage(field(body, "app_id")) : app(field(body, "app_key"), field(body, "app"));
        if (app == null) {
            send(ex, 403, "application/json", "{\"message\":\"unknown app\"}".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String reply;
        switch (route) {
            case "gettoken": reply = token(app); break;
            case "ppbeaconauth": reply = beaconAuth(app, field(body, "encrypted_packet")); break;
            case "getuserinfo": reply = "{\"status_code\":2000,\"message\":\"\",\"poi_geoareatag_id\":{\"home\":" + array(app.get("home"))
                    + ",\"work\":" + array(app.get("work")) + ",\"other\":" + array(app.get("other")) + "},\"member_group_id\":"
                    + array(app.get("member_group_id")) + "}"; break;
            default: reply = "{\"status_code\":2000}";
        }
        if (reply == null) send(ex, 404, "application/json", "{\"message\":\"no such beacon\"}".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    // ------------------------------------------------------------------ API

    /** The apps (apps.tsv), read on each request so that a test may change a copy of the data. */
    private List<Map<String, String>> apps() throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(dir.resolve("apps.tsv"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (head == null) { head = cells; continue; }
            Map<String, String> row = new TreeMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }

    private Map<String, String> app(String key, String pkg) throws IOException {
        for (Map<String, String> a : apps()) if (a.get("app_key").equals(key) && a.get("package").equals(pkg)) return a;
        return null;
    }

    private Map<String, String> appOfPackage(String pkg) throws IOException {
        for (Map<String, String> a : apps()) if (a.get("package").equals(pkg)) return a;
        return null;
    }

    /** A string field of a JSON object ("" when absent). */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    /** A JSON array of strings from a comma-separated cell. */
    private static String array(String cell) {
        StringBuilder b = new StringBuilder("[");
        for (String s : cell.split(",")) if (!s.isEmpty()) b.append(b.length() > 1 ? "," : "").append('"').append(s).append('"');
        return b.append(']').toString();
    }

    private String randomText(int bytes, boolean upper) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return upper ? HexFormat.of().withUpperCase().formatHex(b) : Base64.getEncoder().encodeToString(b);
    }

    /** New temporary credentials for the app, valid for its token_hours; status 2000, or the app's status (9999 = remote stop-all). */
    private String token(Map<String, String> app) {
        String id = "ASIA" + randomText(8, true), secret = randomText(30, false), token = randomText(48, false);
        Instant expires = Instant.now().plus(Long.parseLong(app.get("token_hours")), ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        CREDENTIALS.put(id, new String[] {secret, token, expires.toString(), app.get("app_key")});
        return "{\"status_code\":" + app.get("status") + ",\"access_key_id\":\"" + id + "\",\"secret_access_key\":\"" + secret
                + "\",\"session_token\":\"" + token + "\",\"expiration\":\"" + DateTimeFormatter.ISO_INSTANT.format(expires) + "\"}";
    }

    /**
     * The PP beacon of the app's ppbeacon list whose beaconkey is the hex of the packet's first six
     * bytes (the payload after the PP beacon header, which the SDK sends Base64-encoded); null when none.
     */
    private String beaconAuth(Map<String, String> app, String packet) throws IOException {
        byte[] b;
        try {
            b = Base64.getDecoder().decode(packet);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (b.length < 6) return null;
        String key = HexFormat.of().withUpperCase().formatHex(b, 0, 6);
        Path list = dir.resolve("s3/manager_v2/app_key/" + app.get("app_key") + "/beacon/ppbeacon_list.json");
        if (!Files.exists(list)) return null;
        Matcher m = Pattern.compile("\\{[^{}]*\"product_no\"[^{}]*\\}").matcher(Files.readString(list));
        while (m.find()) {
            String beacon = m.group();
            if (!field(beacon, "beaconkey").equalsIgnoreCase(key)) continue;
            return "{\"status_code\":2000,\"product_no\":\"" + field(beacon, "product_no") + "\",\"beaconkey\":\"" + field(beacon, "beaconkey")
                    + "\",\"hashkey\":\"" + field(beacon, "hashkey") + "\",\"beacon_date\":\"" + field(beacon, "beacon_date")
                    + "\",\"server_date\":\"" + SECONDS.format(Instant.now()) + "\"}";
        }
        return null;
    }

    // ------------------------------------------------------------------ bucket

    private void bucket(HttpExchange ex, String key) throws IOException {
        // Any request method is answered as a read: a signed PUT or DELETE gets the object or the
        // listing, whereas S3 would store or remove the object.
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new TreeMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String target = key.isEmpty() ? q.getOrDefault("prefix", "") : key;
        String refusal = refusal(ex, key, q, target);
        WebApiServer.record("s3", (refusal == null ? "" : refusal + " ") + ex.getRequestMethod() + " /" + key + (query == null ? "" : "?" + query));
        if (refusal != null) {
            // Every refusal is sent as 403, whereas S3 answers some of these codes, such as
            // AuthorizationHeaderMalformed, ExpiredToken, InvalidToken and
            // XAmzContentSHA256Mismatch, with 400.
            error(ex, 403, refusal);
        } else if (key.isEmpty() && "2".equals(q.get("list-type"))) {
            send(ex, 200, "application/xml", list(q).getBytes(StandardCharsets.UTF_8));
        } else {
            // Each GET compresses the .json file again and ignores Range, If-None-Match and
            // If-Modified-Since, and the reply carries no ETag header, whereas S3 returns the
            // stored bytes with an ETag and honours those headers.
            Path file = dir.resolve("s3").resolve(key.replaceFirst("\\.gz$", "")).normalize();
            if (!key.endsWith(".json.gz") || !file.startsWith(dir.resolve("s3")) || !Files.isRegularFile(file)) {
                error(ex, 404, "NoSuchKey");
                return;
            }
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)));
            send(ex, 200, "application/x-gzip", gzip(file));
        }
    }

    /** Why the bucket refuses a request (an S3 error code), or null when its SigV4 signature holds for credentials of the key's app. */
    private static String refusal(HttpExchange ex, String key, Map<String, String> q, String target) throws IOException {
        // Only signing in the Authorization header is accepted, whereas S3 also takes presigned
        // requests whose signature is carried in X-Amz-* query parameters.
        Matcher a = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, *SignedHeaders=([^,]+), *Signature=([0-9a-f]{64})")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (!a.matches()) return "AccessDenied";
        String[] cred = CREDENTIALS.get(a.group(1));
        if (cred == null) return "InvalidAccessKeyId";
        if (Instant.now().isAfter(Instant.parse(cred[2]))) return "ExpiredToken";
        if (!cred[1].equals(ex.getRequestHeaders().getFirst("x-amz-security-token"))) return "InvalidToken";
        String date = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-date"));
        List<String> names = List.of(a.group(5).split(";"));
        // Only the day of x-amz-date is compared with the credential scope, whereas S3 also
        // refuses a request whose time is more than 15 minutes from its own clock
        // (RequestTimeTooSkewed).
        if (!date.startsWith(a.group(2)) || !a.group(3).equals(REGION) || !a.group(4).equals("s3") || !names.contains("host")) return "AuthorizationHeaderMalformed";
        String bodyHash = hex(sha256(ex.getRequestBody().readAllBytes()));
        // Only the literal SHA-256 of the body passes, whereas S3 also accepts UNSIGNED-PAYLOAD
        // and the streaming payload values in x-amz-content-sha256.
        if (!bodyHash.equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256"))) return "XAmzContentSHA256Mismatch";
        StringBuilder headers = new StringBuilder();
        for (String n : names) {
            String v = ex.getRequestHeaders().getFirst(n);
            headers.append(n).append(':').append(v == null ? "" : v.trim().replaceAll("\\s+", " ")).append('\n');
        }
        StringBuilder query = new StringBuilder();
        List<String> pairs = new ArrayList<>();
        q.forEach((k, v) -> pairs.add(uriEncode(k, true) + "=" + uriEncode(v, true)));
        pairs.sort(null);
        for (String p : pairs) query.append(query.length() > 0 ? "&" : "").append(p);
        String canonical = ex.getRequestMethod() + "\n" + uriEncode("/" + BUCKET + "/" + key, false) + "\n" + query + "\n" + headers + "\n"
                + a.group(5) + "\n" + bodyHash;
        String scope = a.group(2) + "/" + REGION + "/s3/aws4_request";
        byte[] k = ("AWS4" + cred[0]).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {a.group(2), REGION, "s3", "aws4_request"}) k = hmac(k, part);
        String expected = hex(hmac(k, "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n" + hex(sha256(canonical.getBytes(StandardCharsets.UTF_8)))));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), a.group(6).getBytes(StandardCharsets.US_ASCII))) return "SignatureDoesNotMatch";
        // The credentials open only their own app's folders.
        if (!target.startsWith("manager_v2/app_key/" + cred[3] + "/") && !target.startsWith("manager_v2_push/app_key/" + cred[3] + "/")) return "AccessDenied";
        return null;
    }

    /** ListObjectsV2: keys under prefix in order, max-keys a page, continuing after the key that the continuation token names. */
    private String list(Map<String, String> q) throws IOException {
        // Parameters other than prefix, max-keys and continuation-token, such as delimiter or
        // start-after, are ignored, whereas S3 honours them (delimiter groups keys into
        // CommonPrefixes).
        String prefix = q.getOrDefault("prefix", "");
        // A max-keys of 0 is raised to 1 and lists one key, whereas S3 lists no keys for 0.
        int max = Math.max(1, Math.min(1000, q.getOrDefault("max-keys", "1000").matches("\\d+") ? Integer.parseInt(q.getOrDefault("max-keys", "1000")) : 1000));
        String after = q.containsKey("continuation-token") ? new String(Base64.getUrlDecoder().decode(q.get("continuation-token")), StandardCharsets.UTF_8) : "";
        Path root = dir.resolve("s3");
        TreeMap<String, Path> keys = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(f -> Files.isRegularFile(f) && f.toString().endsWith(".json"))
                    .forEach(f -> keys.put(root.relativize(f).toString().replace('\\', '/') + ".gz", f));
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Name>" + BUCKET + "</Name><Prefix>" + WebApiServer.esc(prefix) + "</Prefix>");
        if (q.containsKey("continuation-token")) b.append("<ContinuationToken>").append(WebApiServer.esc(q.get("continuation-token"))).append("</ContinuationToken>");
        StringBuilder contents = new StringBuilder();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, Path> e : keys.tailMap(after, false).entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            if (count == max) { truncated = true; break; }
            byte[] gz = gzip(e.getValue());
            contents.append("<Contents><Key>").append(WebApiServer.esc(e.getKey())).append("</Key><LastModified>")
                    .append(Files.getLastModifiedTime(e.getValue()).toInstant().truncatedTo(ChronoUnit.MILLIS)).append("</LastModified><ETag>&quot;")
                    .append(hex(md5(gz))).append("&quot;</ETag><Size>").append(gz.length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            count++;
            last = e.getKey();
        }
        b.append("<KeyCount>").append(count).append("</KeyCount><MaxKeys>").append(max).append("</MaxKeys><IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) b.append("<NextContinuationToken>").append(Base64.getUrlEncoder().encodeToString(last.getBytes(StandardCharsets.UTF_8))).append("</NextContinuationToken>");
        return b.append(contents).append("</ListBucketResult>").toString();
    }

    private static byte[] gzip(Path file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(Files.readAllBytes(file));
        }
        return out.toByteArray();
    }

    private void error(HttpExchange ex, int code, String s3Code) throws IOException {
        // The error body holds only the Code, whereas S3's error XML also carries Message,
        // RequestId and HostId.
        send(ex, code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + s3Code + "</Code></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atZone(ZoneOffset.UTC)));
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        System.out.println(code + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
    }

    // ------------------------------------------------------------------ SigV4 pieces

    /** Percent-encodes all but A-Z a-z 0-9 - _ . ~ (and "/" unless encodeSlash), upper-case hex. */
    private static String uriEncode(String s, boolean encodeSlash) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (x & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !encodeSlash)) b.append(c);
            else b.append('%').append(String.format("%02X", x & 0xff));
        }
        return b.toString();
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] b) {
        return digest("SHA-256", b);
    }

    private static byte[] md5(byte[] b) {
        return digest("MD5", b);
    }

    private static byte[] digest(String algorithm, byte[] b) {
        try {
            return MessageDigest.getInstance(algorithm).digest(b);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
