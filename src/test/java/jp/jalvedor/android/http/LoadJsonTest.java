/*
 * Checks each request family of the web API end to end against the WebApiServer serving
 * stubs/data. It uses the app's LoadJson and HttpAsyncLoader but bypasses the loader machinery.
 * Each test builds a Bundle with ask() and passes it to load(), which builds the URL and
 * parameters, fetches the body synchronously and parses it. The test then reads the parsed rows
 * with column() or checks status and row_total. All tests share one server, so they depend only on
 * the data files and not on each other's order.
 */
package jp.jalvedor.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.WebApiServer;

// Each family of the web API's scripts, asked and read through the app's own LoadJson and
// HttpAsyncLoader, as MainActivity.loadHttpJson joins them, against the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class LoadJsonTest {
    private static WebApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test and stopped once after all, so every test reads the same
        // stubs/data files on port 8089.
        server = WebApiServer.start(8089, Paths.get("stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * keyValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key. Values always go in as strings, so callers add any parameter that must be a double
     * to the returned bundle themselves.
     */
    private static Bundle ask(String script, String dataset, String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("script", script);
        bundle.putString("dataset", dataset);
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }

    private static LoadJson load(Bundle bundle) {
        LoadJson loadJson = new LoadJson(RuntimeEnvironment.getApplication());
        // The dataset field is filled from the bundle first; getJsonUrl and getJsonParams then
        // read the same bundle.
        loadJson.dataset = bundle.getString("dataset");
        String url = loadJson.getJsonUrl(bundle);
        // loadInBackground is called directly on the test thread, so the request has completed
        // before parseJson runs, and no loader or looper is involved.
        String body = new HttpAsyncLoader(RuntimeEnvironment.getApplication(), url, loadJson.getJsonParams(bundle)).loadInBackground();
        // Afterwards the status and rows are read from the LoadJson; for error answers the tests
        // below expect the status to be set and no rows.
        loadJson.parseJson(body);
        return loadJson;
    }

    private static List<String> column(LoadJson loadJson, String key) {
        List<String> values = new ArrayList<>();
        // One entry per row, in row order; a row without the key adds null, so comparing the whole
        // list with equals also checks the row count.
        for (HashMap<String, String> row : loadJson.getContent()) {
            values.add(row.get(key));
        }
        return values;
    }

    @Test
    public void countriesAndTheirMaps() {
        LoadJson countries = load(ask("country_list.php", "installCountryList", "ld", "en"));
        assertEquals(200, countries.status);
        // The list must hold exactly these two codes, in this order.
        assertEquals(List.of("JP", "FR"), column(countries, "country_cd"));

        // ex is sent as a pipe-joined list of accepted extensions; the single map answered for FR
        // reports png.
        LoadJson maps = load(ask("surface_version.php", "installSurfaceList", "fc", "0", "cc", "FR", "lc", "fr", "ld", "en", "ex", "png|jpg"));
        assertEquals(List.of("33001"), column(maps, "surface_cd"));
        assertEquals("png", maps.getContent().get(0).get("file_ext"));
    }

    @Test
    public void stationsByNameAndByTapOnTheMap() {
        LoadJson byName = load(ask("station_info.php", "stationListByName", "q", "Chuo", "cc", "JP", "lc", "en", "la", "en"));
        assertEquals(List.of("810003"), column(byName, "station_cd"));

        // A tap at source point 722, 340 with distance 48 lands on station 810003, the same
        // station the name search finds.
        LoadJson byTap = load(ask("station_info.php", "stationInfoByPosition", "px", "722", "py", "340", "df", "48", "fc", "81001", "fv", "1",
                "cc", "JP", "lc", "en", "la", "en", "zm", "1.5", "fs", ""));
        assertEquals(List.of("810003"), column(byTap, "station_cd"));

        // Point 5, 5 has no station within 48, which the server answers with status 400 and no
        // rows.
        LoadJson onEmptyMap = load(ask("station_info.php", "stationInfoByPosition", "px", "5", "py", "5", "df", "48", "fc", "81001", "fv", "1",
                "cc", "JP", "lc", "en", "la", "en", "zm", "1.5", "fs", ""));
        assertEquals(400, onEmptyMap.status);
        assertTrue(onEmptyMap.getContent().isEmpty());
    }

    @Test
    public void stopsOfALineInRunningOrder() {
        LoadJson stops = load(ask("line_info.php", "stopInfoByLine", "lg", "1001", "sc", "810002", "dr", "1", "cc", "JP", "lc", "en", "la", "en"));
        assertEquals(200, stops.status);
        List<String> stations = column(stops, "station_cd");
        // Only relative order is checked, so the line may hold other stations between or around
        // these three.
        assertTrue(stations.indexOf("810001") < stations.indexOf("810002"));
        assertTrue(stations.indexOf("810002") < stations.indexOf("810003"));
    }

    @Test
    public void routeBetweenTwoStations() {
        LoadJson route = load(ask("ex_route.php", "transitByStation", "exsv", "gplaces", "scf", "810001", "sct", "810003", "scv", "",
                "cc", "JP", "lc", "en", "rtype", "0", "rdate", "20261214", "rtime", "1000", "rsort", "0", "roption", ""));
        assertEquals(200, route.status);
        assertTrue(route.getContent().size() >= 1);
        // The first row of a route is its starting station.
        assertEquals("810001", route.getContent().get(0).get("station_cd"));

        LoadJson acrossCountries = load(ask("ex_route.php", "transitByStation", "exsv", "gplaces", "scf", "810001", "sct", "330001", "scv", "",
                "cc", "JP", "lc", "en", "rtype", "0", "rdate", "20261214", "rtime", "1000", "rsort", "0", "roption", ""));
        // The destination 330001 lies in another country than the start, and such a route is
        // refused with 400.
        assertEquals(400, acrossCountries.status);
    }

    @Test
    public void feedbackIsPostedAndNumbered() {
        LoadJson sent = load(ask("feedback.php", "feedbackInfo", "body", "version=7.7.1 os=15"));
        assertEquals(200, sent.status);
        // Any positive number passes, so the test does not depend on how many feedbacks were
        // posted before.
        assertTrue(Integer.parseInt(sent.getContent().get(0).get("feedback_no")) > 0);

        // A feedback with an empty body is rejected with 400.
        assertEquals(400, load(ask("feedback.php", "feedbackInfo", "body", "")).status);
    }

    @Test
    public void spotsAroundAPlaceAndAHotelsOffer() {
        Bundle around = ask("spot_info.php", "spotListByMapLocation", "ds", "3000", "cc", "JP", "lc", "en", "ld", "en", "l2", "", "rn", "20");
        // Coordinates go in through putDouble, not through ask(), which only puts strings.
        around.putDouble("lat", 35.685);
        around.putDouble("lon", 139.72);
        List<String> spots = column(load(around), "spot_cd");
        assertTrue(spots.containsAll(List.of("5001", "5002")));
        // Within distance 3000 of this point only 5001 and 5002 lie; 5003 and 5004 must be left
        // out.
        assertTrue(!spots.contains("5003") && !spots.contains("5004"));

        LoadJson hotel = load(ask("ex_spot.php", "exSpotHotelInfoBySpot", "sc", "5002", "exsv", "gplaces", "ckin", "2026-12-20", "ckout", "2026-12-21",
                "pna", "2", "pnc", "1", "cc", "JP", "lc", "en", "ld", "en", "cur", ""));
        assertEquals(200, hotel.status);
        assertEquals("5002", hotel.getContent().get(0).get("spot_cd"));
    }

    @Test
    public void photosAndWeatherOfAStation() {
        LoadJson photos = load(ask("ex_photo.php", "exPhotoGridByStation", "sc", "810003", "cc", "JP", "lc", "en", "lm", "ja", "exsv", "gplaces", "rs", "0", "rn", "1"));
        assertEquals(List.of("p1"), column(photos, "ex_photo_cd"));
        // With rs 0 and rn 1 a single row comes back, while row_total reports 2, the count of all
        // the station's photos rather than of this page.
        assertEquals(2, photos.row_total);

        Bundle weather = ask("weather_info.php", "weatherInfoByLocation", "cc", "JP", "lc", "en", "la", "en");
        weather.putDouble("lat", 35.685);
        weather.putDouble("lon", 139.75);
        LoadJson forecast = load(weather);
        assertEquals(200, forecast.status);
        assertEquals("01d", forecast.getContent().get(0).get("weather_icon"));
    }

    @Test
    public void aBadRequestIsAnErrorWithNoData() {
        LoadJson bad = load(ask("station_info.php", "stationInfoByPosition", "px", "x", "py", "340", "df", "48", "fc", "81001", "fv", "1",
                "cc", "JP", "lc", "en", "la", "en", "zm", "1.5", "fs", ""));
        // A non-numeric px is a server error, 500, as distinct from the 400 for a valid position
        // with no station.
        assertEquals(500, bad.status);
        assertTrue(bad.getContent().isEmpty());
    }
}
