/*
 * Declares opening a named stream and reading a path as text, each with a boolean flag.
 */
package app.core;

import java.io.InputStream;

public interface ResourceLoader {
    InputStream openStream(String name, boolean flag);
    String readText(String path, boolean flag);
}
