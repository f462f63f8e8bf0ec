/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Analytics v4 for Android
 * (com.google.android.gms:play-services-analytics), which the registry does not serve. Makes
 * Trackers that keep the hits they are sent and send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final Context context;
    private final Logger logger = new Logger() {
        private int logLevel = LogLevel.WARNING;

        @Override
        public void setLogLevel(int level) {
            logLevel = level;
        }

        @Override
        public int getLogLevel() {
            return logLevel;
        }
    };

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** The instance for the running application (a process has one; tests make a new one each). */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new GoogleAnalytics(application);
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** A tracker configured by an XML resource: its ga_trackingId string. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    // Only ga_trackingId is read from the resource; the real library also applies
                    // its other settings, such as ga_sampleFrequency and ga_autoActivityTracking.
                    trackingId = parser.nextText().trim();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "Cannot read tracker configuration", e);
        } finally {
            parser.close();
        }
        return new Tracker(trackingId);
    }
}
