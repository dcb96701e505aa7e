package app.util;

import app.core.ContentSource;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The runtime messages of one language. Message files are key=text lines (read by IniFile, keys
 * ignore case) loaded with validateStream; a file loaded later wins over earlier ones, and a key
 * that no file has gives the caller's default text.
 */
public final class LocaleStrings implements ContentSource {
    public final String language;
    public final List<IniFile> files = new CopyOnWriteArrayList<>();

    public LocaleStrings(String language) {
        this.language = language;
    }

    /**
     * The language id the strings were created for.
     */
    @Override
    public String getBaseUrl() {
        return language;
    }

    @Override
    public String readText(String key, String defaultText) {
        for (IniFile file : files) {
            if (file.hasGlobalKey(key)) {
                return file.getString(key);
            }
        }
        return defaultText;
    }

    /**
     * Loads a message file; false when there is no stream. The stream is closed.
     */
    @Override
    public boolean validateStream(InputStream file) {
        if (file == null) {
            return false;
        }
        files.add(0, new IniFile(file));
        return true;
    }
}
