/*
 * Holds one feed entry as a map of string fields and cleans values as they are set. Dates are
 * parsed into pubDate and reformatted, image and link must parse as URLs, and empty strings become
 * null. Items sort newest first through compareTo and are equal only to themselves.
 */
package app.rss;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RssItem implements Comparable {

    /**
     * RFC 822 style pattern, used both to parse incoming dates and to format the stored pubDate
     * string.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    public Date pubDate;

    public final Map fields = new HashMap();

    public RssItem() {
    }

    // Sorts newest first
    public int compareDate(RssItem rssItem) {
        // Undated items go last: an undated item against a dated one gives 1 - 0 = 1, and two
        // undated items give 0; when both have dates, comparing the other item against this one
        // puts the later date first.
        if (rssItem == null)
            return 1;
        else if (rssItem.pubDate == null || pubDate == null)
            return (pubDate == null ? 1 : 0) - (rssItem.pubDate == null ? 1 : 0);
        else
            return rssItem.pubDate.compareTo(pubDate);
    }

    @Override
    public int compareTo(Object obj) {
        return compareDate((RssItem)obj);
    }

    public String formatDate() {
        return dateFormat.format(pubDate);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof  RssItem))
            return false;

        // Identity only: two items with identical fields are still unequal.
        return (this == obj);
    }

    public Map getFields() {
        return fields;
    }

    public void setPubDate(String value) {
        if (TextUtils.isEmpty(value)) {
            pubDate = null;
            fields.put("pubDate", null);
        } else {
            // Append up to two zeros so the value ends in "00"
            if (!value.endsWith("00")) {
                value = value + "0";
            }
            // For example, "+01" becomes "+010" after the first check and "+0100" after this one,
            // the four-digit offset the Z pattern parses.
            if (!value.endsWith("00")) {
                value = value + "0";
            }
            try {
                // On success the map holds the date reformatted by the same pattern, not the raw
                // text; text that fails to parse clears both pubDate and the field.
                pubDate = dateFormat.parse(value.trim());
                fields.put("pubDate", formatDate());
            } catch (ParseException parseexception) {
                pubDate = null;
                fields.put("pubDate", null);
            }
        }
    }

    public void setDescription(String value) {
        fields.put("description", value);
    }

    /**
     * Text that does not parse as a URL, such as a relative path, is stored as null rather than
     * kept.
     */
    public void setImage(String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                fields.put("image", null);
            } else {
                URL url = new URL(value);
                fields.put("image", url.toString());
            }
        } catch (MalformedURLException malformedurlexception) {
            fields.put("image", null);
        }
    }

    public void setLink(String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                fields.put("link", null);
            } else {
                URL url = new URL(value);
                fields.put("link", url.toString());
            }
        } catch (MalformedURLException malformedurlexception) {
            fields.put("link", null);
        }
    }

    public void setTitle(String value) {
        fields.put("title", value);
    }

    /**
     * Empty text becomes null, as in the standard setters.
     */
    public void setField(String name, String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                fields.put(name, null);
            } else {
                fields.put(name, value);
            }
        } catch (Exception e) {
            fields.put(name, null);
        }
    }

    @Override
    public String toString() {
        return "RSS message";
    }
}
