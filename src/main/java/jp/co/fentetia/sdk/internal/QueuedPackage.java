/*
 * Serializable record of one upload: an API path plus a map of string parameters. PackageQueue
 * stores these in its disk file and PackageUploader posts them. The private build step fills
 * device fields and a send timestamp from DeviceInfo, and the two factories add the ad flag, uid
 * and app token. The hash code is computed from path and parameters on first use and then cached.
 */
package jp.co.fentetia.sdk.internal;

import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**********************************************************
 * internal usages
 **********************************************************/
@SuppressWarnings("unused")
class QueuedPackage implements Serializable {

	private static final ObjectStreamField[] serialFields = {
			  new ObjectStreamField("path", String.class)
			, new ObjectStreamField("parameters", Map.class)
	};

	private String path;
	private Map<String, String> parameters;

	/**
	 * Transient, so it is 0 again after deserialization and hashCode recomputes it on first use.
	 */
	transient private int hash;

	private static QueuedPackage build(String apiPath, DeviceInfo deviceInfo) {
		Map<String, String> parameters = new HashMap<String, String>();

		// sent_at records when the package was built, not when it is uploaded, so a package that
		// waits on disk keeps its original time.
		String cTime = SdkUtils.formatTimestamp(System.currentTimeMillis());

		// With null device info the map gets no device fields and no sent_at, but the factories
		// still add ad, uid and apptoken.
		if (deviceInfo != null) {
			parameters.put("model", deviceInfo.model);
			parameters.put("v", deviceInfo.apiVersion);
			parameters.put("sdk", deviceInfo.sdk);
			parameters.put("dm", deviceInfo.deviceName);
			parameters.put("pn", deviceInfo.packageName);
			parameters.put("pkg", deviceInfo.packageId);
			parameters.put("os", deviceInfo.osVersion);
			parameters.put("app_version", deviceInfo.appVersion);
			parameters.put("screen_size", deviceInfo.screenSize);
			parameters.put("color_depth", deviceInfo.colorDepth);
			parameters.put("carrier", deviceInfo.carrier);
			parameters.put("cpu", deviceInfo.cpu);
			parameters.put("memory", deviceInfo.memory);
			parameters.put("cameras", deviceInfo.cameras);
			parameters.put("adid", deviceInfo.adid);
			parameters.put("tid", deviceInfo.tid);
			parameters.put("manufacturer", deviceInfo.manufacturer);
			parameters.put("installed_date", deviceInfo.installedDate);
			parameters.put("updated_date", deviceInfo.updatedDate);
			parameters.put("carrier_name", deviceInfo.carrierName);
			parameters.put("os_build", deviceInfo.osBuild);
			parameters.put("fb_attribution_id", deviceInfo.fbAttributionId);
			parameters.put("screen_size_name", deviceInfo.screenSizeName);
			parameters.put("screen_density", deviceInfo.screenDensity);
			parameters.put("screen_format", deviceInfo.screenFormat);
			parameters.put("hardware_name", deviceInfo.hardwareName);
			parameters.put("unisdk_ver", deviceInfo.unisdkVersion);
			parameters.put("language", deviceInfo.language);
			parameters.put("country", deviceInfo.country);
			parameters.put("battery_type", deviceInfo.batteryType);
			parameters.put("sent_at", cTime);
		}

		QueuedPackage pkg = new QueuedPackage();
		pkg.setParameters(parameters);
		pkg.setPath(apiPath);
		return pkg;
	}

	/**
	 * createAdOff and createAdOn differ only in the argument passed to SdkUtils.adFlag: 0 here, 1
	 * there.
	 */
	static QueuedPackage createAdOff(DeviceInfo deviceInfo) {
		QueuedPackage pkg = build(Constants.PATH_AD, deviceInfo);
		pkg.getParameters().put("ad", SdkUtils.adFlag(0));
		pkg.getParameters().put("uid", SdkRegistry.uid);
		pkg.getParameters().put("apptoken", SdkRegistry.appToken);
		return pkg;
	}

	static QueuedPackage createAdOn(DeviceInfo deviceInfo) {
		QueuedPackage pkg = build(Constants.PATH_AD, deviceInfo);
		pkg.getParameters().put("ad", SdkUtils.adFlag(1));
		pkg.getParameters().put("uid", SdkRegistry.uid);
		pkg.getParameters().put("apptoken", SdkRegistry.appToken);
		return pkg;
	}

	String getPath() {
		return path;
	}

	void setPath(String path) {
		this.path = path;
	}

	void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	Map<String, String> getParameters() {
		return this.parameters;
	}

	@Override
	public int hashCode() {
		// 0 doubles as the not-computed marker, so a mix that comes out as exactly 0 is recomputed
		// on every call. The cached value does not follow later changes to path or parameters.
		if (this.hash == 0) {
			// mix field hashes
			this.hash = 17;
			// hash = 37 * (37 * 17 + h(path)) + h(parameters). For example, if both helpers return
			// 1, then 37 * 17 = 629, 629 + 1 = 630, 630 * 37 = 23310, and the result is 23311.
			this.hash = 37 * this.hash + SdkUtils.hashString(path);
			this.hash = 37 * this.hash + SdkUtils.hashMap(parameters);
		}
		return this.hash;
	}
}
