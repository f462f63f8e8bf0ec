/*
 * Stand-in for com.twitter.sdk.android.core.Twitter of Twitter Kit for Android
 * (com.twitter.sdk.android:twitter-core), which the registry does not serve. Keeps the
 * configuration it is given.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        // Only keeps the config, which the real Twitter.initialize uses to set up the kit.
        config = twitterConfig;
    }
}
