/*
 * Sets up process-wide services before any activity starts. attachBaseContext installs MultiDex,
 * and onCreate then configures the Twitter kit from string resources and initializes a further SDK
 * manager with this application. getTracker builds analytics Trackers on demand and keeps one per
 * TrackerName in a map. Every caller asking for the same kind therefore shares a single instance
 * for the life of the process.
 */
package jp.jalvedor.android.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.util.HashMap;

import jp.jalvedor.android.railwaymap.R;

public class App extends Application {
    private static final String TAG = "App";

    public static int GENERAL_TRACKER = 0;

    /**
     * Keys of the tracker cache. APP_TRACKER is created from the tracking id the caller passes in,
     * while the other two are configured from XML resources.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initCrashlytics();
        initTwitter();
        // the second SDK core (jp.co.evvetro.ppsdk)
        jp.co.evvetro.ppsdk.core.PPSDKManager.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate and before any class in a secondary
        // dex file is loaded; otherwise those classes cannot be found.
        MultiDex.install(this);
    }

    HashMap<TrackerName, com.google.android.gms.analytics.Tracker> mTrackers = new HashMap<>();
    /**
     * Synchronized so two threads asking for the same key cannot both create a tracker and
     * overwrite each other's cache entry. The tracking argument is only read on the first
     * APP_TRACKER request; later calls return the cached tracker whatever value they pass.
     */
    public synchronized com.google.android.gms.analytics.Tracker getTracker(TrackerName trackerId, String tracking) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

            com.google.android.gms.analytics.Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(tracking);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            t.enableAdvertisingIdCollection(true);

            // Cached only after advertising-id collection is enabled, so every tracker handed out
            // has the same settings.
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    private void initCrashlytics() {
        Log.d(TAG, "initCrashlytics");
    }

    private void initTwitter() {
        Log.d(TAG, "initTwitter");
        String twitterKey = getResources().getString(R.string.twitter_key);
        String twitterSecret = getResources().getString(R.string.twitter_secret);
        // Key and secret come from string resources. Twitter.initialize must run before any other
        // use of the Twitter kit, which is why it sits in onCreate.
        TwitterConfig twitterConfig = new TwitterConfig.Builder(this)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(twitterKey, twitterSecret))
                .debug(true)
                .build();

        Twitter.initialize(twitterConfig);
    }
}
