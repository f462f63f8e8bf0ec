// Stand-in for the route and timetable services behind the railway map web API (not the real
// ones): the fewest-minutes path over the stand-in data's lines, timed by each line's interval.
package stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Routes {
    /** One ride on one line: its stations in riding order, dir 1 down the stop list, 2 up it. */
    static final class Leg {
        Map<String, String> line;
        List<String> stations = new ArrayList<>();
        int dir;
        long dep, arr;
    }

    private final Data data;

    Routes(Data data) {
        this.data = data;
    }

    /** A route point: a station code, or "lat,lon" (the current position), which takes the nearest station. */
    String station(String code) {
        if (data.stations.containsKey(code)) return code;
        String[] ll = code.split(",");
        if (ll.length != 2) return null;
        String best = null;
        double bestM = Double.MAX_VALUE;
        for (Map<String, String> s : data.stations.values()) {
            double m = Data.metres(s, Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            if (m < bestM) { bestM = m; best = s.get("station_cd"); }
        }
        return best;
    }

    /** The fewest-minutes path from one station to another as legs; null when the stations are not joined. */
    List<Leg> path(String from, String to) {
        Map<String, Integer> dist = new HashMap<>();
        Map<String, String[]> prev = new HashMap<>();
        Set<String> done = new HashSet<>();
        dist.put(from, 0);
        while (true) {
            String s = null;
            for (Map.Entry<String, Integer> e : dist.entrySet()) {
                if (!done.contains(e.getKey()) && (s == null || e.getValue() < dist.get(s))) s = e.getKey();
            }
            if (s == null) return null;
            if (s.equals(to)) break;
            done.add(s);
            for (Map<String, String> line : data.linesAt(s)) {
                List<String> order = data.stationsOf(line.get("line_cd"));
                int i = order.indexOf(s);
                for (int j : new int[] {i - 1, i + 1}) {
                    if (j < 0 || j >= order.size()) continue;
                    int d = dist.get(s) + Integer.parseInt(line.get("minutes"));
                    if (d < dist.getOrDefault(order.get(j), Integer.MAX_VALUE)) {
                        dist.put(order.get(j), d);
                        prev.put(order.get(j), new String[] {s, line.get("line_cd")});
                    }
                }
            }
        }
        List<String[]> hops = new ArrayList<>();
        for (String s = to; prev.containsKey(s); s = prev.get(s)[0]) hops.add(new String[] {prev.get(s)[0], s, prev.get(s)[1]});
        Collections.reverse(hops);
        List<Leg> legs = new ArrayList<>();
        for (String[] hop : hops) {
            Leg leg = legs.isEmpty() ? null : legs.get(legs.size() - 1);
            if (leg == null || !leg.line.get("line_cd").equals(hop[2])) {
                leg = new Leg();
                leg.line = data.lines.get(hop[2]);
                List<String> order = data.stationsOf(hop[2]);
                leg.dir = order.indexOf(hop[1]) > order.indexOf(hop[0]) ? 1 : 2;
                leg.stations.add(hop[0]);
                legs.add(leg);
            }
            leg.stations.add(hop[1]);
        }
        return legs;
    }

    static int minutesOf(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2, 4));
    }

    /** The line's stations in the leg's direction. */
    List<String> order(Map<String, String> line, int dir) {
        List<String> order = data.stationsOf(line.get("line_cd"));
        if (dir == 2) Collections.reverse(order);
        return order;
    }

    /** Departures (epoch seconds) of the line from a station in a direction over one service day. */
    List<Long> departures(Map<String, String> line, int dir, String station, LocalDate day, ZoneId zone) {
        int offset = order(line, dir).indexOf(station) * Integer.parseInt(line.get("minutes"));
        long dayStart = day.atStartOfDay(zone).toEpochSecond();
        List<Long> list = new ArrayList<>();
        for (int m = minutesOf(line.get("first")); m <= minutesOf(line.get("last")); m += Integer.parseInt(line.get("interval"))) {
            list.add(dayStart + (m + offset) * 60L);
        }
        return list;
    }

    /** Times the legs, each on the first train at or after the previous arrival; false when no train runs. */
    boolean schedule(List<Leg> legs, long t, ZoneId zone) {
        for (Leg leg : legs) {
            leg.dep = -1;
            LocalDate day = ZonedDateTime.ofInstant(Instant.ofEpochSecond(t), zone).toLocalDate().minusDays(1);
            for (int i = 0; i < 3 && leg.dep < 0; i++, day = day.plusDays(1)) {
                for (long d : departures(leg.line, leg.dir, leg.stations.get(0), day, zone)) {
                    if (d >= t) { leg.dep = d; break; }
                }
            }
            if (leg.dep < 0) return false;
            leg.arr = leg.dep + (leg.stations.size() - 1) * Long.parseLong(leg.line.get("minutes")) * 60;
            t = leg.arr;
        }
        return true;
    }

    /** When the search starts, from rtype (departure, arrival, first, last), rdate (yyyyMMdd) and rtime (HHmm). */
    long start(List<Leg> legs, String rtype, String rdate, String rtime, ZoneId zone) {
        LocalDate date = rdate.matches("\\d{8}") ? LocalDate.parse(rdate, DateTimeFormatter.BASIC_ISO_DATE) : LocalDate.now(zone);
        LocalTime time = rtime.matches("\\d{4}") ? LocalTime.of(minutesOf(rtime) / 60 % 24, minutesOf(rtime) % 60) : LocalTime.now(zone);
        long ride = 0;
        for (Leg leg : legs) ride += (leg.stations.size() - 1) * Long.parseLong(leg.line.get("minutes")) * 60;
        switch (rtype) {
            case "arrival": return date.atTime(time).atZone(zone).toEpochSecond() - ride - 600;
            case "first": return date.atStartOfDay(zone).toEpochSecond() + 3 * 3600;
            case "last":
                // The latest first train from which every later leg still gets a train of that day.
                List<Long> deps = departures(legs.get(0).line, legs.get(0).dir, legs.get(0).stations.get(0), date, zone);
                for (int i = deps.size() - 1; i > 0; i--) {
                    boolean sameDay = schedule(legs, deps.get(i), zone);
                    for (Leg leg : legs) {
                        List<Long> day = departures(leg.line, leg.dir, leg.stations.get(0), date, zone);
                        sameDay &= leg.dep <= day.get(day.size() - 1);
                    }
                    if (sameDay) return deps.get(i);
                }
                return deps.get(0);
            default: return date.atTime(time).atZone(zone).toEpochSecond();
        }
    }

    /** Up to count timings (one for the last train) of the route from scf to sct (via scv), each on the train after the previous one. */
    List<List<Leg>> search(Map<String, String> p, int count, ZoneId zone) {
        String from = station(p.getOrDefault("scf", "")), to = station(p.getOrDefault("sct", "")), via = station(p.getOrDefault("scv", ""));
        List<List<Leg>> found = new ArrayList<>();
        if (from == null || to == null || from.equals(to)) return found;
        long t = -1;
        for (int i = 0; i < (p.getOrDefault("rtype", "").equals("last") ? 1 : count); i++) {
            List<Leg> legs = via == null ? path(from, to) : join(path(from, via), path(via, to));
            if (legs == null || legs.isEmpty()) break;
            if (t < 0) t = start(legs, p.getOrDefault("rtype", ""), p.getOrDefault("rdate", ""), p.getOrDefault("rtime", ""), zone);
            if (!schedule(legs, t, zone)) break;
            found.add(legs);
            t = legs.get(0).dep + 60;
        }
        return found;
    }

    private static List<Leg> join(List<Leg> a, List<Leg> b) {
        if (a == null || b == null) return null;
        List<Leg> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /** One transitByStation row: the route's totals plus its legs as "|"-joined lists. */
    Map<String, String> transitRow(List<Leg> legs, String lc, Map<String, String> country, ZoneId zone) {
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm").withZone(zone);
        String min = " " + data.text("ui", "min", lc), tz = zone.getId();
        Map<String, String> lists = new LinkedHashMap<>();
        int stops = 0;
        for (Leg leg : legs) {
            Map<String, String> a = data.stations.get(leg.stations.get(0)), b = data.stations.get(leg.stations.get(leg.stations.size() - 1));
            List<String> order = order(leg.line, leg.dir);
            double m = 0;
            for (int i = 1; i < leg.stations.size(); i++) {
                Map<String, String> s = data.stations.get(leg.stations.get(i));
                m += Data.metres(data.stations.get(leg.stations.get(i - 1)), Data.num(s, "lat"), Data.num(s, "lon"));
            }
            stops += leg.stations.size() - 1;
            Data.row("time_starts", hm.format(Instant.ofEpochSecond(leg.dep)), "time_ends", hm.format(Instant.ofEpochSecond(leg.arr)),
                    "time_starts_val", Long.toString(leg.dep), "time_ends_val", Long.toString(leg.arr), "timezone_starts", tz, "timezone_ends", tz,
                    "time_durations", (leg.arr - leg.dep) / 60 + min, "distances", String.format(Locale.ROOT, "%.1f km", m / 1000),
                    "place_starts", data.text("station", a.get("station_cd"), lc), "place_ends", data.text("station", b.get("station_cd"), lc),
                    "lat_starts", a.get("lat"), "lat_ends", b.get("lat"), "lon_starts", a.get("lon"), "lon_ends", b.get("lon"), "travel_modes", "TRANSIT",
                    "line_companies", data.text("company", leg.line.get("company"), lc), "line_names", data.text("line", leg.line.get("line_cd"), lc),
                    "line_types", "", "line_directions", data.text("station", order.get(order.size() - 1), lc), "line_intervals", leg.line.get("interval") + min,
                    "line_colors", "#" + leg.line.get("color"), "line_text_colors", "#FFFFFF", "line_icons", "",
                    "line_stops_nums", Integer.toString(leg.stations.size() - 1))
                    .forEach((k, v) -> lists.merge(k, v, (x, y) -> x + "|" + y));
        }
        Leg first = legs.get(0), last = legs.get(legs.size() - 1);
        Map<String, String> a = data.stations.get(first.stations.get(0)), b = data.stations.get(last.stations.get(last.stations.size() - 1));
        String fare = WebApiServer.amount(Double.parseDouble(country.get("fare_base")) + stops * Double.parseDouble(country.get("fare_stop")));
        Map<String, String> row = Data.row("station_cd", a.get("station_cd"),
                "route_time_start", hm.format(Instant.ofEpochSecond(first.dep)), "route_time_end", hm.format(Instant.ofEpochSecond(last.arr)),
                "route_time_start_val", Long.toString(first.dep), "route_time_end_val", Long.toString(last.arr),
                "route_timezone_start", tz, "route_timezone_end", tz, "route_time_duration", (last.arr - first.dep) / 60 + min,
                "route_time_duration_val", Long.toString(last.arr - first.dep), "route_fare", fare + " " + country.get("currency"), "route_fare_val", fare,
                "route_address_start", data.text("station", a.get("station_cd"), lc), "route_address_end", data.text("station", b.get("station_cd"), lc),
                "route_lat_start", a.get("lat"), "route_lat_end", b.get("lat"), "route_lon_start", a.get("lon"), "route_lon_end", b.get("lon"), "route_footer", "");
        row.putAll(lists);
        return row;
    }
}
