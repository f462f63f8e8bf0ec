/*
 * Typed accessors over a HashMapEX that holds one beacon record under the keys uuid, major, minor,
 * unixtime and rssi. The is* methods compare stored strings through StringUtil.equals, and the
 * combined forms require every named field to match. getKey joins uuid, major and minor into the
 * identity key that the store uses.
 */
package jp.co.midavex.butil;

import jp.co.cyberagent.adtech.HashMapEX;
import jp.co.cyberagent.adtech.StringUtil;

public class iBeaconHashMapSupport extends HashMapEX {

	protected static final String UUID = "uuid";
	public String getUUID() {
		return getString(UUID);
	}
	public boolean setUUID(String value) {
		set(UUID, value);
		return true;
	}
	protected static final String MAJOR = "major";
	public String getMajor() {
		return getString(MAJOR);
	}
	public boolean setMajor(String value) {
		set(MAJOR, value);
		return true;
	}
	protected static final String MINOR = "minor";
	public String getMinor() {
		return getString(MINOR);
	}
	public boolean setMinor(String value) {
		set(MINOR, value);
		return true;
	}
	protected static final String UNIXTIME = "unixtime";
	public long getUnixtime() {
		// Read through getInteger and widened to long; no setter for this field exists here.
		return getInteger(UNIXTIME);
	}


	public boolean isUUID(String value) {
		return StringUtil.equals(getString(UUID), value);
	}
	public boolean isMajor(String value) {
		return StringUtil.equals(getString(MAJOR), value);
	}
	public boolean isMinor(String value) {
		return StringUtil.equals(getString(MINOR), value);
	}
	public boolean isUUIDMajor(String uuid, String major) {
		return isUUID(uuid) && isMajor(major);
	}
	public boolean isUUIDMinor(String uuid, String minor) {
		return isUUID(uuid) && isMinor(minor);
	}
	public boolean isUUIDMajorMinor(String uuid, String major, String minor) {
		return isUUID(uuid) && isMajor(major) && isMinor(minor);
	}
	public boolean isMajorMinor(String major, String minor) {
		return isMajor(major) && isMinor(minor);
	}

	protected static final String RSSI = "rssi";
	public float getRssi() {
		return getFloat(RSSI);
	}
	public boolean setRssi(float value) {
		set(RSSI, value);
		return true;
	}

	/**
	 * For uuid "abc", major "1" and minor "2" the key is "abc-1-2". Readings that differ only in
	 * rssi or time share one key.
	 */
	public String getKey() {
		return makeKey(getUUID(), getMajor(), getMinor());
	}
	public boolean isKey(String key) {
		return StringUtil.equals(key, getKey());
	}
	public static String makeKey(String uuid, String major, String minor) {
		return StringUtil.format("%s-%s-%s", uuid, major, minor);
	}

}
