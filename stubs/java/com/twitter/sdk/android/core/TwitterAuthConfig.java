/*
 * Stand-in for com.twitter.sdk.android.core.TwitterAuthConfig of Twitter Kit for Android
 * (com.twitter.sdk.android:twitter-core), which the registry does not serve. Keeps the consumer key
 * and secret.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
