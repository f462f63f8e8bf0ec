// Stand-in for the railway map web API's data store: the tab-separated tables under stubs/data,
// read once when the stand-in server starts. Not the real service's data.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {
    final Path dir;
    final Map<String, Map<String, String>> countries, surfaces, lines, stations, spots, photos;
    final List<Map<String, String>> stops, weather, articles;
    /** The replies' meta message: [key]value settings the app saves (message.txt). */
    final String message;
    private final Map<String, String> texts = new HashMap<>();

    Data(Path dir) throws IOException {
        this.dir = dir;
        countries = keyed(read("countries.tsv"));
        surfaces = keyed(read("surfaces.tsv"));
        lines = keyed(read("lines.tsv"));
        stations = keyed(read("stations.tsv"));
        spots = keyed(read("spots.tsv"));
        photos = keyed(read("photos.tsv"));
        stops = read("stops.tsv");
        weather = read("weather.tsv");
        articles = read("articles.tsv");
        message = Files.readString(dir.resolve("message.txt"), StandardCharsets.UTF_8).trim();
        for (Map<String, String> t : read("texts.tsv")) {
            texts.put(t.get("table") + "|" + t.get("code") + "|" + t.get("lang"), t.get("text"));
        }
    }

    /** Rows of a table: lines starting with '#' are comments, the first other line names the columns. */
    private List<Map<String, String>> read(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (head == null) { head = cells; continue; }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, Map<String, String>> keyed(List<Map<String, String>> rows) {
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for (Map<String, String> row : rows) map.put(row.values().iterator().next(), row);
        return map;
    }

    /** A reply row from key, value pairs, in order. */
    static Map<String, String> row(String... kv) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        return r;
    }

    /** A text in the language asked for, else in English, else "". */
    String text(String table, String code, String lang) {
        String s = texts.get(table + "|" + code + "|" + lang);
        return s != null ? s : texts.getOrDefault(table + "|" + code + "|en", "");
    }

    /** Whether a text of the table matches the query, in any language. */
    boolean textContains(String table, String code, String query) {
        String q = query.toLowerCase();
        for (Map.Entry<String, String> e : texts.entrySet()) {
            if (e.getKey().startsWith(table + "|" + code + "|") && e.getValue().toLowerCase().contains(q)) return true;
        }
        return false;
    }

    // ---- lines and stops

    List<Map<String, String>> stopsOf(String lineCd) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> s : stops) if (s.get("line_cd").equals(lineCd)) list.add(s);
        return list;
    }

    List<String> stationsOf(String lineCd) {
        List<String> list = new ArrayList<>();
        for (Map<String, String> s : stopsOf(lineCd)) list.add(s.get("station_cd"));
        return list;
    }

    /** Lines stopping at the station, in file order. */
    List<Map<String, String>> linesAt(String stationCd) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> line : lines.values()) {
            if (stationsOf(line.get("line_cd")).contains(stationCd)) list.add(line);
        }
        return list;
    }

    String numberAt(String lineCd, String stationCd) {
        for (Map<String, String> s : stopsOf(lineCd)) if (s.get("station_cd").equals(stationCd)) return s.get("number");
        return "";
    }

    // ---- geometry: a map image covers a lat/lon box linearly

    static double num(Map<String, String> row, String key) {
        return Double.parseDouble(row.get(key));
    }

    static int[] project(Map<String, String> surface, double lat, double lon) {
        double x = (lon - num(surface, "lon_w")) / (num(surface, "lon_e") - num(surface, "lon_w")) * num(surface, "width");
        double y = (num(surface, "lat_n") - lat) / (num(surface, "lat_n") - num(surface, "lat_s")) * num(surface, "height");
        return new int[] {(int) Math.round(x), (int) Math.round(y)};
    }

    static double[] unproject(Map<String, String> surface, double x, double y) {
        double lon = num(surface, "lon_w") + x / num(surface, "width") * (num(surface, "lon_e") - num(surface, "lon_w"));
        double lat = num(surface, "lat_n") - y / num(surface, "height") * (num(surface, "lat_n") - num(surface, "lat_s"));
        return new double[] {lat, lon};
    }

    static boolean covers(Map<String, String> surface, double lat, double lon) {
        return lat <= num(surface, "lat_n") && lat >= num(surface, "lat_s")
                && lon >= num(surface, "lon_w") && lon <= num(surface, "lon_e");
    }

    /** Metres between two positions. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static double metres(Map<String, String> row, double lat, double lon) {
        return metres(num(row, "lat"), num(row, "lon"), lat, lon);
    }

    /** The map a station is shown on: one the app already has (fs lists "cd_version,..."), else the first that covers it. */
    Map<String, String> surfaceOf(Map<String, String> station, String fs) {
        Map<String, String> first = null;
        for (Map<String, String> s : surfaces.values()) {
            if (!s.get("country_cd").equals(station.get("country_cd")) || !covers(s, num(station, "lat"), num(station, "lon"))) continue;
            if (first == null) first = s;
            for (String f : fs.split(",")) if (f.split("_")[0].equals(s.get("surface_cd"))) return s;
        }
        return first;
    }
}
