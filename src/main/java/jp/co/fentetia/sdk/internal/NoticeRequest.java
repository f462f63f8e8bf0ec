/*
 * Holds the string parameters and the callback for one notice request. The static factories fill
 * uid and app token from SdkRegistry and tid from the device info. NoticeSender later reads only
 * the tid parameter and the callback from it.
 */
package jp.co.fentetia.sdk.internal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**********************************************************
 * internal usages
 **********************************************************/
class NoticeRequest implements Serializable, Cloneable {

	private Map<String, String> params;
	private NoticeCallback callback;

	static NoticeRequest create(DeviceInfo deviceInfo, NoticeCallback callback) {
		NoticeRequest pkg = newRequest(callback);
		pkg.getParams().put("uid", SdkRegistry.uid);
		pkg.getParams().put("apptoken", SdkRegistry.appToken);
		pkg.getParams().put("tid", deviceInfo.tid);
		return pkg;
	}

	/**
	 * Puts the same three keys as create, so both factories build equal requests.
	 */
	static NoticeRequest createWithIdentity(DeviceInfo deviceInfo, NoticeCallback callback) {
		NoticeRequest pkg = newRequest(callback);
		pkg.getParams().put("uid", SdkRegistry.uid);
		pkg.getParams().put("apptoken", SdkRegistry.appToken);
		pkg.getParams().put("tid", deviceInfo.tid);
		return pkg;
	}

	private static NoticeRequest newRequest(NoticeCallback callback) {
		Map<String, String> parameters = new HashMap<String, String>();
		NoticeRequest pkg = new NoticeRequest();
		pkg.setParams(parameters);
		pkg.setCallback(callback);
		return pkg;
	}

	/**
	 * Object.clone is a shallow copy, so the copy shares the same params map and callback object;
	 * clone delegates here.
	 */
	protected NoticeRequest copy() throws CloneNotSupportedException {
		return (NoticeRequest) super.clone();
	}

	void setParams(Map<String, String> params) {
		this.params = params;
	}

	void setCallback(NoticeCallback callback) { this.callback = callback; }

	NoticeCallback getCallback() { return this.callback; }

	Map<String, String> getParams() {
		return this.params;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
