/*
 * Immutable corner in degrees, read by OfflineTileStore for tile ranges and overlap checks.
 */
package jp.jalvedor.android.tile;

/**
 * 範囲の角 (緯度・経度)
 * <p>
 * One corner of an offline area: its start and end corners span the area's rectangle.
 */
public class TileBounds {

    public final float lat;
    public final float lon;

    public TileBounds(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
