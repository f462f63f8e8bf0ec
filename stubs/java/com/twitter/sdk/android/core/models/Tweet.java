/*
 * Stand-in for com.twitter.sdk.android.core.models.Tweet of Twitter Kit for Android
 * (com.twitter.sdk.android:twitter-core), which the registry does not serve. The stand-in search
 * yields none.
 */
package com.twitter.sdk.android.core.models;

/**
 * Only id and text are kept, unlike the library's Tweet with many more fields.
 */
public class Tweet {
    public final long id;
    public final String text;

    public Tweet(long id, String text) {
        this.id = id;
        this.text = text;
    }
}
