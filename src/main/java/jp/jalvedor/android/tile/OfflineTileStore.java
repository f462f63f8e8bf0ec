/*
 * Holds the in-memory download, loading and progress state that the fragments and the download
 * task read. The persisted parts (pause flag, selected area, saved area list) are read from and
 * written to the default preferences on every call. refresh reloads the tile areas, and the saved
 * areas go through getOfflineInfos and saveOfflineInfos as JSON. addTileFiles turns an area's two
 * corners into tile names, and getOverlappingNames finds the saved areas whose rectangles meet a
 * given one. Together these let a caller build a download or delete set.
 */
package jp.jalvedor.android.tile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.jalvedor.android.common.CommonSurface;

/**
 * タイル・オフライン地図の状態
 * <p>
 * Keeps the state of the tile map and its offline areas: the download state (21 = a download is
 * running), pause and progress, the area status (0 = no area is being loaded), the tile areas of
 * the preference TILES ("tile_name|Y#" entries, Y marking the current one) and, per language and
 * country, the saved offline areas (name, start_lat, start_lon, end_lat, end_lon, modified) as a
 * JSON list in the default preferences. An area's tiles are named "z_x_y.png" (web mercator) for
 * the zoom levels MIN_ZOOM to MAX_ZOOM.
 */
public class OfflineTileStore {

    private static final String TAG = "OfflineTileStore";

    public static final int MIN_ZOOM = 10;
    public static final int MAX_ZOOM = 14;

    private final Context context;
    /**
     * 21 means a download is running; the download task sets it back to 0 when it ends.
     */
    private int downloadState = 0;
    private int areaStatus = 0;
    private int progress = 0;
    /**
     * Replaced rather than cleared by refresh, so a list returned earlier by getAreaList keeps its
     * old entries.
     */
    private ArrayList<HashMap<String, String>> areaList = new ArrayList<>();

    public OfflineTileStore(Context context) {
        this.context = context;
    }

    private SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void initialize(int iDownloadState) {
        Log.d(TAG, String.format("initialize downloadState=%d", iDownloadState));
        downloadState = iDownloadState;
        progress = 0;
    }

    /**
     * 地域リストを読み直す
     */
    public void refresh(int iAreaStatus) {
        areaStatus = iAreaStatus;
        areaList = new ArrayList<>();
        String tiles = pref().getString("TILES", "");
        // Example: "a|Y#b#" gives two maps, a with current Y and b with current N; the empty piece
        // after the last # is skipped.
        for (String entry : tiles.split("#")) {
            if (entry.length() == 0) {
                continue;
            }
            // The bar is escaped because split takes a regular expression.
            String[] fields = entry.split("\\|");
            HashMap<String, String> map = new HashMap<>();
            map.put("tile_name", fields[0]);
            map.put("current", fields.length > 1 ? fields[1] : "N");
            areaList.add(map);
        }
        Log.d(TAG, String.format("refresh areaStatus=%d areaList.size=%d", areaStatus, areaList.size()));
    }

    public ArrayList<HashMap<String, String>> getAreaList() {
        return areaList;
    }

    public void setAreaStatus(int iAreaStatus) {
        areaStatus = iAreaStatus;
    }

    public boolean isLoading() {
        return areaStatus != 0;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int iDownloadState) {
        Log.d(TAG, String.format("setDownloadState downloadState=%d", iDownloadState));
        downloadState = iDownloadState;
    }

    public boolean isBusy() {
        // Busy while a download runs or while any area status is set.
        return downloadState == 21 || isLoading();
    }

    public boolean isPaused() {
        // Kept in the preferences rather than in a field, so the download task's worker thread
        // sees the flag the UI sets through setPaused.
        return pref().getBoolean("OFFLINE_PAUSED", false);
    }

    public void setPaused(boolean bPaused) {
        pref().edit().putBoolean("OFFLINE_PAUSED", bPaused).apply();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int iProgress) {
        progress = iProgress;
    }

    /** The tile map is switched on in the settings. */
    public boolean isActive() {
        return "Y".equals(pref().getString("tile_enabled", ""));
    }

    /** An offline download was left unfinished and not paused. */
    public boolean shouldResumeTiles() {
        // A completed download clears OFFLINE_FILES, so a non-empty value marks a run that failed
        // or was cut off.
        return !isPaused() && pref().getString("OFFLINE_FILES", "").length() > 0;
    }

    public boolean hasOfflineEngine(String engine) {
        return new CommonSurface(context).getFunction(engine);
    }

    /**
     * Example: lang "ja" and country "JP" give "offline_JP_ja", which also keys the saved area
     * list.
     */
    public String getOfflineDirName(String lang, String country) {
        return "offline_" + country + "_" + lang;
    }

    /** The directory (Context.getDir) the area's tiles are written to. */
    public String getKindCd(String lang, String country) {
        return getOfflineDirName(lang, country);
    }

    /** The country the tiles are asked for. */
    public String getAdmCd(String lang, String country) {
        return country;
    }

    /** Index of the area whose download is running, -1 when none. */
    public int getSelectedId() {
        return pref().getInt("OFFLINE_SELECTED", -1);
    }

