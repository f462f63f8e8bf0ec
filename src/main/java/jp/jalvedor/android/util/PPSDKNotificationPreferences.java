/*
 * Keeps two notification error integers in the shared PPSDK preference file. Setters write with
 * commit, which finishes the write before returning, and do nothing for a null context; getters
 * return the same default for a null context as for a missing key.
 */
package jp.jalvedor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PPSDKNotificationPreferences extends PPSDKBasePreferences{
	private static final String PPSDK_NOTIFICATION_COUNT_ERROR = "PPSDK_notification_count_error";
	private static final String PPSDK_NOTIFICATION_INTERVAL_ERROR = "PPSDK_notification_interval_error";

	public static void setNoticeCountError(Context context,int noticeCountError) {
		if(context == null) return;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_NOTIFICATION_COUNT_ERROR, noticeCountError).commit();
	}

	/**
	 * Defaults to 1 when no count has been stored or context is null.
	 */
	public static int getNoticeCountError(Context context) {
		if(context == null) return 1;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int count = sharedPref.getInt(PPSDK_NOTIFICATION_COUNT_ERROR, 1);

		return count;
	}

	public static void setNoticeIntervalError(Context context,int noticeIntervalError) {
		if(context == null) return;

		// 送信不可時のインターバル時間をセット
		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		sharedPref.edit().putInt(PPSDK_NOTIFICATION_INTERVAL_ERROR, noticeIntervalError).commit();
	}

	/**
	 * Defaults to 0 when unset or when context is null.
	 */
	public static int getNoticeIntervalError(Context context) {
		if(context == null) return  0;

		final SharedPreferences sharedPref = getSharedPreferencesInstance(PPSDK_PREF_FILE_NAME, context);
		int error = sharedPref.getInt(PPSDK_NOTIFICATION_INTERVAL_ERROR, 0);

		return error;
	}
}
