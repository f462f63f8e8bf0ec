/*
 * Stores integer settings for PPSDK log sending under separate keys in the shared PPSDK preference
 * file. Each pair of methods reads and writes one key: setters commit synchronously and skip a
 * null context, getters return their default both for a null context and for a missing key. Most
 * defaults are 24 * 60 * 60 = 86400, the number of seconds in a day; create-visit defaults to 10
 * and the imp and click values to 0.
 */
package jp.jalvedor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PPSDKSendLogPreferences extends PPSDKBasePreferences {
	/**
	 * Key names must differ from those used by the other PPSDK preference classes, since all of
	 * them write into the same file.
	 */
	private static final String PPSDK_CREATE_VISIT = "PPSDK_create_visit";

	/**
	 * Each send key below has its own setter and getter; renaming a key string drops any value
	 * already stored under the old name.
	 */
	private static final String PPSDK_SEND_SERVICESTART = "PPSDK_send_servicestart";
	private static final String PPSDK_SEND_ARRIVE = "PPSDK_send_arrive";
	private static final String PPSDK_SEND_VISIT  = "PPSDK_send_visit";
	private static final String PPSDK_SEND_DEPART = "PPSDK_send_depart";
	private static final String PPSDK_SEND_IMP = "PPSDK_send_imp";
	private static final String PPSDK_SEND_CLICK = "PPSDK_send_click";
	private static final String PPSDK_SEND_GEO_START = "PPSDK_send_geo_start";
	private static final String PPSDK_SEND_AT= "PPSDK_send_at";
	private static final String PPSDK_SEND_LEFT= "PPSDK_send_left";
	private static final String PPSDK_SEND_ERROR= "PPSDK_send_error";



	/**
	 * A later call overwrites the value stored by an earlier one.
	 */
	public static void setCreateVisit(Context context, int sec) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_CREATE_VISIT, sec).commit();
	}

	/**
	 * Returns 10 when nothing has been stored, unlike the send values, which mostly default to
	 * 86400.
	 */
	public static int getCreateVisit(Context context) {
		if(context == null) return  10;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_CREATE_VISIT, 10);

		return sec;
	}

	/**
	 * Any int is stored as given, including zero or negative values; no range is checked here.
	 */
	public static void setSendServiceStart(Context context,int sec) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_SERVICESTART, sec).commit();
	}

	/**
	 * The default 24 * 60 * 60 = 86400 fits easily in an int.
	 */
	public static int getSendServiceStart(Context context) {
		if(context == null) return 24 * 60 * 60;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_SERVICESTART, 24 * 60 * 60);

		return sec;
	}

	public static void setSendArrive(Context context, int sec) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_ARRIVE, sec).commit();
	}

	/**
	 * Same null-context and missing-key default as getSendServiceStart: 86400.
	 */
	public static int getSendArrive(Context context) {
		if(context == null) return 24 * 60 * 60;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_ARRIVE, 24 * 60 * 60);

		return sec;
	}

	public static void setSendVisit(Context context,int sec) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_VISIT, sec).commit();
	}

	/**
	 * Returns the stored visit value, or 86400 when there is none.
	 */
	public static int getSendVisit(Context context) {
		if(context == null) return 24 * 60 * 60;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_VISIT, 24 * 60 * 60);

		return sec;
	}

	public static void setSendDepart(Context context, int sec) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_DEPART, sec).commit();
	}

	/**
	 * Returns the stored depart value, or 86400 when there is none.
	 */
	public static int getSendDepart(Context context) {
		if(context == null) return 24 * 60 * 60;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_DEPART, 24 * 60 * 60);

		return sec;
	}

	/**
	 * Stores the imp value under its own key; the parameter is named imp rather than sec.
	 */
	public static void setSendImp(Context context, int imp) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_IMP, imp).commit();
	}

	/**
	 * Defaults to 0, not 86400, when unset or when context is null.
	 */
	public static int getSendImp(Context context) {
		if(context == null) return 0;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_IMP, 0);

		return sec;
	}

	public static void setSendClick(Context context, int click) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_CLICK, click).commit();
	}

	/**
	 * Defaults to 0, like getSendImp.
	 */
	public static int getSendClick(Context context) {
		if(context == null) return 0;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_CLICK, 0);

		return sec;
	}

	public static void setSendGeoStart(Context context, int sec) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_GEO_START, sec).commit();
	}

	/**
	 * Falls back to 86400 both for a null context and for a missing key.
	 */
	public static int getSendGeoStart(Context context) {
		if(context == null) return 24 * 60 * 60;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_GEO_START, 24 * 60 * 60);

		return sec;
	}

	public static void setSendAt(Context context, int sec) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_AT, sec).commit();
	}

	/**
	 * Returns the stored value, or 86400 when unset.
	 */
	public static int getSendAt(Context context) {
		if(context == null) return 24 * 60 * 60;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_AT, 24 * 60 * 60);

		return sec;
	}

	public static void setSendLeft(Context context, int sec) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_LEFT, sec).commit();
	}

	/**
	 * Returns the stored value, or 86400 when unset.
	 */
	public static int getSendLeft(Context context) {
		if(context == null) return 24 * 60 * 60;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_LEFT, 24 * 60 * 60);

		return sec;
	}

	/**
	 * commit returns whether the write succeeded; that result is not passed back to the caller.
	 */
	public static void setSendError(Context context, int sec) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_SEND_ERROR, sec).commit();
	}

	/**
	 * Returns the stored error value, or 86400 when none exists.
	 */
	public static int getSendError(Context context) {
		if(context == null) return 24 * 60 * 60;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int sec = sharedPref.getInt(PPSDK_SEND_ERROR, 24 * 60 * 60);

		return sec;
	}

}
