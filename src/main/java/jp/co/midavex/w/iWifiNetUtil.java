/*
 * Adds setParam overloads to NetUtil that serialize iWifi records into a JSON array string and
 * store it under a key through the inherited string setParam.
 */
package jp.co.midavex.w;

import java.util.ArrayList;

import jp.co.midavex.wutil.iWifi;
import jp.co.cyberagent.adtech.ArrayUtil;
import jp.co.cyberagent.adtech.StringUtil;
import jp.co.cyberagent.adtech.net.NetUtil;

public class iWifiNetUtil extends NetUtil {

    /**
     * A null array returns false and sets nothing; otherwise each getJSON result is joined with
     * commas and bracketed, e.g. two records give "[a,b]" and an empty array gives "[]".
     */
    public boolean setParam(final String key, final iWifi[] paramArray) {
        if (paramArray == null) {
            return false;
        }

        final ArrayList<String> list = new ArrayList<>();
        for (iWifi param : paramArray) {
            list.add(param.getJSON());
        }

        this.setParam(key, StringUtil.format("[%s]", ArrayUtil.join(",", list)));

        return true;
    }

    /**
     * A single record is still wrapped as a one-element array "[x]".
     */
    public boolean setParam(final String key, final iWifi param) {
        if (param == null) {
            return false;
        }

        this.setParam(key, StringUtil.format("[%s]", param.getJSON()));

        return true;
    }
}
