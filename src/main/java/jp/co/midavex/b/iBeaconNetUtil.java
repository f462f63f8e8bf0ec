/*
 * Adds beacon parameters to the NetUtil request by joining each beacon's getJSON output with
 * commas inside brackets. Two beacons become "[a,b]", and a single beacon becomes "[a]". A null
 * argument adds nothing and returns false.
 */
package jp.co.midavex.b;

import java.util.ArrayList;

import jp.co.midavex.butil.iBeacon;
import jp.co.cyberagent.adtech.ArrayUtil;
import jp.co.cyberagent.adtech.StringUtil;
import jp.co.cyberagent.adtech.net.NetUtil;

public class iBeaconNetUtil extends NetUtil {

	public boolean setParam(String key, iBeacon[] value) {
		if (null == value) return false;
		ArrayList<String> list = new ArrayList<String>();
		for (iBeacon e : value) list.add(e.getJSON());
		setParam(key, StringUtil.format("[%s]", ArrayUtil.join(",", list)));
		return true;
	}										

	public boolean setParam(String key, iBeacon value) {
		if (null == value) return false;
		setParam(key, StringUtil.format("[%s]", value.getJSON()));
		return true;
	}										

}
