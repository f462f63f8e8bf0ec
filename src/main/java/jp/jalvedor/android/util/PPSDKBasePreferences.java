/*
 * Holds the preference file name shared by the PPSDK preference classes and opens a private
 * SharedPreferences file by name.
 */
package jp.jalvedor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PPSDKBasePreferences {

	protected static final String PPSDK_PREF_FILE_NAME = "PPSDK_pref_data";

	protected static SharedPreferences getSharedPreferencesInstance(String prefName,Context context) {
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

}
