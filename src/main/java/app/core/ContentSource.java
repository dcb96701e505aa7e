/*
 * Supplies a base URL, reads text by relative path and validates input streams.
 */
package app.core;

import java.io.InputStream;

public interface ContentSource {
  String getBaseUrl();

  String readText(String breakOnNull, String relativePath);

  boolean validateStream(InputStream file);
}
