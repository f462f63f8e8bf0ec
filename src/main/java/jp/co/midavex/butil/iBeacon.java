/*
 * Static entry points for Bluetooth LE scanning. isEnabled requires a supported OS version,
 * Bluetooth permission, and a manager and adapter that exist and report enabled. start runs those
 * checks, registers leScanCallback with the adapter and starts the ping only when pinging is
 * enabled. stop unregisters the callback and stops the ping. The callback and ping control come
 * from the parent classes.
 */
package jp.co.midavex.butil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import jp.co.cyberagent.adtech.ContextUtil;
import jp.co.cyberagent.adtech.Logger;
import jp.co.cyberagent.adtech.permission.PermissionUtil;
import jp.co.cyberagent.airtrack.Utility;

public class iBeacon extends iBeaconLeScanCallbackSupport {

	/**
	 * Receiver for beacon events; iBeaconListenerSupport delivers these calls either directly or
	 * through HandlerManager.
	 */
	public interface iBeaconListener {

		abstract public void onEnter(iBeacon[] beacons);
		abstract public void onLeScan(iBeacon[] beacons);
		abstract public void onExit(iBeacon[] beacons);

	}

	public static boolean isEnabled() { 
		if (Utility.isBeaconSupportVersion() == false) {
			Logger.trace(iBeacon.class, "isEnabled", "build version is not after JELLY_BEAN_MR2.");
			return false;
		}
		if (PermissionUtil.hasBluetoothPermission() == false) {
			Logger.trace(iBeacon.class, "isEnabled", "bluetooth permission is not enabled (1).");
			return false;
		}
		BluetoothManager manager = ContextUtil.getBluetoothManager();
		if (manager == null) return false;
		BluetoothAdapter adapter = manager.getAdapter();
		if (adapter == null) return false;   
		try {
			return adapter.isEnabled();
		} catch (Exception e) {
			Logger.trace(iBeacon.class, "isEnabled", "bluetooth permission is not enabled (2).");
			return false;
		}
	}

	public static boolean start() { 
		if (Utility.isBeaconSupportVersion() == false) {
			Logger.trace(iBeacon.class, "start", "build version is not after JELLY_BEAN_MR2.");
			return false;
		}
		if (iBeacon.isEnabled() == false) {
			Logger.error(iBeacon.class, "start", "iBeacon is not enabled.");
			return false;
		}
		BluetoothManager manager = ContextUtil.getBluetoothManager();
		if (manager == null) return false;
		BluetoothAdapter adapter = manager.getAdapter();
		if (adapter == null) return false;   
		if (leScanCallback == null) return false;
		// Exceptions from startLeScan are only printed, so start can still report success or go on
		// to the ping even if scanning did not begin.
		try {
			adapter.startLeScan(leScanCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With pinging disabled, as the service loop sets it, start returns true right after
		// registering the callback.
		if (isPingEnabled() == false) return true;
		return iBeaconPingStart();
	}

	public static boolean stop() { 
		if (Utility.isBeaconSupportVersion() == false) {
			Logger.trace(iBeacon.class, "stop", "build version is not after JELLY_BEAN_MR2.");
			return false;
		}
		// Unlike start, stop does not call isEnabled, so it attempts to unregister even when
		// Bluetooth is off.
		BluetoothManager manager = ContextUtil.getBluetoothManager();
		if (manager == null) return false;
		BluetoothAdapter adapter = manager.getAdapter();
		if (adapter == null) return false;   
		if (leScanCallback == null) return false;
		try {
			adapter.stopLeScan(leScanCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// iBeaconPingStop runs whether or not pinging is enabled, and its result becomes stop's
		// result.
		return iBeaconPingStop();
	}

}
