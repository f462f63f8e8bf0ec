/*
 * Stand-in for com.twitter.sdk.android.core.Callback of Twitter Kit for Android
 * (com.twitter.sdk.android:twitter-core), which the registry does not serve.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
