// Stand-in for the railway map app's web API server, which can't be had: plain JDK HttpServer
// answering the scripts the app calls (LoadJson's JSON contract, map files, photos, banners and
// web pages) from the tables under stubs/data. Their meta message (message.txt) sets the ad vendor
// rates only: no purchase, receipt, trial or install date.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's HTTP scripts on a loopback port from tables loaded into Data, handling each
 * request on a cached thread pool. A request goes first to the SDK and c2apppass handlers;
 * otherwise query and POST form pairs are merged, and the path picks either a JSON script, whose
 * rows are paged by rs/rn and wrapped in the LoadJson envelope, or a file or HTML page, and
 * anything else gets 404. A failure while building rows becomes a status-500 JSON reply, and any
 * other failure becomes a plain HTTP 500. Routes supplies line orders, departures and route
 * searches; registered external station codes and the feedback counter belong to each instance,
 * while RECEIVED is static and is cleared at each start.
 */
public final class WebApiServer {
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Data data;
    private final Routes routes;
    /** The leading bytes of every map image, which the app holds as its asset base.png; map files are sent without them. */
    private final byte[] base;
    private final AtomicInteger feedbackNo = new AtomicInteger();
    /** External-service codes registered through regExStationByStation, by station|service. */
    private final Map<String, String[]> exStations = new ConcurrentHashMap<>();
    /** The SDK's API, log endpoint and S3 bucket. */
    private final SdkApi sdk;
    /** The log server of the c2apppass services. */
    private final C2LogServer c2;
    /** What the SDK's routes were sent since the server last started. */
    private static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();

