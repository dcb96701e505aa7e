/*
 * Reads an RSS feed from a URL or a local file and returns its parsed items. The constructor
 * decides the source once, openStream opens it, and parseItems runs a namespace-aware SAX parse
 * with RssHandler and closes the stream afterwards. Any failure escapes as the original exception.
 */
package app.rss;

import com.pelvera.android.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public final class RssReader {
    public final String source;

    public final URL url;

    public final boolean local;

    public RssReader(String address) {
        url = parseUrl(address);
        // A string that fails URL parsing, such as "/sdcard/feed.xml", leaves url null and is read
        // as a file path.
        local = url == null;
        source = address;
    }

    public static List fetch(String address) {
        return (new RssReader(address)).parseItems();
    }

    public final URL parseUrl(String address) {
        try {
            return new URL(address);
        } catch (MalformedURLException malformedurlexception) {
            return null;
        }
    }

    // Anything that is not a valid URL is read as a file path
    public final InputStream openStream() throws IOException {
        if (local)
            return new FileInputStream(source);
        else
            return url.openConnection().getInputStream();
    }

    public final List parseItems() {
        try {
            SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill in localName, which RssHandler matches on.
            saxparserfactory.setNamespaceAware(true);
            try {
                // Stops the parser from loading files or URLs that entities inside the feed point
                // to.
                saxparserfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxparserfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // Parser does not support these features
            }
            SAXParser saxparser = saxparserfactory.newSAXParser();
            RssHandler rsshandler = new RssHandler();
            InputStream inputstream = null;
            try {
                inputstream = openStream();
                InputSource inputsource = new InputSource(inputstream);
                // A null encoding leaves detection to the parser, from the XML declaration or byte
                // order mark.
                inputsource.setEncoding(null);
                saxparser.parse(inputsource, rsshandler);
            } finally {
                // Runs even when parsing throws; inputstream is still null if openStream failed.
                Utils.closeQuietly(inputstream);
            }
            return rsshandler.getItems();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure removes the cast, so checked exceptions pass through unwrapped; the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

}
