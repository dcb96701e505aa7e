/*
 * SAX callbacks that turn each item element of an RSS document into an RssItem. startElement opens
 * a new item and clears the text buffer, characters adds to that buffer, and endElement stores the
 * buffered text on the current item under a field picked by the element's lowercased local name.
 * When an item closes, missing standard fields are set to null and the item is appended to the
 * list returned by getItems.
 */
package app.rss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class RssHandler extends DefaultHandler {
    public final List items = new ArrayList();

    /**
     * Text seen since the last start or end tag; it is cleared at every tag boundary, so it holds
     * only the content of the element that just closed.
     */
    public final StringBuilder text = new StringBuilder();

    /**
     * True between an item's start and end tags; only then are unrecognised child elements stored.
     */
    public boolean inItem;

    public RssItem currentItem;

    public RssHandler() {
    }
    /**
     * Makes the five standard keys present in the map, with null values for any the feed left out.
     */
    public final void fillDefaults(RssItem rssItem) {
        if (rssItem != null) {
            Map map = rssItem.getFields();
            if (!map.containsKey("title"))
                rssItem.setTitle(null);
            if (!map.containsKey("description"))
                rssItem.setDescription(null);
            if (!map.containsKey("image"))
                rssItem.setImage(null);
            if (!map.containsKey("link"))
                rssItem.setLink(null);
            if (!map.containsKey("pubDate"))
                rssItem.setPubDate(null);
        }
    }

    public List getItems() {
        return items;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Before the first item opens there is nowhere to store text, so it is only discarded.
        if (currentItem == null) {
            text.setLength(0);
        } else {
            // Matching ignores case, so pubDate and PUBDATE both reach the pubdate case.
            String tag = localName.toLowerCase(Locale.US);
            switch (tag) {
                default:
                    // Other elements inside an item are stored under their own name
                    if (inItem)
                        currentItem.setField(localName, text.toString());
                break;
                case "item":
                    fillDefaults(currentItem);
                    items.add(currentItem);
                    inItem = false;
                    break;
                case "pubdate":
                    currentItem.setPubDate(text.toString());
                    break;
                case "description":
                    currentItem.setDescription(text.toString());
                    break;
                case "image":
                    currentItem.setImage(text.toString());
                    break;
                case "link":
                    currentItem.setLink(text.toString());
                    break;
                case "title":
                    currentItem.setTitle(text.toString());
                    break;
            }
            text.setLength(0);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        inItem = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equalsIgnoreCase("item")) {
            inItem = true;
            currentItem = new RssItem();
        }
        text.setLength(0);
    }

}
