/*
 * Keeps PPSDK on/off flags, an opt-in display flag, a beacon-sort flag and a searched beacon name
 * in the shared PPSDK preference file. Setters commit synchronously and ignore a null context. The
 * checked getters default to true when a key is missing but return false for a null context, so a
 * fresh install reads true while a missing context reads false. showOptIn returns true in both
 * cases and getSearchBeaconName returns null in both.
 */
package jp.jalvedor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PPSDKSharedPreferences extends PPSDKBasePreferences {

	/**
	 * Changing a key string loses the value stored under the old string, and each key must stay
	 * distinct from the other PPSDK preference classes' keys in the same file.
	 */
	private static final String PPSDK_BEACON_DETECT_CHECKED_KEY = "PPSDK_beacon_detect_checked";
	private static final String PPSDK_GEO_AREA_DETECT_CHECKED_KEY = "PPSDK_geo_area_detect_checked";
	private static final String PPSDK_START_CHECKED_KEY = "PPSDK_start_checked";
	private static final String PPSDK_OPTIN_KEY = "PPSDK_optin_checked";
	private static final String PPSDK_SEARCH_BEACON_NAME_KEY = "PPSDK_search_beacon_name";

	private static final String PPSDK_BEACON_SORT_CHECKED_KEY = "PPSDK_beacon_sort_checked";

	/**
	 * Stores isUseNarrow as the beacon-detect flag.
	 */
	public static void setBeaconDetectChecked(Context context,boolean isUseNarrow) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putBoolean(PPSDK_BEACON_DETECT_CHECKED_KEY, isUseNarrow).commit();
	}

	/**
	 * A missing key gives true; a null context gives false.
	 */
	public static boolean getBeaconDetectChecked(Context context) {
		if(context == null) return false;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		boolean checked = sharedPref.getBoolean(PPSDK_BEACON_DETECT_CHECKED_KEY, true);

		return checked;
	}


	//geoareaを使うかどうかのsetter
	public static void setGeoAreaDetectChecked(Context context,boolean isUseNarrow) {
		// A null context writes nothing.
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putBoolean(PPSDK_GEO_AREA_DETECT_CHECKED_KEY, isUseNarrow).commit();
	}

	/**
	 * Same defaults as getBeaconDetectChecked: true when unset, false without a context.
	 */
	public static boolean getGeoAreaDetectChecked(Context context) {
		if(context == null) return false;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		boolean checked = sharedPref.getBoolean(PPSDK_GEO_AREA_DETECT_CHECKED_KEY, true);

		return checked;
	}

	//PPSDKを使うかどうか
	public static void setPPSDKChecked(Context context,boolean isChecked) {
		// Writes isChecked under the start key.
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putBoolean(PPSDK_START_CHECKED_KEY, isChecked).commit();
	}

	/**
	 * An unset key reads as true, so the start flag counts as on until it is set to false.
	 */
	public static boolean getPPSDKChecked(Context context) {
		if(context == null) return false;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		boolean checked = sharedPref.getBoolean(PPSDK_START_CHECKED_KEY, true);

		return checked;
	}

	//Opt-inを表示するかどうか
	public static boolean showOptIn(Context context) {
		// Returns true both for a null context and when nothing is stored, so the opt-in counts as
		// still to be shown until setOptInShown(false) is called.
		if(context == null) return true;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		boolean checked = sharedPref.getBoolean(PPSDK_OPTIN_KEY, true);

		return checked;
	}

	//Opt-inを表示するかどうかを設定
	public static void setOptInShown(Context context,boolean showOptin) {
		// Writes showOptin; showOptIn reads it back.
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putBoolean(PPSDK_OPTIN_KEY, showOptin).commit();
	}

	public static String getSearchBeaconName(Context context) {
		// Returns null for a null context or for a name never stored.
		if(context == null) return null;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		String beaconName = sharedPref.getString(PPSDK_SEARCH_BEACON_NAME_KEY, null);

		return beaconName;
	}

	/**
	 * Editor.putString with a null value removes the key, so a later getSearchBeaconName returns
	 * null.
	 */
	public static void setSearchBeaconName(Context context,String beaconName) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putString(PPSDK_SEARCH_BEACON_NAME_KEY, beaconName).commit();
	}

	//並び替えるかどうか
	public static void setBeaconSortChecked(Context context,boolean isChecked) {
		// Writes isChecked as the sort flag.
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putBoolean(PPSDK_BEACON_SORT_CHECKED_KEY, isChecked).commit();
	}

	/**
	 * Defaults to true when unset, false when context is null.
	 */
	public static boolean getBeaconSortChecked(Context context) {
		if(context == null) return false;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		boolean checked = sharedPref.getBoolean(PPSDK_BEACON_SORT_CHECKED_KEY, true);

		return checked;
	}
}
