/*
 * Stand-in for com.twitter.sdk.android.tweetui.SearchTimeline of Twitter Kit for Android
 * (com.twitter.sdk.android:tweet-ui), which the registry does not serve. Twitter's search API
 * cannot be reached from here: every page is empty, delivered on the main thread after the caller
 * returns.
 */
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Collections;

public class SearchTimeline {
    private final String query;

    private SearchTimeline(String query) {
        this.query = query;
    }

    /** The page of tweets newer than sinceId (all when null). */
    public void next(Long sinceId, final Callback<TimelineResult<Tweet>> callback) {
        // The query and sinceId are ignored and failure is never called, whereas the library's
        // SearchTimeline sends the query to Twitter's search API and reports errors through
        // failure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<>(new TimelineResult<>(Collections.<Tweet>emptyList())));
            }
        });
    }

    public static class Builder {
        private String query;

        public Builder() {
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            if (query == null) {
                throw new IllegalStateException("query must not be null");
            }
            return new SearchTimeline(query);
        }
    }
}
