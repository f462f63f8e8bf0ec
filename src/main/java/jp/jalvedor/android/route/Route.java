/*
 * Plain holder pairing a route code with its display name.
 */
package jp.jalvedor.android.route;

public class Route {
    public String sRouteCd;
    public String sRouteName;

    public Route(String sRouteCd, String sRouteName) {
        this.sRouteCd = sRouteCd;
        this.sRouteName = sRouteName;
    }
}
