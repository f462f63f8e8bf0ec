/*
 * Forwards enter, scan and exit events for beacon arrays to a single static listener. With
 * useHandler true, the default, each event is posted through HandlerManager and the listener is
 * read again when the Runnable runs. With useHandler false, the listener is called directly on the
 * caller's thread.
 */
package jp.co.midavex.butil;

import jp.co.cyberagent.adtech.HandlerManager;

public class iBeaconListenerSupport extends iBeaconHashMapSupport {

	protected static iBeacon.iBeaconListener listener = null;

	protected static boolean	useHandler = true;
	public	static boolean		setUseHandler(boolean flag) {
		useHandler = flag;
		return true;
	}
	public static boolean setListener(iBeacon.iBeaconListener value) {
		listener = value;
		return true;
	}

	protected	static		boolean		notifyOnEnter(final iBeacon[] beacons) {
		// Having no listener counts as success, so callers cannot tell a delivered event from a
		// dropped one.
		if (listener == null) return true;
		if (!useHandler) {
			listener.onEnter(beacons);
			return true;
		}
		boolean result = HandlerManager.post(new Runnable() {
			@Override
			public void run() {
				// The listener may be replaced or cleared between posting and running, so it is
				// read again here; the beacons array is the one captured at post time.
				if (listener == null) return;
				listener.onEnter(beacons);
			}
		});
		// In the posted case, success reflects only whether HandlerManager accepted the Runnable,
		// not whether the listener ran.
		return result;
	}

	protected	static		boolean		notifyOnLeScan(final iBeacon[] beacons) {
		if (listener == null) return true;
		if (!useHandler) {
			listener.onLeScan(beacons);
			return true;
		}
		boolean result = HandlerManager.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) return;
				listener.onLeScan(beacons);
			}
		});
		return result;
	}

	protected	static		boolean		notifyOnExit(final iBeacon[] beacons) {
		if (listener == null) return true;
		if (!useHandler) {
			listener.onExit(beacons);
			return true;
		}
		boolean result = HandlerManager.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) return;
				listener.onExit(beacons);
			}
		});
		return result;
	}

}
