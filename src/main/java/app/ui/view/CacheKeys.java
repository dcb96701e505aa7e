/*
 * Builds string keys from a file or a URL plus two integers, joined as the first integer, "X",
 * then the second. File keys also end with the file's byte length, so the same path at a new size
 * yields a new key; URL keys carry only the URL's external form.
 */
package app.ui.view;

import java.io.File;
import java.net.URL;

public abstract class CacheKeys {

    /**
     * Example: "/a/b.png", 100, 200 and a 5000-byte file give "/a/b.png_100X200_5000".
     */
    public static String fileKey(File file, int i, int i2) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(file.getAbsolutePath());
        stringBuilder.append("_");
        stringBuilder.append(i);
        stringBuilder.append("X");
        stringBuilder.append(i2);
        stringBuilder.append("_");
        stringBuilder.append(file.length());
        return stringBuilder.toString();
    }

    public static String urlKey(URL url, int i, int i2) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url.toExternalForm());
        stringBuilder.append("_");
        stringBuilder.append(i);
        stringBuilder.append("X");
        stringBuilder.append(i2);
        return stringBuilder.toString();
    }

}
