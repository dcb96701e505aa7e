/*
 * Parses an XML stream into a tree of nodes and carries that tree's root across Android Parcels.
 * load sniffs the declared encoding from the first lines, rewinds the stream, drops a leading
 * byte-order mark, and then feeds pull-parser tokens to an XmlTreeBuilder, whose root becomes the
 * document root. The stream must be rewindable: either a FileInputStream, which is rewound through
 * its channel, or one that supports mark and reset. Parceling writes only the root element, whose
 * own parceling carries the whole subtree.
 */
package app.xml;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.core.NodeProvider;

public final class XmlDocument implements NodeProvider, Parcelable {

    /**
     * Null until load finishes or the Parcel constructor restores it; getRootNode returns it as
     * is.
     */
    public XmlElement root;

    public XmlDocument() {

    }

    public static XmlDocument create() {
        return new XmlDocument();
    }

    /**
     * ctx is passed to each startElement call, while baseDir and optimizeSpace go only to the
     * builder. Any failure, checked or not, leaves through rethrow unchanged, so callers can get
     * an IOException or XmlPullParserException without a throws clause. On success the result is
     * always 0.
     */
    public int load(Context ctx, String baseDir, InputStream is, boolean optimizeSpace) {

        XmlPullParserFactory factory = null;
        XmlPullParser parser = null;
        try {
            XmlTreeBuilder builder = new XmlTreeBuilder(this, baseDir, optimizeSpace);
            factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns the local name of a prefixed tag, e.g.
            // svg:rect gives rect.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            // The encoding is sniffed first and getXmlEncoding rewinds the stream afterwards. The BOM
            // is skipped after that, so the parser starts at the XML declaration.
            is.mark(Integer.MAX_VALUE);
            String encoding = getXmlEncoding(is);
            skipBom(is);//evitamos el BOM
            // The sniffed name, e.g. ISO-8859-1, is handed to the parser; UTF-8 is passed when the
            // declaration gives none.
            parser.setInput(is, encoding);
            parseDocument(ctx, parser, builder);
            // Read only after parsing ends, so a parse error leaves the previous root in place.
            root = builder.getRootNode();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }

        return 0;
    }

    /**
     * Reads text lines until the first non-blank one. If that line is an XML declaration with an
     * encoding attribute, the name is returned upper-cased, e.g. encoding='utf-16' gives UTF-16. A
     * declaration without encoding lets the loop move on, and the next non-blank line then
     * decides. Any other first line, or no line at all, gives UTF-8. The reader may buffer far
     * past the lines it returns, and the finally block rewinds the stream whatever happens.
     */
    public static String getXmlEncoding(InputStream is) throws IOException {
        try {
            InputStreamReader inputReader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(inputReader);

            String line;

            while ((line = br.readLine()) != null) {
                if (line.trim().startsWith("<?xml ")) {
                    // The whole line must match. The reluctant parts stop at the first encoding
                    // attribute and the first ?>, and group 1 is the quoted value without its
                    // quotes.
                    Pattern p = Pattern.compile("^<\\?xml.+?encoding\\s*=\\s*[\"\']([^\"\']+)[\"\'].*?\\?>");
                    Matcher m = p.matcher(line);

                    if (m.matches()) {
                        String encoding = m.group(1);
                        if (!TextUtils.isEmpty(encoding)) {
                            return encoding.toUpperCase(Locale.US);
                        }
                    }
                } else if (!TextUtils.isEmpty(line.trim())) {
                    return "UTF-8";
                }
            }
            return "UTF-8";
        } finally {
            resetStream(is);
        }
    }

    /**
     * A FileInputStream is rewound to the start of the file through its channel, ignoring any
     * mark. Other streams go back to their last mark. When marks are unsupported the message is
     * only logged, and reset is still attempted and can throw IOException.
     */
    public static void resetStream(InputStream is) throws IOException {
        if (is instanceof FileInputStream) {
            final FileChannel fc = ((FileInputStream) is).getChannel();
            fc.position(0);
        } else {
            if (!is.markSupported()) {
                Utils.logLine("DemoAndroidFramework", "XmlDocument.getXmlEncoding(): Marks are not supported on " + is.getClass().getName());
            }

            is.reset();
        }
    }

    /**
     * nextToken() is used, so entity references arrive as separate ENTITY_REF events and their
     * text is appended like plain text. Only START_DOCUMENT, START_TAG, END_TAG, TEXT, CDSECT and
     * ENTITY_REF reach the builder.
     */
    public static void parseDocument(Context ctx, XmlPullParser parser, XmlTreeBuilder builder) throws IOException, XmlPullParserException {
        // A fresh parser reports START_DOCUMENT first, so the builder is reset before the first
        // tag arrives.
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT)
                builder.reset();
            else if (eventType == XmlPullParser.START_TAG)
                builder.startElement(ctx, parser.getName(), new XmlAttributes(parser));
            else if (eventType == XmlPullParser.END_TAG)
                builder.endElement();
            else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT || eventType == XmlPullParser.ENTITY_REF) {
                // For ENTITY_REF, getText gives the replacement text of a built-in entity, e.g.
                // &amp; yields &, so the builder sees the decoded character.
                builder.appendText(parser.getText());
            }

            eventType = parser.nextToken();
        }
    }

    /**
     * Compares the first bytes with U+FEFF encoded in the platform default charset, which is three
     * bytes under UTF-8. On a match the bytes stay consumed; otherwise the stream is rewound. An
     * empty stream raises EOFException.
     */
    public static void skipBom(InputStream input) throws IOException {
        byte[] bom = "\uFEFF".getBytes();
        byte[] buffer = new byte[bom.length];
        input.mark(1);

        if (input.read(buffer) == -1) {
            throw new EOFException("End of input stream reached");
        }

        if (!Arrays.equals(buffer, bom)) {
            resetStream(input);
        }
    }

    @Override
    public XmlElement getRootNode() {
        return root;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only root is written, so the Parcel constructor must read exactly that one Parcelable.
        parcel.writeParcelable(root, i);
    }

    public XmlDocument(Parcel in) {
        // The class loader of XmlElement lets readParcelable resolve the parcelled root's class.
        root = in.readParcelable(XmlElement.class.getClassLoader());
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call in load, so checked throwables need no
        // throws clause; the RuntimeException return type only lets the caller write throw before
        // the call.
        throw (T) thrown;
    }

    /**
     * Lets Parcel.readParcelable rebuild an XmlDocument through the Parcel constructor.
     */
    public static final Creator<XmlDocument> CREATOR = new Creator<XmlDocument>() {
        @Override
        public XmlDocument createFromParcel(Parcel parcel) {
            return new XmlDocument(parcel);
        }

        @Override
        public XmlDocument[] newArray(int i) {
            return new XmlDocument[i];
        }
    };

}
