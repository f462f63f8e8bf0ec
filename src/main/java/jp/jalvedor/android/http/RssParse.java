/*
 * Fetches a feed over a URL connection and converts its XML into RssItem objects with a pull
 * parser. getRss only opens the connection and returns its input stream. parse walks the events:
 * it starts a new item at each item start tag, copies the text of known child elements into it,
 * and adds it to the list at the item end tag. Neither method closes the stream.
 */
package jp.jalvedor.android.http;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssParse {
    static final String TAG = "RssParse";

    /**
     * Connects on the calling thread; an IOException from a malformed URL or a failed connect goes
     * to the caller.
     */
    public static InputStream getRss(Context context, String urlstr) throws IOException {
        Log.d(TAG, String.format("getRss urlStr=%s", urlstr));

        URL url = new URL(urlstr);
        URLConnection connection = url.openConnection();

        return connection.getInputStream();
    }

    public static List<RssItem> parse(InputStream inputStream) {
        Log.d(TAG, String.format("parse"));

        List<RssItem> list = new ArrayList<>();

        final int init = 0;
        final int inItem = 1;
        // -1 before any item, inItem between item start and end tags, init after an item ended.
        // Text is captured only in inItem, so channel-level title or link elements are skipped.
        int status = -1;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            // A null encoding lets the parser detect it from the document.
            xmlPullParser.setInput(inputStream, null);
        } catch (XmlPullParserException e) {
            Log.d(TAG, "Error");
        }

        try {
            int eventType = xmlPullParser.getEventType();
            String name = null;
            String attr = null;
            String attrValue = null;
            RssItem rssItem = new RssItem();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = xmlPullParser.getName();
                    if (xmlPullParser.getAttributeCount() > 0) {
                        // Only the first attribute of the latest start tag is kept; the meta match
                        // below checks just that one.
                        attr = xmlPullParser.getAttributeName(0);
                        attrValue = xmlPullParser.getAttributeValue(0);
                    } else {
                        attr = null;
                        attrValue = null;
                    }
                    Log.d(TAG, "Start tag name=" + name + " attr=" + attr + " value=" + attrValue);
                    if (name.equals("item")) {
                        // A fresh item for each item tag, so fields never carry over between
                        // entries.
                        rssItem = new RssItem();
                        status = inItem;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("item")) {
                        list.add(rssItem);
                        status = init;
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    String value = xmlPullParser.getText();
                    // name is non-null here because inItem is set only after a start tag has been
                    // seen.
                    if (status == inItem) {
                        if (name.equals("title")) {
                            rssItem.setTitle(value);
                            // Resetting name stores only the first TEXT event after a start tag.
                            // Whitespace that follows the closing tag, still reported as TEXT,
                            // does not overwrite the field.
                            name = "";
                        }
                        if (name.equals("pubDate")) {
                            rssItem.setPubDate(value);
                            name = "";
                        }
                        if (name.equals("link")) {
                            rssItem.setLink(value);
                            name = "";
                        }
                        if (name.equals("description")) {
                            rssItem.setDescription(value);
                            name = "";
                        }
                        if (name.equals("thumbnail")) {
                            rssItem.setThumbnail(value);
                            name = "";
                        }
                        if (name.equals("meta")) {
                            // meta には属性が無い場合がある
                            if ("key".equals(attr)) {
                                // Example: <meta key="station_cd">X</meta> stores X; any other
                                // first attribute leaves the text unused.
                                if ("station_cd".equals(attrValue)) {
                                    rssItem.setStationCd(value);
                                    name = "";
                                }
                            }
                        }
                        if (name.equals("category")) {
                            rssItem.setCategory(value);
                            name = "";
                        }
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error e=" + e.getLocalizedMessage());
        }
        return list;
    }
}
