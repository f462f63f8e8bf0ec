/*
 * Stand-in for com.twitter.sdk.android.tweetui.TimelineResult of Twitter Kit for Android
 * (com.twitter.sdk.android:tweet-ui), which the registry does not serve. The items of one page of a
 * timeline.
 */
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {
    /**
     * The library's TimelineResult also carries a timelineCursor, which is absent here.
     */
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
