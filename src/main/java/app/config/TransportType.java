/*
 * Maps transport names between enum constants and lowercase wire strings; fromString and
 * toWireName are inverses for the three names.
 */
package app.config;

import android.text.TextUtils;

import java.util.Locale;

public enum TransportType
{
    WebSocket,
    RestJson,
    Tcp,
    ;

    public static TransportType[] allTransports()
    {
        return new TransportType[]{
                WebSocket,
                RestJson,
                Tcp,
        };
    }

    /**
     * Matching ignores case and uses Locale.US, so the result does not depend on the device
     * locale. Null, empty or unknown input, such as "udp", yields Tcp.
     */
    public static TransportType fromString(final String value)
    {
        if (TextUtils.isEmpty(value))
            return Tcp;

        final String lowerValue = value.toLowerCase(Locale.US);

        switch (lowerValue)
        {
            case "websocket":
                return WebSocket;

            case "restjson":
                return RestJson;

            case "tcp":
                return Tcp;

            default:
                return Tcp;
        }
    }

    public String toWireName()
    {
        switch (this)
        {
            case WebSocket:
                return "websocket";
            case RestJson:
                return "restjson";
            case Tcp:
                return "tcp";

            default:
                throw new IllegalStateException("Invalid enum state " + this);
        }
    }
}
