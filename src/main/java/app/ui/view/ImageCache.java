/*
 * Declares a bitmap store with get and put pairs keyed by a file or a URL plus two integers, and a
 * switch that enables it.
 */
package app.ui.view;

import android.graphics.Bitmap;

import java.io.File;
import java.net.URL;

public interface ImageCache {

    Bitmap getFile(File file, int position, int dimension);

    void putFile(File file, int position, int dimension, Bitmap bitmap);

    Bitmap getUrl(URL url, int position, int dimension);

    void putUrl(URL url, int position, int dimension, Bitmap bitmap);

    void setEnabled(boolean enabled);

}
