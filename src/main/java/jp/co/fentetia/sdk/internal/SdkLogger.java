/*
 * Thin wrapper over android.util.Log that formats messages with String.format in the US locale and
 * writes them under Constants.TAG at info, warn or error level. The SdkStatus overloads log the
 * status code followed by its current message.
 */
package jp.co.fentetia.sdk.internal;

import android.util.Log;

import java.util.Locale;

class SdkLogger {

	SdkLogger() {
	}

	void info(String format, Object ... args) {
		try {
			Locale locale = Locale.US;
			// Any formatting error, such as a bad format string or a stray percent sign, is
			// swallowed and nothing is logged.
			String logMessage = String.format(locale, format, args);
			Log.i(Constants.TAG, logMessage);
		} catch (Exception ignored) {
		}
	}

	void info(SdkStatus status) {
		info(status.getCode() + " : %s", status.getMessage());
	}

	void warn(String format, Object ... args) {
		try {
			Locale locale = Locale.US;
			String logMessage = String.format(locale, format, args);
			Log.w(Constants.TAG, logMessage);
		} catch (Exception ignored) {
		}
	}

	void warn(SdkStatus status) {
		warn(status.getCode() + " : %s", status.getMessage());
	}

	void error(String format, Object ... args) {
		try {
			Locale locale = Locale.US;
			String logMessage = String.format(locale, format, args);
			Log.e(Constants.TAG, logMessage);
		} catch (Exception ignored) {
		}
	}

	void error(SdkStatus status) {
		error(status.getCode() + " : %s", status.getMessage());
	}
}
