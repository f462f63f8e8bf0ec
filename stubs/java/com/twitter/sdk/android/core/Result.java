/*
 * Stand-in for com.twitter.sdk.android.core.Result of Twitter Kit for Android
 * (com.twitter.sdk.android:twitter-core), which the registry does not serve.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
