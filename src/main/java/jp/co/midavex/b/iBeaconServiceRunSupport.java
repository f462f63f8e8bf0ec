/*
 * Runs the scanning loop on a worker thread. execute registers the service as the iBeacon listener
 * with pinging and handler posting turned off. It then repeats a cycle of permission wait, UUID
 * filter setup, one short scan and a sleep until isRunnable turns false. clearUUIDIfNeeded and
 * setUUID come from the parent class, and no scan happens until setUUID leaves a filter UUID in
 * place.
 */
package jp.co.midavex.b;

import jp.co.midavex.butil.iBeacon;
import jp.co.midavex.p.MidaVexParam;
import jp.co.cyberagent.adtech.ArrayUtil;
import jp.co.cyberagent.adtech.Logger;
import jp.co.cyberagent.adtech.RunnableEX;
import jp.co.cyberagent.adtech.Util;
import jp.co.cyberagent.adtech.permission.PermissionUtil;

abstract public class iBeaconServiceRunSupport extends iBeaconServiceUUIDSupport {

	protected class iBeaconRunnable extends RunnableEX {

		protected iBeaconService service = null;
		public iBeaconRunnable(iBeaconService service) {
			this.service = service;
		}

		@Override
		public void execute() {
			iBeacon.setListener(service);
			iBeacon.setPingEnabled(false);
			iBeacon.setUseHandler(false);
			for (;;) {
				if (isRunnable() == false) return;
				for (;;) {
					// This inner loop exits only once Bluetooth permission is granted; isRunnable
					// is not checked while waiting.
					if (PermissionUtil.hasBluetoothPermission()) break;
					Logger.trace(this, "execute", "permission denied.");
					Util.sleep(getBeaconScanInterval() * 1000);
				}
				clearUUIDIfNeeded();
				while (iBeacon.hasFilterUUID() == false) {
					if (isRunnable() == false) return;
					Logger.trace(this, "execute", "uuid is not exist.");
					setUUID();
					Logger.trace(this, "execute", "uuid is '%s'.", ArrayUtil.join(",", iBeacon.getFilterUUID()));
					if (iBeacon.hasFilterUUID() == false) {
						Logger.trace(this, "execute", "uuid fetch failed, sleep.");
						// After a failed UUID fetch the wait is ten scan intervals: an interval of
						// 60 seconds gives 60 * 1000 * 10 = 600000 ms.
						Util.sleep(getBeaconScanInterval() * 1000 * 10);
					}
				}
				doBeacon();
				Util.sleep(getBeaconScanInterval() * 1000);
			}
		}

		protected boolean doBeacon() {
			// One cycle scans for 2 seconds between start and stop and then pings. The first step
			// that returns false ends the cycle with false, and execute ignores that result and
			// just sleeps.
			if (iBeacon.start() == false) return false;
			Util.sleep(2000);
			if (iBeacon.stop() == false) return false;
			if (iBeacon.ping() == false) return false;
			return true;
		}

		protected int beaconScanInterval = 0;
		/**
		 * The interval is in seconds. A zero value counts as not loaded, so it is fetched from
		 * MidaVexParam again on every call.
		 */
		protected int getBeaconScanInterval() {
			if (beaconScanInterval == 0) beaconScanInterval = MidaVexParam.getBeaconScanInterval();
			Logger.trace(this, "getBeaconScanInterval", "interval is '%d'.", beaconScanInterval);
			return beaconScanInterval;
		}

	}

}
