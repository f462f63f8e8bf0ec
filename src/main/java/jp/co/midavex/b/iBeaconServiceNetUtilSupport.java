/*
 * Two HTTP helpers built on iBeaconNetUtil; both first load every MidaVexParam value as request
 * parameters. start posts to the beacons endpoint and parses the response string into a HashMapEX.
 * send adds the status and the beacon list as a JSON array and posts them to the found endpoint.
 */
package jp.co.midavex.b;

import jp.co.midavex.butil.iBeacon;
import jp.co.midavex.p.MidaVexParam;
import jp.co.cyberagent.adtech.HashMapEX;
import jp.co.cyberagent.adtech.service.ServiceEX;

abstract public class iBeaconServiceNetUtilSupport extends ServiceEX {

	protected static HashMapEX start() {
		iBeaconNetUtil netutil = new iBeaconNetUtil();
		netutil.setParam(MidaVexParam.getAll());
		String value = netutil.postString("https://beacon-api.example/beacons");
		HashMapEX map = new HashMapEX(value);
		return map;
	}

	protected static boolean send(String status, iBeacon[] beacons) {
		iBeaconNetUtil netutil = new iBeaconNetUtil();
		netutil.setParam(MidaVexParam.getAll());
		netutil.setParam("status", status);
		netutil.setParam("b", beacons);
		// The result of post is not inspected, so send returns true whatever the request outcome.
		netutil.post("https://beacon-api.example/beacons/found");
		return true;
	}

}
