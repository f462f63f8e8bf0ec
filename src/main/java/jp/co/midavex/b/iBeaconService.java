/*
 * Background service that drives beacon scanning. start returns false on unsupported OS versions;
 * otherwise it initialises ContextUtil with the given context and asks ServiceManager to run this
 * class. onStart then hands a new iBeaconRunnable for this service to ThreadManager, and onStop
 * removes ThreadManager callbacks by the runnable's class.
 */
package jp.co.midavex.b;

import android.content.Context;

import jp.co.cyberagent.adtech.ContextUtil;
import jp.co.cyberagent.adtech.Logger;
import jp.co.cyberagent.adtech.ThreadManager;
import jp.co.cyberagent.adtech.service.ServiceManager;
import jp.co.cyberagent.airtrack.Utility;

public class iBeaconService extends iBeaconServiceRunSupport {

	public static boolean start(Context context) {
		if (Utility.isBeaconSupportVersion() == false) {
			Logger.trace(iBeaconService.class, "start", "build version is not after JELLY_BEAN_MR2.");
			return false;
		}
		ContextUtil.initialize(context);
		return ServiceManager.startService(iBeaconService.class);
	}

	@Override
	public void onStart() {
		Logger.trace(this, "onStart", "service is started.");
		ThreadManager.start(new iBeaconRunnable(this));
	}

	@Override
	public void onStop() {
		Logger.trace(this, "onStop", "service is stopped.");
		ThreadManager.removeCallbacks(iBeaconRunnable.class);
	}

}
