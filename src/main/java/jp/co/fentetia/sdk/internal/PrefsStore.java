/*
 * Static helpers that read and write a token, an id, a date string and a boolean flag in one
 * private SharedPreferences file. Every method opens the file by name on each call, and every save
 * writes with commit, so the write finishes before the method returns. With a null context, most
 * methods return early with null or false.
 */
package jp.co.fentetia.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**********************************************************
 * tokenをpreferencesに保存する
 **********************************************************/
class PrefsStore {

	static void saveToken(Context context, String token) {
		if (context == null)
			return;

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.KEY_TOKEN, token);
		editor.commit();
	}

	static void saveFlag(Context context, boolean isInstalled) {
		if (context == null)
			return;

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Constants.KEY_FLAG, isInstalled);
		editor.commit();
	}

	/**
	 * Unlike getToken, this passes the stored value, or null when absent, through
	 * SdkUtils.isBlank. The two can therefore disagree for a stored value that check rejects.
	 */
	static boolean hasToken(Context context) {
		if (context == null)
			return false;

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		String token = prefs.getString(Constants.KEY_TOKEN, null);
		return !SdkUtils.isBlank(token);
	}

	static String getToken(Context context) {
		if (context == null) {
			return null;
		}

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(Constants.KEY_TOKEN, null);
	}

	static void saveId(Context context, String id) {
		if (context == null)
			return;

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.KEY_ID, id);
		editor.commit();
	}

	/**
	 * Needs a non-null context: unlike the other methods, there is no early return here.
	 */
	static void saveDate(Context context, String date) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.KEY_DATE, date);
		editor.commit();
	}

	static boolean hasId(Context context) {
		if (context == null)
			return false;

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(Constants.KEY_ID, null);
		return !SdkUtils.isBlank(id);
	}

	static String getId(Context context) {
		if (context == null) {
			return null;
		}

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(Constants.KEY_ID, null);
	}

	static String getDate(Context context) {
		if (context == null) {
			return null;
		}

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(Constants.KEY_DATE, null);
	}

	static boolean getFlag(Context context) {
		if (context == null)
			return false;

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(Constants.KEY_FLAG, false);
	}

	/**
	 * Returns false for a null context and true when no date is stored. Otherwise it returns true
	 * only if the current date is after the saved one. For example, when the saved and current
	 * strings are the same date, after is false and the date is not expired.
	 */
	public static boolean isDateExpired(Context context) {
		if (context == null)
			return false;

		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs.contains(Constants.KEY_DATE)) {
			// The "-" default is not reached, because contains was checked first.
			final String sDate = prefs.getString(Constants.KEY_DATE, "-");
			final String nDate = SdkUtils.currentDate();

			Date dateSaved = SdkUtils.parseDate(sDate);
			Date dateNow = SdkUtils.parseDate(nDate);

			if (dateNow.after(dateSaved)) {
				return true;
			}

			return false;
		}

		return true;
	}
}
