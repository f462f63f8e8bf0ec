/*
 * Holds one feed entry's fields as raw strings, filled by setters while parsing and read back by
 * getters, with every access logged at debug level. getPubDate turns the stored date text into a
 * Date, and setCategory keeps only the first category it is given.
 */
package jp.jalvedor.android.http;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RssItem {
    static final String TAG = "RssItem";

    private String title;
    private String link;
    private String pubDate;
    private String description;
    private String thumbnail;
    private String stationCd;
    private String category;

    public String getTitle() {
        Log.d(TAG, "getTitle title=" + title);
        return title;
    }

    public String getLink() {
        Log.d(TAG, "getLink link=" + link);
        return link;
    }

    public String getPubDateStr() {
        Log.d(TAG, "getPubDateStr pubDate=" + pubDate);
        return pubDate;
    }

    /**
     * Parses RFC 822 style text (weekday, day, month name, year, time, zone name) with an English
     * locale, so month and day names match whatever the device language is. Returns null when no
     * date was set or the text fails to parse; a parse failure is also logged.
     */
    public Date getPubDate() {
        final SimpleDateFormat date_format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        Date date = null;
        if (pubDate == null) {
            return null;
        }
        try {
            date = date_format.parse(pubDate);
        } catch (ParseException e) {
            Log.e(TAG, String.format("Failed to parse: %s", pubDate));
        }
        return date;
    }

    public String getDescription() {
        Log.d(TAG, "getDescription description=" + description);
        return description;
    }

    public String getThumbnail() {
        Log.d(TAG, "getThumbnail thumbnail=" + thumbnail);
        return thumbnail;
    }

    public String getStationCd() {
        Log.d(TAG, "getStationCd stationCd=" + stationCd);
        return stationCd;
    }

    public String getCategory() {
        Log.d(TAG, "getCategory category=" + category);
        return category;
    }

    public void setTitle(String title) {
        Log.d(TAG, "setTitle title=" + title);
        this.title = title;
    }

    public void setLink(String link) {
        Log.d(TAG, "setLink link=" + link);
        this.link = link;
    }

    public void setPubDate(String pub_date) {
        Log.d(TAG, "setPubDate pubDate=" + pub_date);
        this.pubDate = pub_date;
    }

    public void setDescription(String description) {
        Log.d(TAG, "setDescription description=" + description);
        this.description = description;
    }

    public void setThumbnail(String thumbnail) {
        Log.d(TAG, "setThumbnail thumbnail=" + thumbnail);
        this.thumbnail = thumbnail;
    }

    public void setStationCd(String station_cd) {
        Log.d(TAG, "setStationCd stationCd=" + station_cd);
        this.stationCd = station_cd;
    }

    /**
     * First value wins: setCategory("a") then setCategory("b") leaves "a". Later calls are logged
     * and ignored, so an item with several category elements keeps the first one.
     */
    public void setCategory(String category) {
        if (this.category == null) {
            Log.d(TAG, "setCategory category=" + category);
            this.category = category;
        } else {
            Log.d(TAG, "setCategory category is already existing");
        }
    }
}