    public void setSelectedId(int id) {
        pref().edit().putInt("OFFLINE_SELECTED", id).apply();
    }

    public ArrayList<HashMap<String, String>> getOfflineInfos(String lang, String country) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        try {
            // A missing key reads as "[]" and gives an empty list; on a parse error the areas read
            // so far are returned.
            JSONArray array = new JSONArray(pref().getString("OFFLINE_INFOS_" + getOfflineDirName(lang, country), "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                Iterator<String> keys = o.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns numeric values into strings, so the maps hold text only.
                    map.put(key, o.getString(key));
                }
                list.add(map);
            }
        } catch (Exception e) {
            Log.d(TAG, "getOfflineInfos " + e.getMessage());
        }
        return list;
    }

    public void saveOfflineInfos(String lang, String country, List<?> infos) {
        JSONArray array = new JSONArray();
        for (Object info : infos) {
            // Each element must be a HashMap; any other type fails the cast.
            array.put(new JSONObject((HashMap<?, ?>) info));
        }
        pref().edit().putString("OFFLINE_INFOS_" + getOfflineDirName(lang, country), array.toString()).apply();
        Log.d(TAG, String.format("saveOfflineInfos lang=%s country=%s infos=%d", lang, country, infos.size()));
    }

    /**
     * 範囲のタイルファイル名を追加する
     */
    public ArrayList<Object> addTileFiles(ArrayList<Object> list, String lang, String country, TileBounds start, TileBounds end) {
        // Example at zoom 10: longitude 139.7 gives floor(319.7 / 360 × 1024) = 909, and latitude
        // 0 gives tile row 512.
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            int x1 = tileX(Math.min(start.lon, end.lon), z);
            int x2 = tileX(Math.max(start.lon, end.lon), z);
            // Tile rows grow southward, so the northern latitude gives the smaller y1 and the
            // loops run north to south.
            int y1 = tileY(Math.max(start.lat, end.lat), z);
            int y2 = tileY(Math.min(start.lat, end.lat), z);
            for (int x = x1; x <= x2; x++) {
                for (int y = y1; y <= y2; y++) {
                    String name = z + "_" + x + "_" + y + ".png";
                    // Names already in the list, such as those of another area, are not added
                    // twice.
                    if (!list.contains(name)) {
                        list.add(name);
                    }
                }
            }
        }
        return list;
    }

    /**
     * 名前の付いた保存済み地域のタイルファイル名を追加する
     */
    public ArrayList<Object> addAreaTileFiles(ArrayList<Object> list, String lang, List<String> names, String country) {
        for (HashMap<String, String> info : getOfflineInfos(lang, country)) {
            // Areas are matched by exact name; a name with no saved area adds nothing.
            if (names.contains(info.get("name"))) {
                addTileFiles(list, lang, country, bounds(info, "start"), bounds(info, "end"));
            }
        }
        return list;
    }

    /**
     * 範囲が重なる保存済み地域の名前 (exceptName を除く)
     */
    public ArrayList<String> getOverlappingNames(String lang, String country, TileBounds start, TileBounds end, String exceptName) {
        ArrayList<String> names = new ArrayList<>();
        for (HashMap<String, String> info : getOfflineInfos(lang, country)) {
            // The area being changed is left out so it does not count as overlapping itself.
            if (exceptName.equals(info.get("name"))) {
                continue;
            }
            TileBounds s = bounds(info, "start");
            TileBounds e = bounds(info, "end");
            // Two ranges overlap when the larger of their lows is at most the smaller of their
            // highs. Edges that only touch count: [35, 36] and [36, 37] give 36 ≤ 36.
            boolean latOverlap = Math.max(Math.min(start.lat, end.lat), Math.min(s.lat, e.lat)) <= Math.min(Math.max(start.lat, end.lat), Math.max(s.lat, e.lat));
            boolean lonOverlap = Math.max(Math.min(start.lon, end.lon), Math.min(s.lon, e.lon)) <= Math.min(Math.max(start.lon, end.lon), Math.max(s.lon, e.lon));
            if (latOverlap && lonOverlap) {
                names.add(info.get("name"));
            }
        }
        return names;
    }

    public String formatTime(long lTime, boolean bWithTime) {
        return new SimpleDateFormat(bWithTime ? "yyyy/MM/dd HH:mm" : "yyyy/MM/dd", Locale.getDefault()).format(new Date(lTime));
    }

    private static TileBounds bounds(HashMap<String, String> info, String corner) {
        // Throws when a corner field is missing or is not a number.
        return new TileBounds(Float.parseFloat(info.get(corner + "_lat")), Float.parseFloat(info.get(corner + "_lon")));
    }

    private static int tileX(double lon, int z) {
        // Scales longitude from −180..180 onto 0..2^z columns; 1 << z is 2^z.
        return (int) Math.floor((lon + 180.0) / 360.0 * (1 << z));
    }

    private static int tileY(double lat, int z) {
        // Web mercator row: the equator is row 2^(z−1), and the row number falls toward the north.
        double r = Math.toRadians(lat);
        return (int) Math.floor((1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * (1 << z));
    }
}
