/*
 * Stand-in for com.twitter.sdk.android.core.DefaultLogger of Twitter Kit for Android
 * (com.twitter.sdk.android:twitter-core), which the registry does not serve. Keeps the
 * android.util.Log level.
 */
package com.twitter.sdk.android.core;

public class DefaultLogger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
