/*
 * Stand-in for com.google.android.gms.analytics.Logger of Google Analytics v4 for Android
 * (com.google.android.gms:play-services-analytics), which the registry does not serve. Only the
 * level is kept.
 */
package com.google.android.gms.analytics;

public interface Logger {

    void setLogLevel(int level);

    int getLogLevel();

    final class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;

        private LogLevel() {
        }
    }
}
