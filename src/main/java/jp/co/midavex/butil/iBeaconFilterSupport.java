/*
 * Holds the static UUID filter and RSSI threshold that decide which scanned beacons are kept.
 * isFilterUUID accepts every non-empty beacon while no filter is set; otherwise the beacon's UUID
 * must appear in the list. isFilterRSSI compares against a lower limit that is loaded lazily from
 * MidaVexParam and cached in a static field.
 */
package jp.co.midavex.butil;

import jp.co.midavex.p.MidaVexParam;
import jp.co.cyberagent.adtech.ArrayUtil;
import jp.co.cyberagent.adtech.Logger;
import jp.co.cyberagent.adtech.StringUtil;

public 	class iBeaconFilterSupport extends iBeaconStoreSupport {

	public	static		boolean		clearFilterUUID() {
		iBeacon.uuids = null;
		return true;
	}

	public 	static 		boolean		setFilterUUID(String uuid) {
		// The single-UUID form stores the value as given, without the per-element conversion that
		// the array form applies.
		iBeacon.uuids = new String[] {uuid};
		return true;
	}

	public 	static 		boolean		setFilterUUID(String[] uuids) {
		if (StringUtil.empty(uuids) == false) {
			for (int p = 0; p < uuids.length; p ++) {
				// Each element is replaced in place with StringUtil.strrtolower's result, and the
				// caller's array itself is stored, so later edits to that array change the filter.
				uuids[p] = StringUtil.strrtolower(uuids[p]);
			}
		}
		iBeacon.uuids = uuids;
		Logger.vardump(iBeacon.uuids);
		return true;
	}
	public	static 		boolean		hasFilterUUID() {
		return (StringUtil.empty(iBeacon.uuids) == false);
	}
	public	static		String[]	getFilterUUID() {
		return iBeacon.uuids;
	}
	protected 	static 		String[]	uuids = null;

	protected 	static 		boolean		isFilterUUID(iBeacon b) {
		if (iBeacon.empty(b)) return false;
		if (StringUtil.empty(uuids)) return true;
		return ArrayUtil.inArray(b.getUUID(), uuids);
	}

	protected 	static		boolean		isFilterRSSI(float rssi) {
		// The limit is inclusive: with a limit of -80, an RSSI of -80 passes and -81 fails.
		return rssi >= getRssiLowerLimit();
	}
	protected 	static		int			getRssiLowerLimit() {
		// Zero means not yet loaded, so a configured limit of 0 is fetched again on every call.
		if (rssiLowerLimit == 0) rssiLowerLimit = MidaVexParam.getRssiLowerLimit();
		Logger.trace(iBeacon.class, "getRssiLowerLimit", "rssi lower limit is '%d'.", rssiLowerLimit);
		return rssiLowerLimit;
	}
	protected 	static 		int 		rssiLowerLimit 	= 0;

}
