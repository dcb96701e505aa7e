/*
 * Pairs a web view value callback with the class recorded for its value; both are fixed at
 * construction and only read back.
 */
package app.menu;

import android.webkit.ValueCallback;

public final class CallbackHolder {
    public final ValueCallback<?> callback;
    public final Class<?> type;

    public CallbackHolder(ValueCallback<?> callback, Class<?> type) {
        this.callback = callback;
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }

    public ValueCallback<?> getCallback() {
        return callback;
    }
}
