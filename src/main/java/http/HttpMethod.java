package http;

import java.util.Locale;

/**
 * Request method of the app's HTTP client; the verb is the upper-cased name.
 */
public enum HttpMethod {
    Get, Post, Put, Delete, Patch, Head;

    public String verb() {
        return name().toUpperCase(Locale.US);
    }
}
