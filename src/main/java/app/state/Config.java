/*
 * Abstract settings holding a code and an extras map. DEFAULT is built at class load from an empty
 * header map.
 */
package app.state;

import java.util.HashMap;
import java.util.Map;

public abstract class Config {

    public static final Config DEFAULT = defaultBuilder().build();

    public abstract Integer getCode();

    public abstract Map getExtras();


    /**
     * Each call returns a new CallbackHolder that starts with its own empty HashMap of headers.
     */
    public static ConfigBuilder defaultBuilder() {

        CallbackHolder callbackHolder = new CallbackHolder();
        callbackHolder.setHeaders(new HashMap());
        return callbackHolder;
    }
}
