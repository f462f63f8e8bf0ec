/*
 * Writes debug log messages under the fixed tag "PPSDK".
 */
package jp.jalvedor.android.util;

import android.util.Log;

public class PPSDKLog {
	private static final String DEFAULT_TAG = "PPSDK";

	public static void d(String msg) {
		Log.d(DEFAULT_TAG, msg);
	}

}
