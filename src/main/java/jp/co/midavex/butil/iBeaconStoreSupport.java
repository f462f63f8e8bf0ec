/*
 * Keeps the latest scan result for each beacon key in a static map. onLeScan replaces any earlier
 * entry that has the same uuid-major-minor key. get returns a new array of the current values, and
 * clean empties the map.
 */
package jp.co.midavex.butil;

import java.util.Collection;
import java.util.HashMap;

public class iBeaconStoreSupport extends iBeaconPingSupport {

	protected 	static 		boolean 	onLeScan(iBeacon b) {
		if (b == null) return false;
		String key = b.getKey();
		beacons.put(key, b);
		return true;
	}		
	protected 	static 		HashMap<String, iBeacon> 
									beacons = new HashMap<String, iBeacon>();

	public static iBeacon[] get() {
		Collection<iBeacon> col = beacons.values();
		// Array order follows HashMap iteration order, not the order in which beacons were
		// scanned.
		return col.toArray(new iBeacon[col.size()]);
	}
	public static boolean clean() {
		beacons.clear();
		return true;
	}

}