    private WebApiServer(int port, Path dataDir) throws IOException {
        data = new Data(dataDir.toAbsolutePath().normalize());
        routes = new Routes(data);
        base = Files.readAllBytes(data.dir.resolve("maps/base.png"));
        sdk = new SdkApi(data.dir.resolve("sdk"));
        c2 = new C2LogServer(data.dir.resolve("c2apppass.tsv"));
        RECEIVED.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free one) with the data under dataDir. */
    public static WebApiServer start(int port, Path dataDir) throws IOException {
        return new WebApiServer(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * What the routes of the SDK and c2apppass servers were sent since the server last started, in order: request bodies for "gettoken",
     * "ppbeaconauth", "getuserinfo" and "user/input", log lines for "ppm2_log", requests for "s3" (a refused
     * one led by its S3 error code), queries for "c2" (the c2apppass log server).
     */
    public static List<String> received(String route) {
        return List.copyOf(RECEIVED.getOrDefault(route, List.of()));
    }

    static void record(String route, String what) {
        RECEIVED.computeIfAbsent(route, k -> new CopyOnWriteArrayList<>()).add(what);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Arguments: [port (default 8089, 0 = a free one)] [data dir (default stubs/data)]. */
    public static void main(String[] args) throws IOException {
        WebApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("stand-in web API at http://127.0.0.1:" + s.port() + "/ with data " + s.data.dir);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (sdk.handle(ex) || c2.handle(ex)) return;
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equals(ex.getRequestMethod())) parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String name = ex.getRequestURI().getPath().substring(1);
            String host = ex.getRequestHeaders().getFirst("Host");
            String self = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
            String dataset = p.getOrDefault("dataset", name.equals("feedback.php") ? "feedbackInfo" : "");
            List<Map<String, String>> rows;
            try {
                rows = rows(name, dataset, p, self);
            } catch (RuntimeException e) {
                json(ex, p, dataset, List.of(), e.toString());
                return;
            }
            if (rows != null) json(ex, p, dataset, rows, null);
            else page(ex, name, p, self);
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), "");
        } finally {
            ex.close();
        }
    }

    /** Query or form pairs; the app writes a missing value as "null", which counts as absent here. */
    private static void parse(String query, Map<String, String> p) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            String value = URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            if (!value.equals("null")) p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), value);
        }
    }

    private static String v(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static double num(Map<String, String> p, String key) {
        return Double.parseDouble(v(p, key));
    }

    private static int num(String s, int otherwise) {
        return s.matches("\\d+") ? Integer.parseInt(s) : otherwise;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private void send(HttpExchange ex, int code, String type, byte[] body, String note) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        System.out.println(code + note + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
    }

    /** The LoadJson reply: status 200 with rows, 400 when none match, 500 when the request can't be answered; rs/rn page the rows. */
    private void json(HttpExchange ex, Map<String, String> p, String dataset, List<Map<String, String>> all, String error) throws IOException {
        int rs = Math.min(num(v(p, "rs"), 0), all.size());
        List<Map<String, String>> rows = all.subList(rs, Math.min(all.size(), rs + num(v(p, "rn"), all.size())));
        int status = error != null ? 500 : rows.isEmpty() ? 400 : 200;
        StringBuilder b = new StringBuilder("{\"status\":" + status + ",\"id\":" + num(v(p, "id"), 0) + ",\"dataset\":" + q(dataset)
                + ",\"row\":" + all.size() + ",\"row_start\":" + rs + ",\"row_num\":" + rows.size()
                + ",\"result\":" + q(error != null ? error : status == 200 ? "success" : "no data") + ",\"message\":" + q(data.message) + ",\"data\":[");
        for (int i = 0; i < rows.size(); i++) {
            b.append(i == 0 ? "{" : ",{");
            int j = 0;
            for (Map.Entry<String, String> e : rows.get(i).entrySet()) b.append(j++ == 0 ? "" : ",").append(q(e.getKey())).append(':').append(q(e.getValue()));
            b.append('}');
        }
        send(ex, 200, "application/json; charset=utf-8", b.append("]}").toString().getBytes(StandardCharsets.UTF_8), " (status " + status + ")");
    }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void html(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body style=\"font-family:sans-serif;margin:16px\">" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), "");
    }

    // ------------------------------------------------------------------ JSON scripts

    /** The rows a JSON script answers, or null when the name is no JSON script. */
    private List<Map<String, String>> rows(String script, String dataset, Map<String, String> p, String self) throws IOException {
        switch (script) {
            case "country_list.php": return countryRows(p);
            case "surface_version.php": return surfaceRows(p);
            case "station_info.php": return stationRows(dataset, p);
            case "line_info.php": return lineRows(dataset, p, self);
            case "spot_info.php": return spotRows(dataset, p, self);
            case "ex_spot.php": return hotelRows(dataset, p, self);
            case "ex_station.php": return exStationRows(dataset, p);
            case "ex_photo.php": return photoRows(dataset, p);
            case "weather_info.php": return weatherRows(dataset, p);
            case "ex_route.php": return routeRows(dataset, p, self);
            case "ex_timetable.php": return timetableRows(dataset, p, self);
            case "feedback.php": return feedbackRows(p);
            default: return null;
        }
    }

    private static IllegalArgumentException unknown(String dataset) {
        return new IllegalArgumentException("unknown dataset " + dataset);
    }

    private List<Map<String, String>> countryRows(Map<String, String> p) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> c : data.countries.values()) {
            rows.add(Data.row("country_cd", c.get("country_cd"), "country_number", c.get("country_number"), "def_surface_cd", c.get("def_surface_cd"),
                    "country_name", data.text("country", c.get("country_cd"), v(p, "ld")),
                    "country_section_name", data.text("section", c.get("country_cd"), v(p, "ld")), "lang_cds_str", c.get("langs"),
                    "def_lang_a_cds_str", c.get("def_lang_a"), "lang_a_cds_str", c.get("lang_a"), "function_str", c.get("functions"),
                    "date_start", c.get("date_start")));
        }
        return rows;
    }

    /** Maps of country cc (all when empty) in language lc (all of the country's when empty) whose extension matches the pattern ex. */
    private List<Map<String, String>> surfaceRows(Map<String, String> p) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> s : data.surfaces.values()) {
            if (!v(p, "cc").isEmpty() && !v(p, "cc").equals(s.get("country_cd"))) continue;
            if (!v(p, "ex").isEmpty() && !s.get("file_ext").matches(v(p, "ex"))) continue;
            for (String lang : data.countries.get(s.get("country_cd")).get("langs").split(",")) {
                if (!v(p, "lc").isEmpty() && !v(p, "lc").equals(lang)) continue;
                rows.add(Data.row("surface_cd", s.get("surface_cd"), "country_cd", s.get("country_cd"), "lang_cd", lang,
                        "surface_version", s.get("version"), "file_ext", s.get("file_ext"),
                        "file_size", Integer.toString(mapFile(s.get("surface_cd") + lang + "_" + s.get("version"), s.get("file_ext")).length),
                        "surface_name", data.text("surface", s.get("surface_cd"), lang), "surface_summary", data.text("summary", s.get("surface_cd"), lang),
                        "pos_x_center", Integer.toString(Integer.parseInt(s.get("width")) / 2),
                        "pos_y_center", Integer.toString(Integer.parseInt(s.get("height")) / 2)));
            }
        }
        return rows;
    }

    /** A map file as the app downloads it: fn = surface_cd + lang + "_" + version, without the leading base bytes. */
    private byte[] mapFile(String fn, String ext) throws IOException {
        Matcher m = Pattern.compile("([0-9]+)([-A-Za-z]+)_([0-9]+)").matcher(fn);
        Map<String, String> s = m.matches() ? data.surfaces.get(m.group(1)) : null;
        if (s == null || !s.get("version").equals(m.group(3)) || !(ext.isEmpty() || ext.equals(s.get("file_ext")))
                || !Arrays.asList(data.countries.get(s.get("country_cd")).get("langs").split(",")).contains(m.group(2))) return null;
        byte[] all = Files.readAllBytes(data.dir.resolve("maps/" + s.get("surface_cd") + "_" + s.get("version") + "." + s.get("file_ext")));
        if (!Arrays.equals(base, Arrays.copyOf(all, base.length))) throw new IOException("map file does not start with maps/base.png");
        return Arrays.copyOfRange(all, base.length, all.length);
    }

    private Map<String, String> stationRow(Map<String, String> st, Map<String, String> surface, String lc, String la) {
        String cd = st.get("station_cd");
        List<Map<String, String>> at = data.linesAt(cd);
        StringBuilder numbers = new StringBuilder();
        for (Map<String, String> line : at) {
            String n = data.numberAt(line.get("line_cd"), cd);
            if (!n.isEmpty()) numbers.append(n).append(',').append(line.get("color")).append('#');
        }
        String name = data.text("station", cd, lc);
        Map<String, String> r = Data.row("station_cd", cd, "station_kind", st.get("kind"), "station_g_cd", cd, "station_g_kind", st.get("kind"),
                "station_name", name, "station_unique", "", "station_name_u", name, "station_name_a1", la.isEmpty() || la.equals(lc) ? "" : data.text("station", cd, la),
                "station_number", at.isEmpty() ? "" : data.numberAt(at.get(0).get("line_cd"), cd), "station_number_str", numbers.toString(),
                "line_color", at.isEmpty() ? "" : at.get(0).get("color"), "pref_name", data.text("pref", st.get("pref"), lc),
                "country_cd", st.get("country_cd"), "lon", st.get("lon"), "lat", st.get("lat"));
        if (surface != null) {
            int[] xy = Data.project(surface, Data.num(st, "lat"), Data.num(st, "lon"));
            r.putAll(Data.row("surface_cd", surface.get("surface_cd"), "surface_version", surface.get("version"), "surface_sort", "1",
                    "posx", Integer.toString(xy[0]), "posy", Integer.toString(xy[1]), "zm", surface.get("zm")));
        }
        return r;
    }

    /** Stations of country cc (all when empty), nearest the position first, within the given metres. */
    private List<Map<String, String>> stationsNear(double lat, double lon, String cc, double metres) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> st : data.stations.values()) {
            if ((cc.isEmpty() || cc.equals(st.get("country_cd"))) && Data.metres(st, lat, lon) <= metres) list.add(st);
        }
        list.sort(Comparator.comparingDouble(st -> Data.metres(st, lat, lon)));
        return list;
    }

    private List<Map<String, String>> stationRows(String dataset, Map<String, String> p) {
        String lc = v(p, "lc"), la = v(p, "la"), fs = v(p, "fs");
        List<Map<String, String>> rows = new ArrayList<>();
        switch (dataset) {
            case "stationInfoByPosition": {
                // The station drawn nearest the tapped point of map fc, within df map pixels (default 48).
                Map<String, String> surface = data.surfaces.get(v(p, "fc"));
                double best = v(p, "df").matches("[0-9.]+") ? Double.parseDouble(v(p, "df")) : 48;
                Map<String, String> found = null;
                for (Map<String, String> st : data.stations.values()) {
                    if (surface == null || !st.get("country_cd").equals(surface.get("country_cd"))
                            || !Data.covers(surface, Data.num(st, "lat"), Data.num(st, "lon"))) continue;
                    int[] xy = Data.project(surface, Data.num(st, "lat"), Data.num(st, "lon"));
                    double d = Math.hypot(xy[0] - num(p, "px"), xy[1] - num(p, "py"));
                    if (d <= best) { best = d; found = st; }
                }
                if (found != null) rows.add(stationRow(found, surface, lc, la));
                return rows;
            }
            case "mapInfoByPosition":
            case "nextSurfaceInfoByPosition": {
                // The place at point px,py of map fc; for the next map, that place on another map of the country.
                Map<String, String> surface = data.surfaces.get(v(p, "fc"));
                if (surface == null) return rows;
                double[] ll = Data.unproject(surface, num(p, "px"), num(p, "py"));
                Map<String, String> target = dataset.equals("mapInfoByPosition") ? surface : null;
                for (Map<String, String> s : data.surfaces.values()) {
                    if (target == null && s != surface && s.get("country_cd").equals(surface.get("country_cd")) && Data.covers(s, ll[0], ll[1])) target = s;
                }
                if (target == null) return rows;
                int[] xy = Data.project(target, ll[0], ll[1]);
                rows.add(Data.row("country_cd", target.get("country_cd"), "lon", String.format(Locale.ROOT, "%.6f", ll[1]),
                        "lat", String.format(Locale.ROOT, "%.6f", ll[0]), "surface_cd", target.get("surface_cd"), "surface_version", target.get("version"),
                        "surface_sort", "1", "posx", Integer.toString(xy[0]), "posy", Integer.toString(xy[1]),
                        "zm", dataset.equals("mapInfoByPosition") ? target.get("map_zm") : v(p, "zm")));
                return rows;
            }
            case "stationListByName":
            case "stationListMultiCountriesByName":
                for (Map<String, String> st : data.stations.values()) {
                    boolean country = dataset.equals("stationListMultiCountriesByName") || v(p, "cc").isEmpty() || v(p, "cc").equals(st.get("country_cd"));
                    if (country && !v(p, "q").isBlank() && data.textContains("station", st.get("station_cd"), v(p, "q").trim())) {
                        Map<String, String> r = stationRow(st, data.surfaceOf(st, fs), lc, la);
                        r.put("query", v(p, "q"));
                        rows.add(r);
                    }
                }
                return rows;
            case "stationListByMapLocation":
            case "stationListByStationInfoMapLocation":
                // Stations within ds metres (default 3000) of the map centre.
                for (Map<String, String> st : stationsNear(num(p, "lat"), num(p, "lon"), v(p, "cc"), num(v(p, "ds"), 3000))) {
                    rows.add(stationRow(st, data.surfaceOf(st, fs), lc, la));
                }
                return rows;
            default:
                if (dataset.startsWith("station") && dataset.endsWith("Station")) {
                    Map<String, String> st = data.stations.get(v(p, "sc"));
                    if (st != null) rows.add(stationRow(st, data.surfaceOf(st, fs), lc, la));
                } else if (dataset.startsWith("station") && dataset.endsWith("Location")) {
                    // The nearest station within 50 km of the position, in country cc when given.
                    for (Map<String, String> st : stationsNear(num(p, "lat"), num(p, "lon"), v(p, "cc"), 50000)) {
                        rows.add(stationRow(st, data.surfaceOf(st, fs), lc, la));
                        break;
                    }
                } else {
                    throw unknown(dataset);
                }
                return rows;
        }
    }

    private Map<String, String> lineRow(Map<String, String> line, String lc, String la, String self) {
        String cd = line.get("line_cd");
        String nameA = la.isEmpty() || la.equals(lc) ? "" : data.text("line", cd, la);
        return Data.row("line_cd", cd, "line_kind", line.get("kind"), "line_number", line.get("number"), "line_color", line.get("color"),
                "line_type", "0", "line_name", data.text("line", cd, lc), "line_name_a", nameA, "line_name_a1", nameA, "service", line.get("service"),
                "url", self + "line_traffic_content.php?dataset=trafficContentByLine&line=" + cd + "&ld=" + enc(lc));
    }

    private List<Map<String, String>> lineRows(String dataset, Map<String, String> p, String self) {
        String lc = v(p, "lc"), la = v(p, "la"), sc = v(p, "sc");
        List<Map<String, String>> rows = new ArrayList<>();
        switch (dataset) {
            case "lineInfoByLine":
            case "lineUrlByLine":
                if (data.lines.containsKey(v(p, "line"))) rows.add(lineRow(data.lines.get(v(p, "line")), lc, la, self));
                return rows;
            case "trafficListByStation":
                for (Map<String, String> line : data.linesAt(sc)) {
                    Map<String, String> r = lineRow(line, lc, la, self);
                    r.put("line_station_number", data.numberAt(line.get("line_cd"), sc));
                    rows.add(r);
                }
                return rows;
            case "stopInfoByLine":
            case "stopInfoByLineStation":
            case "stopInfoByLineStopStation":
                // Stops of line lg in order; the row of station sc carries arrow dr. A stop with more
                // than one connecting line gets one more row for each further connection.
                if (!data.lines.containsKey(v(p, "lg"))) return rows;
                for (Map<String, String> stop : data.stopsOf(v(p, "lg"))) {
                    Map<String, String> st = data.stations.get(stop.get("station_cd"));
                    String cd = st.get("station_cd");
                    String name = data.text("station", cd, lc), nameA = la.isEmpty() || la.equals(lc) ? "" : data.text("station", cd, la);
                    List<Map<String, String>> others = data.linesAt(cd);
                    others.removeIf(l -> l.get("line_cd").equals(v(p, "lg")));
                    Map<String, String> r = lineRow(data.lines.get(v(p, "lg")), lc, la, self);
                    r.putAll(Data.row("station_cd", cd, "station_kind", st.get("kind"), "station_name", name, "station_unique", "", "station_name_u", name,
                            "station_name_a1", nameA, "station_number", stop.get("number"), "pref_cd", st.get("pref"),
                            "pref_name", data.text("pref", st.get("pref"), lc), "dir", v(p, "dr"),
                            "arrow", !cd.equals(sc) ? "0" : v(p, "dr").matches("[12]") ? v(p, "dr") : "3", "active", "1", "station_exists", "1",
                            "line_n_exists", Integer.toString(others.size())));
                    if (others.isEmpty()) rows.add(r);
                    for (Map<String, String> other : others) {
                        Map<String, String> c = new LinkedHashMap<>(r);
                        c.putAll(Data.row("line_n_cd", other.get("line_cd"), "line_n_kind", other.get("kind"), "line_n_number", other.get("number"),
                                "line_n_color", other.get("color"), "line_n_type", "0", "line_n_name", data.text("line", other.get("line_cd"), lc),
                                "line_n_name_a1", la.isEmpty() || la.equals(lc) ? "" : data.text("line", other.get("line_cd"), la),
                                "station_n_cd", cd, "station_n_kind", st.get("kind"), "station_n_name", name, "station_n_unique", "",
                                "station_n_name_u", name, "station_n_name_a1", nameA, "station_n_number", data.numberAt(other.get("line_cd"), cd),
                                "pref_n_cd", st.get("pref"), "pref_n_name", r.get("pref_name")));
                        rows.add(c);
                    }
                }
                return rows;
            default:
                if (!dataset.startsWith("lineInfoByStation") && !dataset.equals("addLineInfoByStation")) throw unknown(dataset);
                // One row per line of kind lk (all when 0) at station sc and direction with a next stop.
                Map<String, String> st = data.stations.get(sc);
                if (st == null) return rows;
                List<Map<String, String>> photos = photos(sc);
                for (Map<String, String> line : data.linesAt(sc)) {
                    if (num(v(p, "lk"), 0) != 0 && !v(p, "lk").equals(line.get("kind"))) continue;
                    for (int dir = 1; dir <= 2; dir++) {
                        List<String> order = routes.order(line, dir);
                        int k = order.indexOf(sc);
                        if (k == order.size() - 1) continue;
                        Map<String, String> r = stationRow(st, data.surfaceOf(st, ""), lc, la);
                        String[] w = weatherNow(st);
                        String pc = photos.isEmpty() ? "" : photos.get(0).get("photo_cd");
                        r.putAll(Data.row("weather_icon", w[0], "temp", w[1],
                                "photo_url_thumb", pc.isEmpty() ? "" : self + "load_ex_photo.php?pc=" + pc + "&exsv=gplaces&thumb=1",
                                "photo_url_org", pc.isEmpty() ? "" : self + "load_ex_photo.php?pc=" + pc + "&exsv=gplaces", "ex_photo_cd", pc,
                                "ex_photo_attr", photos.isEmpty() ? "" : photos.get(0).get("attr"), "station_l_cd", sc, "line_station_cd", sc,
                                "line_station_kind", st.get("kind"), "line_station_name", r.get("station_name"), "line_station_unique", "",
                                "line_station_name_u", r.get("station_name"), "line_station_number", data.numberAt(line.get("line_cd"), sc),
                                "company_cd", line.get("company"), "company_kind", line.get("kind"), "company_name", data.text("company", line.get("company"), lc)));
                        r.putAll(lineRow(line, lc, la, self));
                        r.putAll(Data.row("line_g_cd", line.get("line_cd"), "line_dir", Integer.toString(dir),
                                "station_f_cd_1", order.get(order.size() - 1), "station_f_name_1", data.text("station", order.get(order.size() - 1), lc),
                                "station_n_cd", order.get(k + 1), "station_n_name", data.text("station", order.get(k + 1), lc),
                                "station_n_number", data.numberAt(line.get("line_cd"), order.get(k + 1)), "station_n_exists", "1"));
                        rows.add(r);
                    }
                }
                return rows;
        }
    }

    private List<Map<String, String>> photos(String stationCd) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> ph : data.photos.values()) if (ph.get("station_cd").equals(stationCd)) list.add(ph);
        return list;
    }

    /** Spots (spotHotel...: hotels only) within ds metres (default 3000) of the position, nearest first. */
    private List<Map<String, String>> spotRows(String dataset, Map<String, String> p, String self) {
        if (!dataset.startsWith("spotList") && !dataset.startsWith("spotHotelList")) throw unknown(dataset);
        double lat = num(p, "lat"), lon = num(p, "lon");
        List<Map<String, String>> spots = new ArrayList<>();
        for (Map<String, String> sp : data.spots.values()) {
            if ((v(p, "cc").isEmpty() || v(p, "cc").equals(sp.get("country_cd"))) && (!dataset.startsWith("spotHotel") || sp.get("kind").equals("820"))
                    && Data.metres(sp, lat, lon) <= num(v(p, "ds"), 3000)) spots.add(sp);
        }
        spots.sort(Comparator.comparingDouble(sp -> Data.metres(sp, lat, lon)));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> sp : spots) {
            rows.add(Data.row("spot_cd", sp.get("spot_cd"), "spot_kind", sp.get("kind"), "spot_kind_name", data.text("spot_kind", sp.get("kind"), v(p, "lc")),
                    "spot_type_name", data.text("spot_kind", sp.get("kind"), v(p, "lc")), "spot_name", data.text("spot", sp.get("spot_cd"), v(p, "lc")),
                    "pref_name", data.text("pref", sp.get("pref"), v(p, "lc")), "lon", sp.get("lon"), "lat", sp.get("lat"),
                    "dist", Long.toString(Math.round(Data.metres(sp, lat, lon))), "zm", "16",
                    "image_url", sp.get("photo").isEmpty() ? "" : self + "load_ex_photo.php?pc=" + sp.get("photo") + "&exsv=gplaces&thumb=1"));
        }
        return rows;
    }

    /** A hotel's offer: the nightly price for pna adults and pnc children, and a booking page. */
    private List<Map<String, String>> hotelRows(String dataset, Map<String, String> p, String self) {
        if (!dataset.equals("exSpotHotelInfoBySpot")) throw unknown(dataset);
        Map<String, String> sp = data.spots.get(v(p, "sc"));
        List<Map<String, String>> rows = new ArrayList<>();
        if (sp == null || !sp.get("kind").equals("820")) return rows;
        int adults = num(v(p, "pna"), 1), children = num(v(p, "pnc"), 0);
        rows.add(Data.row("spot_cd", sp.get("spot_cd"), "ex_spot_cd", sp.get("spot_cd"), "ex_service", v(p, "exsv"), "hotel_id", sp.get("spot_cd"),
                "hotel_name", data.text("spot", sp.get("spot_cd"), v(p, "lc")), "review_score", sp.get("review_score"),
                "review_count", sp.get("review_count"), "currency", sp.get("currency"),
                "daily_rate", amount(adults * Data.num(sp, "rate_adult") + children * Data.num(sp, "rate_child")),
                "image_url", sp.get("photo").isEmpty() ? "" : self + "load_ex_photo.php?pc=" + sp.get("photo") + "&exsv=gplaces",
                "landing_url", self + "hotel.php?sc=" + sp.get("spot_cd") + "&ckin=" + enc(v(p, "ckin")) + "&ckout=" + enc(v(p, "ckout"))
                        + "&pna=" + adults + "&pnc=" + children + "&lc=" + enc(v(p, "lc")),
                "lat", sp.get("lat"), "lon", sp.get("lon"), "resource_name", sp.get("resource")));
        return rows;
    }

    static String amount(double a) {
        return a == Math.rint(a) ? Long.toString((long) a) : String.format(Locale.ROOT, "%.2f", a);
    }

    /** The station's code at service exsv: one registered by regExStationByStation (exsc, exsn), else its own. */
    private List<Map<String, String>> exStationRows(String dataset, Map<String, String> p) {
        if (!dataset.equals("exStationByStation") && !dataset.equals("exStationListByStation") && !dataset.equals("regExStationByStation")) throw unknown(dataset);
        Map<String, String> st = data.stations.get(v(p, "sc"));
        List<Map<String, String>> rows = new ArrayList<>();
        if (st == null) return rows;
        String key = v(p, "sc") + "|" + v(p, "exsv");
        if (dataset.equals("regExStationByStation") && !v(p, "exsc").isEmpty()) exStations.put(key, new String[] {v(p, "exsc"), v(p, "exsn")});
        String name = data.text("station", v(p, "sc"), v(p, "lc"));
        String[] ex = exStations.getOrDefault(key, new String[] {v(p, "sc"), name});
        rows.add(Data.row("station_cd", v(p, "sc"), "station_name", name, "ex_service", v(p, "exsv"), "ex_station_cd", ex[0], "ex_station_name", ex[1]));
        return rows;
    }

    private List<Map<String, String>> photoRows(String dataset, Map<String, String> p) {
        if (!dataset.startsWith("exPhoto")) throw unknown(dataset);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> ph : photos(v(p, "sc"))) {
            rows.add(Data.row("station_cd", ph.get("station_cd"), "ex_service", v(p, "exsv").isEmpty() ? "gplaces" : v(p, "exsv"),
                    "ex_photo_cd", ph.get("photo_cd"), "ex_photo_attr", ph.get("attr")));
        }
        return rows;
    }

    /** The weather area nearest the position. */
    private String area(double lat, double lon) {
        Map<String, String> best = data.weather.get(0);
        for (Map<String, String> w : data.weather) if (Data.metres(w, lat, lon) < Data.metres(best, lat, lon)) best = w;
        return best.get("area");
    }

    /** Icon and temperature of the current 3-hour slot at a station. */
    private String[] weatherNow(Map<String, String> st) {
        String area = area(Data.num(st, "lat"), Data.num(st, "lon"));
        for (Map<String, String> w : data.weather) {
            if (w.get("area").equals(area) && w.get("type").equals("h") && w.get("n").equals("0")) return new String[] {w.get("icon"), w.get("temp_max")};
        }
        return new String[] {"", ""};
    }

    /** Forecast of the area nearest the position: days from today (type d) and 3-hour slots from now (type h). */
    private List<Map<String, String>> weatherRows(String dataset, Map<String, String> p) {
        if (!dataset.equals("weatherInfoByLocation")) throw unknown(dataset);
        double lat = num(p, "lat"), lon = num(p, "lon");
        Map<String, String> st = stationsNear(lat, lon, "", Double.MAX_VALUE).get(0);
        ZoneId zone = ZoneId.of(data.countries.get(st.get("country_cd")).get("timezone"));
        String area = area(lat, lon);
        long now = Instant.now().getEpochSecond(), slot = now - now % 10800;
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> w : data.weather) {
            if (!w.get("area").equals(area)) continue;
            int n = Integer.parseInt(w.get("n"));
            long dt = w.get("type").equals("d") ? LocalDate.now(zone).plusDays(n).atTime(12, 0).atZone(zone).toEpochSecond() : slot + n * 10800L;
            String sky = data.text("weather", w.get("icon"), v(p, "lc"));
            rows.add(Data.row("station_cd", st.get("station_cd"), "station_name", data.text("station", st.get("station_cd"), v(p, "lc")),
                    "station_kind", st.get("kind"), "place_name", data.text("area", area, v(p, "lc")), "type", w.get("type"),
                    "dt_txt", f.format(Instant.ofEpochSecond(dt)), "dt", Long.toString(dt), "timezone", zone.getId(), "weather_main", sky,
                    "weather_description", sky, "weather_icon", w.get("icon"), "temp_min", w.get("temp_min"), "temp_max", w.get("temp_max"),
                    "clouds", w.get("clouds"), "rains", w.get("rains")));
        }
        return rows;
    }

    /** The country of a route request: cc, else the departure station's. */
    private Map<String, String> country(Map<String, String> p) {
        if (data.countries.containsKey(v(p, "cc"))) return data.countries.get(v(p, "cc"));
        String st = routes.station(v(p, "scf"));
        return data.countries.get(st != null ? data.stations.get(st).get("country_cd") : data.countries.keySet().iterator().next());
    }

    private List<Map<String, String>> routeRows(String dataset, Map<String, String> p, String self) {
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> country = country(p);
        ZoneId zone = ZoneId.of(country.get("timezone"));
        switch (dataset) {
            case "routeUrlByStation":
                if (routes.station(v(p, "scf")) == null || routes.station(v(p, "sct")) == null) return rows;
                StringBuilder url = new StringBuilder(self + "route.php?");
                for (String k : new String[] {"scf", "sct", "scv", "cc", "lc", "rtype", "rdate", "rtime"}) url.append(k).append('=').append(enc(v(p, k))).append('&');
                rows.add(Data.row("station_cd", v(p, "scf"), "url", url.substring(0, url.length() - 1)));
                return rows;
            case "transitByStation":
                for (List<Routes.Leg> legs : routes.search(p, 3, zone)) rows.add(routes.transitRow(legs, v(p, "lc"), country, zone));
                return rows;
            default:
                throw unknown(dataset);
        }
    }

    private List<Map<String, String>> timetableRows(String dataset, Map<String, String> p, String self) {
        if (!dataset.equals("timetableUrlByStation")) throw unknown(dataset);
        List<Map<String, String>> rows = new ArrayList<>();
        if (data.stations.containsKey(v(p, "sc"))) rows.add(Data.row("station_cd", v(p, "sc"), "url", self + "timetable.php?sc=" + v(p, "sc") + "&lc=" + enc(v(p, "lc"))));
        return rows;
    }

    /** Takes a feedback body (POST body=...) and answers its number. */
    private List<Map<String, String>> feedbackRows(Map<String, String> p) {
        List<Map<String, String>> rows = new ArrayList<>();
        if (v(p, "body").isBlank()) return rows;
        int no = feedbackNo.incrementAndGet();
        System.out.println("feedback " + no + ": " + v(p, "body"));
        rows.add(Map.of("feedback_no", Integer.toString(no)));
        return rows;
    }

    // ------------------------------------------------------------------ files and pages

    private void page(HttpExchange ex, String name, Map<String, String> p, String self) throws IOException {
        String lc = v(p, "lc");
        switch (name) {
            case "load_surface_file.php": {
                byte[] map = mapFile(v(p, "fn"), v(p, "ex"));
                if (map != null) { send(ex, 200, "application/octet-stream", map, ""); return; }
                break;
            }
            case "load_ex_photo.php": {
                Map<String, String> ph = data.photos.get(v(p, "pc"));
                if (ph != null) { send(ex, 200, "image/png", Files.readAllBytes(data.dir.resolve("photos/" + ph.get("file"))), ""); return; }
                break;
            }
            case "load_banner_file.php": {
                String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body style=\"margin:0\"><div style=\"width:"
                        + num(v(p, "w"), 320) + "px;height:" + num(v(p, "h"), 50) + "px;background:#1565C0;color:#FFFFFF;display:flex;"
                        + "align-items:center;justify-content:center;font:bold 14px sans-serif\">" + esc(data.text("banner", "house", lc)) + "</div></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), "");
                return;
            }
            case "route.php": {
                Map<String, String> country = country(p);
                ZoneId zone = ZoneId.of(country.get("timezone"));
                DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm").withZone(zone);
                StringBuilder b = new StringBuilder("<h1>" + esc(data.text("ui", "route", lc)) + "</h1>");
                List<List<Routes.Leg>> found = routes.search(p, 3, zone);
                if (found.isEmpty()) b.append("<p>").append(esc(data.text("ui", "no_route", lc))).append("</p>");
                for (List<Routes.Leg> legs : found) {
                    Routes.Leg first = legs.get(0), last = legs.get(legs.size() - 1);
                    b.append("<h2>").append(hm.format(Instant.ofEpochSecond(first.dep))).append(" &rarr; ").append(hm.format(Instant.ofEpochSecond(last.arr)))
                            .append(" (").append((last.arr - first.dep) / 60).append(' ').append(esc(data.text("ui", "min", lc))).append(")</h2><ol>");
                    for (Routes.Leg leg : legs) {
                        List<String> order = routes.order(leg.line, leg.dir);
                        b.append("<li><span style=\"color:#").append(leg.line.get("color")).append("\">&#9632;</span> ")
                                .append(hm.format(Instant.ofEpochSecond(leg.dep))).append(' ').append(esc(data.text("station", leg.stations.get(0), lc)))
                                .append(" &mdash; ").append(esc(data.text("line", leg.line.get("line_cd"), lc))).append(" &rarr; ")
                                .append(esc(data.text("station", order.get(order.size() - 1), lc))).append(" &mdash; ")
                                .append(hm.format(Instant.ofEpochSecond(leg.arr))).append(' ')
                                .append(esc(data.text("station", leg.stations.get(leg.stations.size() - 1), lc))).append("</li>");
                    }
                    b.append("</ol>");
                }
                html(ex, data.text("ui", "route", lc), b.toString());
                return;
            }
            case "timetable.php": {
                Map<String, String> st = data.stations.get(v(p, "sc"));
                if (st == null) break;
                ZoneId zone = ZoneId.of(data.countries.get(st.get("country_cd")).get("timezone"));
                LocalDate day = LocalDate.now(zone);
                long dayStart = day.atStartOfDay(zone).toEpochSecond();
                StringBuilder b = new StringBuilder("<h1>" + esc(data.text("station", v(p, "sc"), lc)) + " " + esc(data.text("ui", "timetable", lc)) + "</h1>");
                for (Map<String, String> line : data.linesAt(v(p, "sc"))) {
                    for (int dir = 1; dir <= 2; dir++) {
                        List<String> order = routes.order(line, dir);
                        if (order.indexOf(v(p, "sc")) == order.size() - 1) continue;
                        b.append("<h2 style=\"border-left:8px solid #").append(line.get("color")).append(";padding-left:8px\">")
                                .append(esc(data.text("line", line.get("line_cd"), lc))).append(" &rarr; ")
                                .append(esc(data.text("station", order.get(order.size() - 1), lc))).append("</h2><table>");
                        Map<Long, StringBuilder> hours = new TreeMap<>();
                        for (long d : routes.departures(line, dir, v(p, "sc"), day, zone)) {
                            hours.computeIfAbsent((d - dayStart) / 3600, h -> new StringBuilder()).append(String.format(" %02d", (d - dayStart) / 60 % 60));
                        }
                        hours.forEach((h, mins) -> b.append(String.format("<tr><th>%02d</th><td>%s</td></tr>", h % 24, mins)));
                        b.append("</table>");
                    }
                }
                html(ex, data.text("ui", "timetable", lc), b.toString());
                return;
            }
            case "line_traffic_content.php": {
                Map<String, String> line = data.lines.get(v(p, "line"));
                if (line == null) break;
                String lang = v(p, "ld").isEmpty() ? lc : v(p, "ld");
                html(ex, data.text("line", line.get("line_cd"), lang), "<h1 style=\"border-left:8px solid #" + line.get("color") + ";padding-left:8px\">"
                        + esc(data.text("line", line.get("line_cd"), lang)) + "</h1><p>" + esc(data.text("company", line.get("company"), lang))
                        + "</p><p>" + esc(data.text("traffic", line.get("line_cd"), lang)) + "</p>");
                return;
            }
            case "hotel.php": {
                Map<String, String> sp = data.spots.get(v(p, "sc"));
                if (sp == null || !sp.get("kind").equals("820")) break;
                int adults = num(v(p, "pna"), 1), children = num(v(p, "pnc"), 0);
                double rate = adults * Data.num(sp, "rate_adult") + children * Data.num(sp, "rate_child");
                String in = v(p, "ckin").replace("-", ""), out = v(p, "ckout").replace("-", "");
                long nights = in.matches("\\d{8}") && out.matches("\\d{8}") ? ChronoUnit.DAYS.between(LocalDate.parse(in, DateTimeFormatter.BASIC_ISO_DATE),
                        LocalDate.parse(out, DateTimeFormatter.BASIC_ISO_DATE)) : 1;
                html(ex, data.text("spot", sp.get("spot_cd"), lc), "<h1>" + esc(data.text("spot", sp.get("spot_cd"), lc)) + "</h1><p>"
                        + esc(v(p, "ckin")) + " &rarr; " + esc(v(p, "ckout")) + " (" + nights + ")</p><p>" + adults + " + " + children + "</p><p>"
                        + amount(rate) + " " + sp.get("currency") + " &times; " + nights + " = " + amount(rate * nights) + " " + sp.get("currency") + "</p>");
                return;
            }
            case "article.php": {
                for (Map<String, String> a : data.articles) {
                    if (!a.get("article_id").equals(v(p, "id"))) continue;
                    html(ex, data.text("article_title", a.get("article_id"), lc), "<h1>" + esc(data.text("article_title", a.get("article_id"), lc))
                            + "</h1><p><small>" + esc(a.get("date")) + "</small></p>"
                            + (a.get("photo").isEmpty() ? "" : "<img src=\"" + self + "load_ex_photo.php?pc=" + a.get("photo") + "\" width=\"100%\">")
                            + "<p>" + esc(data.text("article_body", a.get("article_id"), lc)) + "</p>");
                    return;
                }
                break;
            }
            case "topics.rss": {
                // Articles about stations of country cc (all when empty), as the app's RssParse reads them.
                StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Topics</title>");
                for (Map<String, String> a : data.articles) {
                    if (!v(p, "cc").isEmpty() && !data.stations.get(a.get("station_cd")).get("country_cd").equals(v(p, "cc"))) continue;
                    b.append("\n<item><title>").append(esc(data.text("article_title", a.get("article_id"), lc))).append("</title><link>")
                            .append(esc(self + "article.php?id=" + a.get("article_id") + "&lc=" + enc(lc))).append("</link><pubDate>").append(a.get("date"))
                            .append("</pubDate><description>").append(esc(data.text("article_body", a.get("article_id"), lc))).append("</description>")
                            .append(a.get("photo").isEmpty() ? "" : "<thumbnail>" + esc(self + "load_ex_photo.php?pc=" + a.get("photo") + "&thumb=1") + "</thumbnail>")
                            .append("<meta key=\"station_cd\">").append(a.get("station_cd")).append("</meta><category>").append(a.get("category")).append("</category></item>");
                }
                send(ex, 200, "application/rss+xml; charset=utf-8", b.append("\n</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8), "");
                return;
            }
            default: {
                // Flags and plain pages are files under the data directory.
                Path f = data.dir.resolve(name).normalize();
                if ((f.startsWith(data.dir.resolve("flags")) || f.startsWith(data.dir.resolve("pages"))) && Files.isRegularFile(f)) {
                    send(ex, 200, name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(f), "");
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), "");
    }
}
